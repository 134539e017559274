/*
 * Tests the settings screen opened from Home. Contact us and tell a friend each start a chooser
 * that wraps a mail intent; the privacy policy opens a bundled HTML page in a web view. Reset
 * clears stored progress only when the green button confirms it. After a reset the next start goes
 * to first run again, and week 2 is locked again.
 */
package uk.galmevex.c25k;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import uk.galmevex.c25k.utils.SettingsUtils;

public class SettingsTest extends AppTest {

    private static SettingsActivity settings(HomeActivity home) {
        home.findViewById(R.id.settings).performClick();
        return next(home, SettingsActivity.class);
    }

    /**
     * The send buttons are expected to start a chooser, so the mail intent they built is read from
     * its EXTRA_INTENT.
     */
    private static Intent sent(SettingsActivity settings) {
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void contactTellAFriendAndThePrivacyPolicy() throws Exception {
        SettingsActivity settings = settings(home());
        settings.findViewById(R.id.contact_us).performClick();
        Intent contact = sent(settings);
        assertArrayEquals(new String[] { settings.getString(R.string.contact_us_email) },
                contact.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(settings.getString(R.string.contact_us_subject), contact.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the device-info marker is checked, since the rest of the body depends on the device
        // the app runs on.
        assertTrue(contact.getStringExtra(Intent.EXTRA_TEXT).contains("Device info:"));

        settings.findViewById(R.id.tell_friend).performClick();
        Intent tell = sent(settings);
        assertArrayEquals(new String[] { settings.getString(R.string.tell_friend_email) },
                tell.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(settings.getString(R.string.tell_friend_body), tell.getStringExtra(Intent.EXTRA_TEXT));

        settings.findViewById(R.id.privacy_policy).performClick();
        WebViewActivity page = next(settings, WebViewActivity.class);
        assertEquals("file:///android_asset/page5.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // Robolectric's web view only records the URL, so opening the asset here proves the page
        // file exists.
        page.getAssets().open("page5.html").close();
        assertEquals("Privacy policy", text(page.getActionBar().getCustomView(), R.id.title));
        page.getActionBar().getCustomView().findViewById(R.id.close).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void resetClearsProgressOnlyWhenConfirmed() throws Exception {
        HomeActivity home = home();
        SettingsUtils.getInstance().putValue("week0day0completed", true);
        SettingsUtils.getInstance().putValue("week1unlocked", true);
        SettingsActivity settings = settings(home);
        // The red and close buttons are tried in turn, and each turn reopens the dialog because
        // each click dismisses it.
        for (int button : new int[] { R.id.red_button, R.id.close }) {
            settings.findViewById(R.id.reset_button).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
            // The default of false makes this pass only if progress is still stored as done.
            assertTrue(SettingsUtils.getInstance().getValue("week0day0completed", false));
        }

        settings.findViewById(R.id.reset_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.green_button).performClick();
        // The green button is the only one of the three that clears the completed day.
        assertFalse(SettingsUtils.getInstance().getValue("week0day0completed", false));

        // This start is expected to open first run, so the reset is expected to have cleared
        // first_run too. home() then stores it as false again and starts over.
        next(startApp(), FirstRunActivity.class); // the next start shows First run
        HomeActivity after = home();
        ListView days = (ListView) after.findViewById(R.id.days);
        // After the reset, row 0 has no date and row 3 (week 2 day 1) starts nothing, so
        // week1unlocked was cleared as well.
        assertEquals("", text(days.getAdapter().getView(0, null, days), R.id.date));
        shadowOf(days).performItemClick(3);
        assertNull(shadowOf(after).getNextStartedActivity());
    }
}
