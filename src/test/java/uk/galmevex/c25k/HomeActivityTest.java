/*
 * Drives HomeActivity through the same splash path the app uses. It covers a fresh install handing
 * off from first run to Home, the 27-row day list and its week lock, the one-time week-completed
 * dialog and the four screens opened from Home. A returning user is set up by writing first_run
 * false before the splash starts.
 */
package uk.galmevex.c25k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.galmevex.c25k.models.Schedule;
import uk.galmevex.c25k.utils.SettingsUtils;

public class HomeActivityTest extends AppTest {

    @Test
    public void aFreshInstallGoesFromFirstRunToHome() throws Exception {
        // With no first_run value stored, the splash is expected to open FirstRunActivity rather
        // than Home.
        FirstRunActivity firstRun = next(startApp(), FirstRunActivity.class);
        firstRun.findViewById(R.id.start).performClick();
        // The default of true makes this pass only if the click actually stored false.
        assertFalse(SettingsUtils.getInstance().getValue("first_run", true));
        next(firstRun, HomeActivity.class);
        assertTrue(firstRun.isFinishing());
    }

    @Test
    public void listsTheDaysAndStartsOnlyAnOpenOne() throws Exception {
        HomeActivity home = home();
        ListView days = (ListView) home.findViewById(R.id.days);
        // There is one row per schedule entry: nine weeks of three days, week1 day1 to week9 day3.
        assertEquals(27, days.getAdapter().getCount());
        assertEquals(Schedule.getMotivationalQuote(C25App.scheduleList, 0), text(home, R.id.quote));

        // Rows 0 to 2 are week 1, so row 3 is the first day of week 2. While week1unlocked is
        // unset, clicking it must start nothing.
        shadowOf(days).performItemClick(3); // week 2 day 1 is locked
        assertNull(shadowOf(home).getNextStartedActivity());

        shadowOf(days).performItemClick(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WorkoutActivity.class.getName(), intent.getComponent().getClassName());
        // schedule_id is one-based: row 0 sends 1 and row 3 sends 4.
        assertEquals(1, intent.getIntExtra("schedule_id", 0));

        // The setting changes after Home was built and the same list is clicked again, so the lock
        // is checked when the row is clicked, not when the list is built.
        SettingsUtils.getInstance().putValue("week1unlocked", true);
        shadowOf(days).performItemClick(3);
        assertEquals(4, shadowOf(home).getNextStartedActivity().getIntExtra("schedule_id", 0));
    }

    @Test
    public void showsTheCompletedWeeksMessageOnce() throws Exception {
        // The static is set before Home is built so the test can see Home change it; after the
        // dialog shows, it is expected to be -1.
        HomeActivity.weekCompletedResult = 0;
        SettingsUtils.getInstance().putValue("week1unlocked", true);
        HomeActivity home = home();
        // With week 1 unlocked, the message comes from schedule entry 2, which is week 1 day 3,
        // the last day of that week. The quote then moves from index 0 to index 1.
        assertEquals(C25App.scheduleList.get(2).getWeekCompleteMessage(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(-1, HomeActivity.weekCompletedResult);
        assertEquals(Schedule.getMotivationalQuote(C25App.scheduleList, 1), text(home, R.id.quote));
    }

    @Test
    public void opensEachScreenWithItsTitleAndClosesBackToHome() throws Exception {
        HomeActivity home = home();
        // These are three parallel arrays: index i pairs a Home button with the screen it must
        // open and that screen's action-bar title.
        int[] buttons = { R.id.settings, R.id.login, R.id.signup, R.id.progress_wall };
        Class<?>[] screens = { SettingsActivity.class, SignInActivity.class, SignUpActivity.class,
                ProgressWallActivity.class };
        String[] titles = { "Settings", "Log in", "Sign up", "Progress wall" };
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            @SuppressWarnings("unchecked")
            Activity screen = next(home, (Class<Activity>) screens[i]);
            assertEquals(titles[i], text(screen.getActionBar().getCustomView(), R.id.title));
            // Only the opened screen finishes, so Home stays and the next loop turn can click its
            // next button.
            screen.getActionBar().getCustomView().findViewById(R.id.close).performClick();
            assertTrue(screen.isFinishing());
        }
    }
}
