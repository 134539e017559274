/*
 * Builds two timelines from the ordered steps of one workout: an audio cue list with one element
 * per step, and a phase list that records where the warm up, run, walk and warm down phases
 * change. The constructor does all the work. Callers must pass the steps of a single workout
 * sorted by seconds, as Workout.sortList does, because phase detection compares each step with the
 * one before it.
 */
package uk.galmevex.c25k.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MergedWorkout {

    private int workoutId;
    private List<AudioSeconds> audioSeconds;    //audio table
    private List<TypeSeconds> typeSeconds;

    public static final String TAG = MergedWorkout.class.getName();
    private static String previousType = "";

    public MergedWorkout(List<Workout> workouts) {
        // The id comes from the first step, so an empty list throws IndexOutOfBoundsException
        // here.
        workoutId = workouts.get(0).getWorkoutId();

        typeSeconds = new ArrayList<>();
        audioSeconds = new ArrayList<>();
        for (int i = 0; i < workouts.size(); i++) {
            Workout workout = workouts.get(i);
            // One cue per step, in input order, keeping that step's start second and its audio
            // file.
            audioSeconds.add(new AudioSeconds(workout.getSeconds(), workout.getAudioFile()));
        }

        // Each type is paired with the start time of the entry that follows it
        ArrayList<String> tempType = new ArrayList<>();
        ArrayList<Integer> tempTime = new ArrayList<>();
        int tempLength = workouts.size();
        // Starts at 1 because each step is compared with its predecessor. Only the listed
        // transitions are recorded, so a run that follows a run adds nothing.
        for (int i = 1; i < tempLength; i++) {
            String nextType = workouts.get(i).getType();
            int time = workouts.get(i).getSeconds();
            if (nextType.equals("warm up") && workouts.get(i-1).getType().equals("hello")) {
                // No time is added here, which pairs each type with the next recorded time. For
                // hello 0, warm up 0, run 300, walk 360, the result is warm up with 300 and run
                // with 360, so each stored second marks where that phase ends.
                tempType.add(nextType);
            } else if (nextType.equals("run") && workouts.get(i-1).getType().equals("walk")) {
                tempType.add(nextType);
                tempTime.add(time);
            } else if (nextType.equals("run") && workouts.get(i-1).getType().equals("warm up")) {
                tempType.add(nextType);
                tempTime.add(time);
            } else if (nextType.equals("walk") && workouts.get(i-1).getType().equals("run")) {
                tempType.add(nextType);
                tempTime.add(time);
            } else if (nextType.equals("warm down") && workouts.get(i - 1).getType().equals("run")) {
                tempType.add(nextType);
                tempTime.add(time);
            } else if (nextType.equals("well done")) {
                tempTime.add(time);
            }
        }

        // Pairs by the number of types, so any extra times are ignored.
        tempLength = tempType.size();
        for (int i = 0; i < tempLength; i++) {
            typeSeconds.add(new TypeSeconds(tempTime.get(i), tempType.get(i)));
        }

        Log.d(TAG, "AudioSeconds.size = " + audioSeconds.size() + ", typeSeconds = " + typeSeconds.size());
    }

    /**
     * A non-static inner class with a private constructor, so only MergedWorkout creates these.
     */
    public class AudioSeconds {

        private int secondsSinceStart;
        private String audioFile;

        private AudioSeconds(int secondsSinceStart, String audioFile) {
            super();
            this.secondsSinceStart = secondsSinceStart;
            this.audioFile = audioFile;
        }

        public int getSecondsSinceStart() {
            return secondsSinceStart;
        }

        public String getAudioFile() {
            return audioFile;
        }
    }

    public class TypeSeconds {

        private int seconds;
        private String type;

        private TypeSeconds(int seconds, String type) {
            super();
            this.seconds = seconds;
            this.type = type;
        }

        public int getSeconds() {
            return seconds;
        }

        public String getType() {
            return type;
        }
    }

    public int getWorkoutId() {
        return workoutId;
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes this object.
     */
    public List<TypeSeconds> getTypeSeconds() {
        return typeSeconds;
    }
    public List<AudioSeconds> getAudioSeconds() {
        return audioSeconds;
    }

}
