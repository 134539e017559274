/*
 * Maps Parse rows that hold text for each workout (title, messages, quote, description and image
 * name) into Serializable objects, and finds a week's motivational quote by its title. parseQuery
 * converts a whole query result, and getMotivationalQuote then searches the converted list.
 */
package uk.galmevex.c25k.models;

import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Schedule Model. Simple class that stores quick reference information about a specific workout.
 */
public class Schedule implements Serializable {
    /**
     * A fixed value, so serialized instances stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;
    public static final String TAG = Schedule.class.getName();

    private int workoutId;

    private String title;
    private String weekCompleteMessage;
    private String motivationalQuote;
    private String completeMessage;
    private String description;

    public int getWorkoutId() {
        return workoutId;
    }

    public String getTitle() {
        return title;
    }

    public String getWeekCompleteMessage() {
        return weekCompleteMessage;
    }

    public String getMotivationalQuote() {
        return motivationalQuote;
    }

    public String getCompleteMessage() {
        return completeMessage;
    }

    public String getDescription() {
        return description;
    }

    public String getCompleteTitleImage() {
        return completeTitleImage;
    }

    private String completeTitleImage;

    /**
     * Each column is copied once at construction, so later changes to the ParseObject do not reach
     * this Schedule.
     */
    public Schedule(ParseObject object) {

        workoutId = object.getInt("workout_id");
        title = object.getString("title");

        weekCompleteMessage = object.getString("week_complete_message");
        motivationalQuote = object.getString("motivational_quote");
        completeMessage = object.getString("complete_message");
        description = object.getString("description");
        completeTitleImage = object.getString("complete_title_image");
    }

    /**
     * Produces one Schedule per row, in row order. An empty input gives an empty list.
     */
    public static List<Schedule> parseQuery(List<ParseObject> list) {
        List<Schedule> results = new ArrayList<>();

        for (ParseObject item : list) {
            results.add(new Schedule(item));
        }

        return results;
    }

    /**
     * week is zero-based, so week 0 matches the title "week1 day1". Only day 1 of each week is
     * checked, and the last matching entry wins. Returns null when no title matches.
     */
    public static String getMotivationalQuote(List<Schedule> scheduleList, int week) {
        String result = null;
        for (Schedule i : scheduleList) {
            if (i.getTitle().equals("week" + (week + 1) + " day1")) {
                result = i.getMotivationalQuote();
            }
        }

        return result;
    }
}
