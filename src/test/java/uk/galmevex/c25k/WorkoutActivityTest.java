/*
 * Drives the workout screen through Robolectric's main looper, with the looper clock standing in
 * for real time. recordClips hooks the media player shadow so that each cue clip the screen opens
 * is logged in order, and clip builds the same key for a named asset so tests can compare what
 * played. startDay opens a day from Home, tick and runUntil advance the clock, and the assertions
 * read the timer texts, the segment colour, the settings keys and the Parse analytics row the
 * screen writes.
 */
package uk.galmevex.c25k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import uk.galmevex.c25k.utils.SettingsUtils;

public class WorkoutActivityTest extends AppTest {

    /** The cue clips opened, in order. */
    private final List<DataSource> opened = new ArrayList<>();

    @Before
    public void recordClips() {
        // The host's part: the player knows every clip; an asset is named by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Gives every source a 500 ms duration and no preparation delay, so the player can always
        // prepare, and records each source as it is opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    /**
     * Builds the key from the asset's start offset in the same way the transform does; an asset
     * missing from audio/ makes openFd throw.
     */
    private DataSource clip(String name) throws Exception {
        return DataSource.toDataSource("asset@" + C25App.getInstance().getAssets().openFd("audio/" + name).getStartOffset());
    }

    private DataSource lastClip() {
        return opened.get(opened.size() - 1);
    }

    /**
     * Moves the main looper clock forward and runs every task that falls due in that span.
     */
    static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts the day at the position from Home, as a tap on it does. */
    static WorkoutActivity startDay(HomeActivity home, int position) throws Exception {
        ListView days = (ListView) home.findViewById(R.id.days);
        shadowOf(days).performItemClick(position);
        final WorkoutActivity workout = next(home, WorkoutActivity.class);
        // Returns once the rewind button has a listener, the sign here that the screen has
        // finished setting up.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return workout.findViewById(R.id.rewind_workout).hasOnClickListeners();
            }
        });
        return workout;
    }

    /** Lets the clock run until the elapsed time shows the given value. */
    static void runUntil(WorkoutActivity workout, String elapsed) {
        // Steps 100 ms at a time, for at most 40000 steps (4000 s of looper time), and stops as
        // soon as the elapsed text matches.
        for (int i = 0; i < 40000 && !elapsed.equals(text(workout, R.id.since_start_timer)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails, showing the last elapsed text, if the value was never reached.
        assertEquals(elapsed, text(workout, R.id.since_start_timer));
    }

    private static int colour(WorkoutActivity workout) {
        // Throws ClassCastException if the view's background is not a plain colour.
        return ((ColorDrawable) workout.findViewById(R.id.above_center).getBackground()).getColor();
    }

    @Test
    public void runsWeekOneDayOneToTheEndThenRatesAndCompletesIt() throws Exception {
        // A token unique to this run, so the Parse query at the end finds only this run's row.
        SettingsUtils.getInstance().putValue("token", "runner-token-" + System.nanoTime());
        final String token = SettingsUtils.getInstance().getValue("token", "");
        HomeActivity home = home();
        WorkoutActivity workout = startDay(home, 0);
        assertEquals("week1 - day1", text(workout.getActionBar().getCustomView(), R.id.title));
        assertEquals("00:00", text(workout, R.id.since_start_timer));
        assertEquals("WARM UP", text(workout, R.id.next_timer_type));
        // The whole day is 28:31 long, the first second being the intro.
        assertEquals("28:31", text(workout, R.id.time_left_timer));

        // The first second plays the intro; the clock starts counting only at the second tick.
        tick(1); // the intro cue, then ticks once a second
        assertEquals(clip("hello.wav"), lastClip());
        tick(1);
        assertEquals(clip("warm_up.wav"), lastClip());
        assertEquals("WARM UP", text(workout, R.id.workout_type));
        assertEquals("00:01", text(workout, R.id.since_start_timer));
        assertEquals("RUN", text(workout, R.id.next_timer_type));
        assertEquals(workout.getColor(R.color.warm_up), colour(workout));

        // Week 1 day 1 starts running at 05:01, after the warm-up, and walks again at 06:01.
        runUntil(workout, "05:01");
        assertEquals("RUN", text(workout, R.id.workout_type));
        assertEquals(workout.getColor(R.color.run), colour(workout));
        assertEquals(clip("run.wav"), lastClip());
        assertEquals("WALK", text(workout, R.id.next_timer_type));
        runUntil(workout, "05:02");
        // At 05:02 the 60 s run has 59 s left.
        assertEquals("00:59", text(workout, R.id.current_time_length));

        workout.findViewById(R.id.button_start).performClick(); // pause
        assertEquals("resume", text(workout, R.id.button_start));
        assertEquals(View.VISIBLE, workout.findViewById(R.id.button_end).getVisibility());
        // While paused, 30 s of looper time leaves the clock unchanged.
        tick(30);
        assertEquals("05:02", text(workout, R.id.since_start_timer));
        workout.findViewById(R.id.button_start).performClick(); // resume
        assertEquals("pause", text(workout, R.id.button_start));
        assertEquals(View.GONE, workout.findViewById(R.id.button_end).getVisibility());
        runUntil(workout, "05:03");

        // Forward jumps to the start of the next segment, not by a fixed amount.
        workout.findViewById(R.id.forward_workout).performClick(); // to the walk at 6:01
        assertEquals("06:01", text(workout, R.id.since_start_timer));
        assertEquals("WALK", text(workout, R.id.workout_type));
        assertEquals(clip("walk.wav"), lastClip());

        // Rewind goes back to the start of the previous segment.
        workout.findViewById(R.id.rewind_workout).performClick(); // back to the run before it
        assertEquals("05:01", text(workout, R.id.since_start_timer));
        assertEquals("RUN", text(workout, R.id.workout_type));

        // 1800 s is more than the roughly 23:30 left from 05:01, so the day runs to its end and
        // the completed screen appears.
        tick(1800);
        assertEquals(clip("well_done.wav"), lastClip());
        View rate = workout.findViewById(R.id.rate);
        assertNotNull("the day-completed screen", rate);

        // The first dialog chooses rating 2; the second is opened only to check that close
        // dismisses it.
        rate.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rate2).performClick();
        rate.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());

        workout.findViewById(R.id.completed).performClick();
        assertTrue(workout.isFinishing());
        // Settings keys count weeks and days from zero, while the title and the analytics row
        // count them from one.
        assertTrue(SettingsUtils.getInstance().getValue("week0day0completed", false));
        assertEquals(2, SettingsUtils.getInstance().getValue("week0day0rating", 0));
        // The static result is -1 after the first day of a week.
        assertEquals(-1, HomeActivity.weekCompletedResult);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<ParseObject> rows = new ParseQuery<ParseObject>("analytics").whereEqualTo("user_token", token).find();
                return rows.size() == 1 && rows.get(0).getInt("rating") == 2 && rows.get(0).getInt("week") == 1
                        && rows.get(0).getInt("day") == 1 && "Android".equals(rows.get(0).getString("device"));
            }
        });

        HomeActivity back = home();
        // Reads row 0 from a fresh Home, so the date and rating face come from what was saved, not
        // from the screen just closed.
        View row = ((ListView) back.findViewById(R.id.days)).getAdapter().getView(0, null, null);
        assertEquals(SettingsUtils.getInstance().getValue("week0day0date", "none"), text(row, R.id.date));
        assertNotNull(((ImageView) row.findViewById(R.id.rating)).getDrawable());
    }

    @Test
    public void theThirdDayOpensTheNextWeek() throws Exception {
        // Position 2 is week 1 day 3, the last day of the week.
        WorkoutActivity workout = startDay(home(), 2);
        tick(1800);
        workout.findViewById(R.id.completed).performClick();
        assertTrue(SettingsUtils.getInstance().getValue("week1unlocked", false));
        // Completing the third day unlocks week index 1 and sets the static result to 0.
        assertEquals(0, HomeActivity.weekCompletedResult);
        // The field is static, so it is reset to -1 here so that it does not carry over into other
        // tests.
        HomeActivity.weekCompletedResult = -1;
    }

    @Test
    public void theDayCompletedScreenShowsOnceAndKeepsTheChosenFace() throws Exception {
        WorkoutActivity workout = startDay(home(), 0);
        tick(1800);
        View rate = workout.findViewById(R.id.rate);
        // Before any rating is chosen, the rate button shows the ic_rate_none face.
        assertEquals(R.drawable.ic_rate_none, shadowOf(rate.getBackground()).getCreatedFromResId());
        rate.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rate4).performClick();
        tick(5);
        // Five more seconds leave the same view instance in place: the completed screen is not
        // built again, so the chosen face stays.
        assertSame(rate, workout.findViewById(R.id.rate));
        assertEquals(R.drawable.ic_rate_4, shadowOf(rate.getBackground()).getCreatedFromResId());
    }

    @Test
    public void skipsWhilePausedKeepTheClockStillUntilResume() throws Exception {
        WorkoutActivity workout = startDay(home(), 0);
        // Pausing in the intro, before the clock starts, keeps it at 00:00 even after a forward
        // skip.
        workout.findViewById(R.id.button_start).performClick(); // pause in the intro
        workout.findViewById(R.id.forward_workout).performClick();
        tick(10);
        assertEquals("00:00", text(workout, R.id.since_start_timer));
        workout.findViewById(R.id.button_start).performClick();
        runUntil(workout, "05:03");
        workout.findViewById(R.id.button_start).performClick(); // pause
        workout.findViewById(R.id.forward_workout).performClick();
        tick(10);
        // While paused, a skip moves the clock to the segment start at once, but it does not count
        // on from there.
        assertEquals("06:01", text(workout, R.id.since_start_timer));
        workout.findViewById(R.id.rewind_workout).performClick();
        tick(10);
        assertEquals("05:01", text(workout, R.id.since_start_timer));
        workout.findViewById(R.id.button_start).performClick(); // resume: one tick a second
        tick(10);
        // After resuming, 10 s of looper time adds exactly 10 s to the clock.
        assertEquals("05:11", text(workout, R.id.since_start_timer));

        workout.findViewById(R.id.button_start).performClick();
        workout.findViewById(R.id.forward_workout).performClick();
        // The end button is visible only while paused, so it is pressed after pausing.
        workout.findViewById(R.id.button_end).performClick();
        tick(60);
        // After ending, the clock stays at the skipped-to 06:01 for the following 60 s.
        assertEquals("06:01", text(workout, R.id.since_start_timer));
    }

    @Test
    public void nothingTicksOrPlaysOnceTheScreenIsDestroyed() throws Exception {
        WorkoutActivity workout = startDay(home(), 0);
        runUntil(workout, "05:02");
        // Calls onDestroy directly, without finishing the activity through the usual lifecycle, so
        // its views can still be read.
        new Instrumentation().callActivityOnDestroy(workout);
        int clips = opened.size();
        tick(600);
        assertEquals("05:02", text(workout, R.id.since_start_timer));
        // No clip is opened after destruction, so any leftover scheduled ticks must do nothing.
        assertEquals(clips, opened.size());
    }

    @Test
    public void runsAWeekFiveDay() throws Exception {
        // Unlocking week index 4 makes week 5 selectable.
        SettingsUtils.getInstance().putValue("week4unlocked", true);
        // With three days a week, position 13 is 4 × 3 + 1, which is week 5 day 2.
        WorkoutActivity workout = startDay(home(), 13); // week 5 day 2: two 8 min runs, a 5 min walk
        assertEquals("week5 - day2", text(workout.getActionBar().getCustomView(), R.id.title));
        runUntil(workout, "05:02");
        assertEquals("RUN", text(workout, R.id.workout_type));
        // The 8 min run starts at 05:01, so one second in, 07:59 is left; it ends at 13:01.
        assertEquals("07:59", text(workout, R.id.current_time_length));
        assertEquals("05:00", text(workout, R.id.next_timer));
        runUntil(workout, "13:01");
        assertEquals("WALK", text(workout, R.id.workout_type));
        workout.findViewById(R.id.button_start).performClick();
        workout.findViewById(R.id.button_end).performClick();
        assertTrue(workout.isFinishing());
        // Ending a day early closes the screen without showing the rate view.
        assertNull(workout.findViewById(R.id.rate));
    }
}
