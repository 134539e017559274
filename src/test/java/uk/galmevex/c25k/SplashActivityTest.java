/*
 * Tests the splash screen's start paths. Online, it loads 27 schedule days and 13 workout lists,
 * writes them to needed_data.dat in the cache dir and opens first run. Offline, it rebuilds the
 * same lists from that file and opens Home; offline with no file, it shows an error dialog and
 * stays open. A start whose workout download fails must leave the last complete cache usable.
 */
package uk.galmevex.c25k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.parse.Parse;
import com.parse.http.ParseHttpResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import uk.galmevex.c25k.models.MergedWorkout;
import uk.galmevex.c25k.models.Workout;

public class SplashActivityTest extends AppTest {

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app reads as having no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void onlineLoadsThePlanCachesItAndOpensFirstRun() throws Exception {
        SplashActivity splash = startApp();
        // 27 days share only 13 workout lists, so several days use the same workout.
        assertEquals(27, C25App.scheduleList.size());
        assertEquals(13, C25App.workoutDayList.size());
        assertEquals("week1 day1", C25App.scheduleList.get(0).getTitle());
        assertEquals("week9 day3", C25App.scheduleList.get(26).getTitle());
        // Each workout starts with an item of id w+1 and type hello. Its second-to-last item's
        // workoutTime equals the seconds between that item and the last one.
        for (int w = 0; w < 13; w++) {
            assertEquals(w + 1, C25App.workoutDayList.get(w).get(0).getWorkoutId());
            assertEquals("hello", C25App.workoutDayList.get(w).get(0).getType());
            List<Workout> day = C25App.workoutDayList.get(w);
            int n = day.size();
            assertEquals(day.get(n - 1).getSeconds() - day.get(n - 2).getSeconds(), day.get(n - 2).getWorkoutTime());
        }
        assertTrue(new File(splash.getCacheDir(), "needed_data.dat").length() > 0);
        next(splash, FirstRunActivity.class);
    }

    @Test
    public void offlineWithCacheOpensHomeWithTheSameData() throws Exception {
        startApp();
        // The lists are cleared so that any data found after the offline start can only come from
        // the cache file. It is checked right after setup, with no waiting, so the offline load
        // must finish during setup.
        C25App.scheduleList.clear();
        C25App.workoutDayList.clear();
        goOffline();
        uk.galmevex.c25k.utils.SettingsUtils.getInstance().putValue("first_run", false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(27, C25App.scheduleList.size());
        assertEquals(13, C25App.workoutDayList.size());
        // week 5 day 1: three 5 min runs with 3 min walks, between the warm-up and warm-down
        MergedWorkout week5 = new MergedWorkout(C25App.workoutDayList.get(C25App.WorkoutDayNum[12] - 1));
        // Week 5 day 1 merges into seven segments: warm up, run, walk, run, walk, run, warm down.
        // The first two seconds values, 301 and 601, are 300 apart, which is one 5-minute step.
        assertEquals(7, week5.getTypeSeconds().size());
        assertEquals("warm up", week5.getTypeSeconds().get(0).getType());
        assertEquals(301, week5.getTypeSeconds().get(0).getSeconds());
        assertEquals(601, week5.getTypeSeconds().get(1).getSeconds());
        assertEquals("warm down", week5.getTypeSeconds().get(6).getType());
        next(splash, HomeActivity.class);
    }

    @Test
    public void aStartWhoseWorkoutDownloadFailsKeepsTheLastWholeCache() throws Exception {
        startApp();
        // Parse is torn down so it can be set up again with an interceptor. The interceptor passes
        // every request through except those to classes/Workout, which get status 400 and an error
        // body.
        destroyParse();
        C25App app = C25App.getInstance();
        Parse.initialize(new Parse.Configuration.Builder(app).applicationId(app.getString(R.string.parse_application_id))
                .clientKey(app.getString(R.string.parse_client_key)).server(app.getString(R.string.parse_server_url))
                .addNetworkInterceptor(chain -> !chain.getRequest().getUrl().contains("classes/Workout")
                        ? chain.proceed(chain.getRequest())
                        : new ParseHttpResponse.Builder().setStatusCode(400)
                                .setContent(new ByteArrayInputStream("{\"code\":1,\"error\":\"down\"}".getBytes())).build())
                .build());
        final SplashActivity failed = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The wait needs both conditions: the splash has moved on, and the 27 schedule entries are
        // loaded.
        waitFor(() -> failed.isFinishing() && C25App.scheduleList.size() == 27);

        goOffline();
        // The offline start must rebuild all 13 workout lists, so the failed download did not
        // replace the cache with partial data.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(27, C25App.scheduleList.size());
        assertEquals(13, C25App.workoutDayList.size());
    }

    @Test
    public void offlineWithoutCacheShowsTheErrorDialog() {
        goOffline();
        // No online start runs in this test, so the offline splash has no cache to read.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The splash stays open behind the dialog and starts no next screen.
        assertFalse(splash.isFinishing());
    }
}
