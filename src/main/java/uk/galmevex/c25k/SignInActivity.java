/*
 * Handles email sign-in. validate checks the two fields, then API.signIn runs, or an offline
 * dialog appears that closes itself after 15 seconds. API calls back into onRequestComplete or
 * onRequestFail. A successful sign-in fetches this user's session records from the Parse
 * "analytics" class and merges them with the completion flags kept in SettingsUtils. It uploads
 * sessions found only on the device, copies sessions found only on the server, unlocks weeks, and
 * then closes the screen.
 */
package uk.galmevex.c25k;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.galmevex.c25k.utils.API;
import uk.galmevex.c25k.utils.API.APICallback;
import uk.galmevex.c25k.utils.SettingsUtils;

public class SignInActivity extends BasicActivity implements OnClickListener, APICallback {

    private EditText etEmail;
    private EditText etPassword;
    /**
     * Kept in a field so the countdown timer can tell whether the dialog is still showing and
     * dismiss it.
     */
    private Dialog connectionDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        initActionBar();
        initViews();
    }

    private void initViews() {
        etEmail = (EditText) findViewById(R.id.email);
        etPassword = (EditText) findViewById(R.id.password);
        findViewById(R.id.forgot_password).setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);
    }

    private void initActionBar() {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.gettingstarted_actionbar);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_darkgreen));
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().getCustomView().findViewById(R.id.close).setOnClickListener(this);
        setTitle(R.string.login);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                closeActivity(1);
                break;
            case R.id.login:
                logIn();
                break;
            case R.id.forgot_password:
                Intent i = new Intent(this, ForgotPasswordActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
                break;
        }

    }

    private void logIn() {
        // Sign-in is attempted only with valid fields and a network connection. Because this
        // activity is the APICallback, the result arrives in onRequestComplete or onRequestFail.
        if (validate()) {
            if (C25App.getInstance().isNetworkConnected()) {
                API.signIn(this, etEmail.getText().toString(), etPassword.getText().toString());
            } else {
                connectionDialog = C25App.getConnectionDialog(this);
                connectionDialog.show();
                // Runs for 15000 ms with a tick every 1000 ms. onFinish then dismisses the offline
                // dialog if it is still up.
                CountDownTimer t = new CountDownTimer(15000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Each tick stops the timer early once the activity is finishing or the
                        // dialog is gone. After cancel, onFinish does not run for a screen that is
                        // closing.
                        if (isFinishing() || connectionDialog == null || !connectionDialog.isShowing()) {
                            cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (connectionDialog != null && connectionDialog.isShowing()) {
                            connectionDialog.dismiss();
                            connectionDialog = null;
                        }
                    }
                };
                t.start();
            }
        }
    }

    private boolean validate() {
        // Both fields are always checked, so both errors can show at once. An empty email and a
        // badly formed email get the same message.
        boolean validate = true;
        if (TextUtils.isEmpty(etEmail.getText().toString())) {
            validate = false;
            etEmail.setError("Enter email");
        } else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches()) {
            validate = false;
            etEmail.setError("Enter email");
        }
        if (TextUtils.isEmpty(etPassword.getText().toString())) {
            validate = false;
            etPassword.setError("Enter password");
        }

        return validate;
    }

    @Override
    public void onRequestComplete(Object result) {
        Toast.makeText(this, "Login successful", Toast.LENGTH_LONG).show();
        // On success the screen stays open until the analytics sync callback closes it.
        fetchAndSyncAnalytics();
    }

    @Override
    public void onRequestFail(Object result) {
        String rspString = " ";
        // When the server sent a response, its body is decoded with the charset named in its
        // headers, and one surrounding pair of double quotes is removed. For example, "\"Wrong
        // password\"" becomes Wrong password. If decoding fails, the message keeps a single space.
        // Without a response, a generic message is shown.
        if (((VolleyError) result).networkResponse != null) {
            try {
                rspString = new String(((VolleyError) result).networkResponse.data,
                        HttpHeaderParser.parseCharset(((VolleyError) result).networkResponse.headers));
                rspString = rspString.replaceAll("^\"|\"$", "");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Toast.makeText(this, "Failed to Login - " + rspString, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Failed to Login", Toast.LENGTH_LONG).show();
        }
    }

    private void fetchAndSyncAnalytics() {
        // Asks for this user's Android rows, matched by the token saved in settings.
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("analytics");
        query.orderByAscending("day");
        query.orderByAscending("week");
        query.whereEqualTo("device", "Android");
        query.whereEqualTo("user_token", SettingsUtils.getInstance().getValue("token", ""));
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> list, ParseException error) {
                if (error == null) {
                    Map<String, ParseObject> analyticsMap = new HashMap<String, ParseObject>();
                    // Parse stores week and day starting at 1, while the local keys start at 0. A
                    // row with week 3 and day 2 therefore becomes "week2day1completed". If several
                    // rows share a week and day, the last one in the list replaces the earlier
                    // ones.
                    for (ParseObject object : list) {
                        int week = object.getInt("week") - 1;
                        int day = object.getInt("day") - 1;
                        String key = createKey(week, day);
                        analyticsMap.put(key, object);
                    }

                    List<ParseObject> parseObjectsToSend = new ArrayList<ParseObject>();
                    // Walks all 27 sessions, 9 weeks of 3 days each, comparing the local flag with
                    // the server map.
                    for (int week = 0; week < 9; week++) {
                        for (int day = 0; day < 3; day++) {
                            String key = createKey(week, day);
                            boolean completeOnDevice = SettingsUtils.getInstance().getValue(key, false);
                            boolean completeInParse = analyticsMap.containsKey(key);
                            int rating = SettingsUtils.getInstance().getValue("week" + week + "day" + day + "rating",
                                    0);

                            // A session complete only on the device becomes a new row carrying the
                            // local rating, with week and day converted back to start at 1.
                            // Nothing is deleted on either side, and a session complete on both
                            // sides is left as it is.
                            if (completeOnDevice) {
                                if (!completeInParse) {
                                    ParseObject newObject = new ParseObject("analytics");
                                    newObject.put("device", "Android");
                                    newObject.put("day", day + 1);
                                    newObject.put("week", week + 1);
                                    newObject.put("rating", rating);
                                    newObject.put("user_token", SettingsUtils.getInstance().getValue("token", ""));
                                    parseObjectsToSend.add(newObject);
                                }
                            } else {
                                // A session complete only on the server is marked complete
                                // locally. Its rating and its creation date, formatted as
                                // MM/dd/yy, are copied into settings.
                                if (completeInParse) {
                                    SettingsUtils.getInstance().putValue("week" + week + "day" + day + "completed", true);
                                    if(analyticsMap.get(key) != null) {
                                        SettingsUtils.getInstance().putValue("week" + week + "day" + day + "rating", analyticsMap.get(key).getInt("rating"));
                                        SettingsUtils.getInstance().putValue("week" + week + "day" + day + "date", new SimpleDateFormat("MM/dd/yy", Locale.UK).format(analyticsMap.get(key).getCreatedAt()));
                                    }
                                }
                            }
                            // On the third day of a week (index 2), settings are read again after
                            // the copy above, so a session just pulled from the server counts too.
                            // If it is complete, the next week is unlocked. For week index 8 this
                            // writes "week9unlocked".
                            if (day == 2) {
                                if (SettingsUtils.getInstance().getValue(key, false)) {
                                    SettingsUtils.getInstance().putValue("week" + (week + 1) + "unlocked", true);
                                }
                            }
                        }
                    }
                    // All new rows are saved in one background batch, and its result is not
                    // observed.
                    if (!parseObjectsToSend.isEmpty()) {
                        ParseObject.saveAllInBackground(parseObjectsToSend);
                    }
                } else {
                    // If the query fails, the error is only logged and the local data stays
                    // unchanged.
                    Log.i(C25App.TAG, error.getMessage());
                }

                // The screen closes inside the callback, whether the query succeeded or failed.
                closeActivity(1);
            }
        });

    }

    /**
     * Builds the "completed" key used both when reading local flags and when writing flags pulled
     * from the server, with week and day starting at 0.
     */
    private String createKey(int week, int day) {
        return "week" + week + "day" + day + "completed";
    }

}
