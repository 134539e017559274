/*
 * Shares a finished workout day in three ways. The Facebook post ends up in the request feed list,
 * and the first tweet goes through an OAuth flow before it reaches the local server on port 8090.
 * Later tweets post straight away, and mail opens a chooser. Each message ends with
 * System.nanoTime(), so a match can only come from this run's post and not from one the server
 * kept.
 */
package uk.galmevex.c25k;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.facebook.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ShareTest extends AppTest {

    /**
     * Starts the first day and advances it 1800 ticks; the sharing tests rely on this to reach the
     * end of the day.
     */
    private static WorkoutActivity completedDay() throws Exception {
        WorkoutActivity workout = WorkoutActivityTest.startDay(home(), 0);
        WorkoutActivityTest.tick(1800);
        return workout;
    }

    /**
     * Types into the latest alert dialog's edit text and presses its positive button; the dialog's
     * view must be an EditText or the cast fails.
     */
    private static void post(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The statuses the stand-in Twitter server has received. */
    private static String statuses() throws Exception {
        // Reads everything the server has received so far as one string; callers only check that
        // it contains their message.
        try (InputStream in = new URL("http://127.0.0.1:8090/statuses").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void postsTheDayToFacebook() throws Exception {
        WorkoutActivity workout = completedDay();
        workout.findViewById(R.id.facebook).performClick();
        final String text = "Day one done " + System.nanoTime();
        post(text);
        waitFor(() -> {
            synchronized (Request.FEED) {
                return !Request.FEED.isEmpty() && text.equals(Request.FEED.get(Request.FEED.size() - 1).getString("message"));
            }
        });
    }

    @Test
    public void theFirstTweetGoesThroughOAuthAndTheNextPostsAtOnce() throws Exception {
        WorkoutActivity workout = completedDay();
        workout.findViewById(R.id.twitter).performClick();
        final String first = "First tweet " + System.nanoTime();
        post(first);
        // The wait uses peek so the intent is left in place for the next line to take.
        waitFor(() -> shadowOf(workout).peekNextStartedActivity() != null);
        Intent started = shadowOf(workout).getNextStartedActivity();
        assertEquals(first, started.getStringExtra("tweet_msg"));
        // The OAuth activity is built from the started intent, as the system would build it, and
        // the test keeps its controller so it can deliver a new intent later.
        ActivityController<PrepareRequestTokenActivity> flow = Robolectric.buildActivity(PrepareRequestTokenActivity.class, started).setup();
        waitFor(() -> shadowOf(flow.get()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(flow.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // the browser's part: the user approves, and the service redirects to the app's callback
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        // With redirects off, the authorize URL answers 302, and its Location header holds the
        // app's callback URI. newIntent then delivers that URI as the browser would.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        flow.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        waitFor(() -> flow.get().isFinishing());
        // The first tweet reaches the server only after the OAuth flow has finished.
        waitFor(() -> statuses().contains(first));

        workout.findViewById(R.id.twitter).performClick();
        final String second = "Second tweet " + System.nanoTime();
        post(second);
        waitFor(() -> statuses().contains(second));
        // Nothing started means the second tweet used the token already stored and did not need
        // OAuth again.
        assertNull(shadowOf(workout).getNextStartedActivity());
    }

    @Test
    public void mailsAFriend() throws Exception {
        WorkoutActivity workout = completedDay();
        workout.findViewById(R.id.mail).performClick();
        Intent chooser = shadowOf(workout).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in the chooser's EXTRA_INTENT, so its action, recipient and
        // subject are read from there.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { workout.getString(R.string.tell_friend_email) },
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(workout.getString(R.string.tell_friend_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
