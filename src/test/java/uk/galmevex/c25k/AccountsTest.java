/*
 * Drives the account screens end to end from HomeActivity. Each test clicks through to the next
 * activity with next(), fills fields and taps buttons. waitFor then polls until a screen finishes
 * or a matching toast appears. Outcomes are checked through the latest toast text, the fields'
 * error texts, and the settings file that SettingsUtils reads. The last test also queries Parse's
 * analytics class, to check progress syncing and its restore after log-in.
 */
package uk.galmevex.c25k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import uk.galmevex.c25k.utils.SettingsUtils;

public class AccountsTest extends AppTest {

    /**
     * A unique address per test instance, so each sign-up registers a new account. Reusing one is
     * what the first test expects to fail.
     */
    private final String email = "runner" + System.nanoTime() + "@example.com";

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    private static void waitForToast(final String start) throws Exception {
        // Only the prefix is matched, because the server's message follows it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start));
    }

    private SignUpActivity signUpForm(HomeActivity home, String mail, String password, String confirm) {
        home.findViewById(R.id.signup).performClick();
        SignUpActivity signUp = next(home, SignUpActivity.class);
        type(signUp, R.id.first_name, "Ann");
        type(signUp, R.id.last_name, "Runner");
        type(signUp, R.id.postcode, "AB1 2CD");
        type(signUp, R.id.email, mail);
        type(signUp, R.id.email_confirm, mail);
        type(signUp, R.id.password, password);
        type(signUp, R.id.confirm_password, confirm);
        return signUp;
    }

    private SignInActivity logIn(HomeActivity home, String password) {
        home.findViewById(R.id.login).performClick();
        SignInActivity signIn = next(home, SignInActivity.class);
        type(signIn, R.id.email, email);
        type(signIn, R.id.password, password);
        signIn.findViewById(R.id.login).performClick();
        return signIn;
    }

