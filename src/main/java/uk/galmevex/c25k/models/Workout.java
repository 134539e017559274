/*
 * Holds one timed step of a workout read from a Parse row, and turns a flat query result into
 * timelines for each workout. parseQuery converts the rows. sortList groups them by workout id,
 * orders each group by start second, fills in each step's duration, and appends a MergedWorkout
 * for the group to the shared C25App.mergedDayWorkouts list. adjust does the same for a list that
 * already holds one sorted workout. Both methods append, so repeated calls add more
 * MergedWorkouts.
 */
package uk.galmevex.c25k.models;

import android.util.Log;

import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.galmevex.c25k.C25App;

/**
 * Workout Model. Contains information about a specific workout, read from a Parse object.
 */
public class Workout implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String TAG = Workout.class.getName();

    /**
     * Step type names. MergedWorkout compares getType() against these same literals.
     */
    public static final String[] TYPE = { "hello", "warm up", "run", "walk", "warm down", "well done" };


    private int workoutId;
    private String type;
    private String audioFile;
    /**
     * Offset in seconds at which this step begins. Sorting and duration calculation both use it.
     */
    private int seconds;
    private int length;
    /**
     * Duration of this step, set only by calcWorkoutLength. It stays zero until then, and is zero
     * for the last step.
     */
    private int workoutTime;

    public Workout(ParseObject object) {
        workoutId = object.getInt("workout_id");
        seconds = object.getInt("seconds");
        length = object.getInt("length");
        type = object.getString("type");
        audioFile = object.getString("audio");
    }

    public String getType() {
        return type;
    }

    public int getWorkoutId() {
        return workoutId;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getLength() {
        return length;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public int getWorkoutTime() { return workoutTime; }

    public void setWorkoutTime( int time ) {
        this.workoutTime = time;
    }

    /**
     * Groups are handled in the order each id first appears, and the returned list is every group
     * joined together. For ids 2, 1, 2 the result is both id-2 steps sorted by seconds, followed
     * by the id-1 step.
     */
    public static List<Workout> sortList(List<Workout> list) {
        List<Workout> TempList = new ArrayList<>();
        List<Workout> ListToSort;
        for (int i = 0; i < list.size(); i++) {
            boolean shouldContinue = false;
            // A linear scan of the steps already handled skips ids seen before, which makes the
            // method quadratic in the size of the list.
            for (Workout j : TempList) {
                if (j.getWorkoutId() == list.get(i).getWorkoutId()) {
                    shouldContinue = true;
                    break;
                }
            }
            if (shouldContinue) {
                continue;
            }
            int workoutId = list.get(i).getWorkoutId();
            ListToSort = new ArrayList<>();
            for (Workout p : list) {
                if (p.getWorkoutId() == workoutId) {
                    ListToSort.add(p);
                }
            }

            Collections.sort(ListToSort, comparator);
            calcWorkoutLength(ListToSort);

            C25App.mergedDayWorkouts.add(new MergedWorkout(ListToSort));

            for (Workout s : ListToSort) {
                TempList.add(s);
            }
        }
        Log.d(TAG, "MergedWorkouts TOTAL = " +C25App.mergedDayWorkouts.size());
        return TempList;
    }

    /**
     * Neither sorts nor filters, so the list must already hold one workout's steps in ascending
     * seconds. The list is changed in place and returned.
     */
    public static List<Workout> adjust(List<Workout> list) {
        calcWorkoutLength(list);
        C25App.mergedDayWorkouts.add(new MergedWorkout(list));
        return list;
    }

    /**
     * Each step's duration is the next step's start minus its own start. Starts of 0, 60 and 150
     * give durations of 60, 90 and 0. Null and empty lists are left alone.
     */
    private static void calcWorkoutLength(List<Workout> list){

        if (list != null && list.size() > 0) {
            list.get(0).setWorkoutTime(list.get(0).getSeconds());
            for (int b = 0; b < list.size() - 1; b++) {
                list.get(b).setWorkoutTime(list.get(b+1).getSeconds() - list.get(b).getSeconds());
            }
            list.get(list.size()-1).setWorkoutTime(0);
        }
    }

    /**
     * Sorts ascending by seconds. It compares the values instead of subtracting them, which avoids
     * int overflow. Collections.sort is stable, so steps with equal seconds keep their relative
     * order.
     */
    public static Comparator<Workout> comparator = new Comparator<Workout>() {
        @Override
        public int compare(final Workout b1, final Workout b2) {
            return b1.seconds > b2.seconds ? +1 : b2.seconds > b1.seconds ? -1 : 0;
        }
    };

    /**
     * Filters by id and keeps the input order. It does not touch mergedDayWorkouts.
     */
    public static List<Workout> getById(List<Workout> list, int workoutId) {
        List<Workout> result = new ArrayList<>();
        for (Workout i : list) {
            if (i.getWorkoutId() == workoutId) {
                result.add(i);
            }
        }

        return result;
    }

    public static List<Workout> parseQuery(List<ParseObject> list) {
        List<Workout> results = new ArrayList<>();

        for (ParseObject item : list) {
            results.add(new Workout(item));
        }

        return results;
    }

    /**
     * Concatenates all information about this workout into a friendly string.
     */
    @Override
    public String toString() {
        return "workout_id = " + workoutId + ", type = " + type + ", audioFile = " + audioFile + ", seconds = " + seconds + ", length = " + length + ", workoutTime = " + workoutTime;
    }
}