    @Test
    public void signUpStoresATokenAndTheSameEmailAgainShowsTheServersMessage() throws Exception {
        HomeActivity home = home();
        final SignUpActivity signUp = signUpForm(home, email, "abc123", "abc123");
        signUp.findViewById(R.id.login).performClick();
        waitFor(() -> signUp.isFinishing());
        assertEquals("Sign Up successful", ShadowToast.getTextOfLatestToast());
        // A successful sign-up is expected to leave a non-empty token in local settings.
        assertFalse(SettingsUtils.getInstance().getValue("token", "").isEmpty());

        SignUpActivity again = signUpForm(home, email, "abc123", "abc123");
        again.findViewById(R.id.login).performClick();
        waitForToast("Failed to Sign Up - ");
        assertEquals("Failed to Sign Up - Email address already registered", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        // The default x would come back for a missing key. The assertion therefore requires a
        // failed sign-up to store an empty token.
        assertEquals("", SettingsUtils.getInstance().getValue("token", "x"));

        // Calls the callback directly with a 500 response whose body is quoted. The toast is
        // expected to show it without the quotes, and the screen stays open.
        again.onRequestFail(new VolleyError(new NetworkResponse(500, "\"Server error\"".getBytes(),
                Collections.<String, String>emptyMap(), false)));
        assertEquals("Failed to Sign Up - Server error", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void theSignUpFormChecksItsFields() throws Exception {
        HomeActivity home = home();
        SignUpActivity empty = signUpForm(home, "", "", "");
        type(empty, R.id.first_name, "");
        empty.findViewById(R.id.login).performClick();
        assertEquals("Please enter first name", error(empty, R.id.first_name));
        assertEquals("Please enter email", error(empty, R.id.email));
        assertEquals("Please enter confirm password", error(empty, R.id.confirm_password));

        SignUpActivity mismatched = signUpForm(home, email, "abcdef", "abc124");
        type(mismatched, R.id.email_confirm, "other@example.com");
        mismatched.findViewById(R.id.login).performClick();
        assertEquals("Email mismatch", error(mismatched, R.id.email_confirm));
        // With abcdef expected to fail the password check where abc123 passes elsewhere, one click
        // reports all three mismatches. The first name keeps no error.
        assertEquals("Enter valid password", error(mismatched, R.id.password));
        assertEquals("Password mismatch", error(mismatched, R.id.confirm_password));
        assertNull(error(mismatched, R.id.first_name));
        assertFalse(mismatched.isFinishing());

        mismatched.findViewById(R.id.policy).performClick();
        // The policy link is expected to open WebViewActivity with page 5.
        assertEquals(5, next(mismatched, WebViewActivity.class).getIntent().getIntExtra("page", 0));
    }

    @Test
    public void logInWithTheRightAndAWrongPasswordAndForgotPassword() throws Exception {
        HomeActivity home = home();
        // The sign-up password has a trailing space, yet the final log-in with abc123 is expected
        // to succeed with the same token.
        final SignUpActivity signUp = signUpForm(home, email, "abc123 ", "abc123");
        signUp.findViewById(R.id.login).performClick();
        waitFor(() -> signUp.isFinishing());
        String token = SettingsUtils.getInstance().getValue("token", "");

        SignInActivity wrong = logIn(home, "abc999");
        waitForToast("Failed to Login");
        assertEquals("Failed to Login - Incorrect password", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());

        wrong.findViewById(R.id.forgot_password).performClick();
        final ForgotPasswordActivity forgot = next(wrong, ForgotPasswordActivity.class);
        type(forgot, R.id.email, "nobody" + System.nanoTime() + "@example.com");
        forgot.findViewById(R.id.send).performClick();
        // An unknown address is expected to fail with a server message and leave the screen open.
        // The registered address then closes it.
        waitForToast("Failed to send reminder - ");
        assertFalse(forgot.isFinishing());
        type(forgot, R.id.email, email);
        forgot.findViewById(R.id.send).performClick();
        waitFor(() -> forgot.isFinishing());
        assertEquals("Password reminder sent", ShadowToast.getTextOfLatestToast());

        final SignInActivity right = logIn(home, "abc123");
        waitFor(() -> right.isFinishing());
        // Logging in again must restore the token that sign-up stored.
        assertEquals(token, SettingsUtils.getInstance().getValue("token", ""));
    }

    @Test
    public void aDaySyncedFromOneInstallShowsAsDoneOnAFreshOneAfterLogIn() throws Exception {
        HomeActivity home = home();
        // The third day of the first week is marked done with rating 3 before sign-up, so it can
        // be synced under the new account.
        SettingsUtils.getInstance().putValue("week0day2completed", true);
        SettingsUtils.getInstance().putValue("week0day2rating", 3);
        final SignUpActivity signUp = signUpForm(home, email, "abc123", "abc123");
        signUp.findViewById(R.id.login).performClick();
        final String token = SettingsUtils.getInstance().getValue("token", "none");
        waitFor(() -> {
            // The token is read fresh on each poll, since it is stored only when the sign-up
            // response arrives. The local key week0day2 is expected as the one-based row week 1,
            // day 3.
            List<ParseObject> rows = new ParseQuery<ParseObject>("analytics")
                    .whereEqualTo("user_token", SettingsUtils.getInstance().getValue("token", "none")).find();
            return rows.size() == 1 && rows.get(0).getInt("week") == 1 && rows.get(0).getInt("day") == 3
                    && rows.get(0).getInt("rating") == 3;
        });

        // a fresh install of the app: nothing stored
        home.getSharedPreferences(home.getString(R.string.app_name), Context.MODE_PRIVATE).edit().clear().commit();
        final SignInActivity signIn = logIn(home, "abc123");
        waitFor(() -> signIn.isFinishing());
        assertTrue(SettingsUtils.getInstance().getValue("week0day2completed", false));
        assertEquals(3, SettingsUtils.getInstance().getValue("week0day2rating", 0));
        assertFalse(SettingsUtils.getInstance().getValue("week0day2date", "").isEmpty());
        // Restoring the first week's third day is also expected to unlock week 1.
        assertTrue(SettingsUtils.getInstance().getValue("week1unlocked", false));
        // Only the synced day comes back. The other days of that week stay not done.
        assertFalse(SettingsUtils.getInstance().getValue("week0day1completed", false));
        assertFalse(token.isEmpty());
    }
}
