/*
 * Collects a sign-up form, checks every field locally, then sends the details through API.signUp,
 * with the outcome arriving in onRequestComplete or onRequestFail. On success it dismisses the
 * progress dialog, shows a toast and closes the screen. It also starts a background Parse query
 * that reconciles per-day workout completion between device settings and the "analytics" class,
 * uploading rows the server lacks and pulling down ones the device lacks. Without a network it
 * shows a connection dialog that a 15-second countdown dismisses. The pd field holds at most one
 * progress dialog, because showprocess always calls closeprocess first.
 */
package uk.galmevex.c25k;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.parse.FindCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import uk.galmevex.c25k.utils.API;
import uk.galmevex.c25k.utils.SettingsUtils;

/**
 * Registers itself as the click, date-set and API listener, so passing this to API.signUp routes
 * the server's reply back into onRequestComplete or onRequestFail.
 */
public class SignUpActivity extends BasicActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, API.APICallback {

    private String[] spinnerData;
    private ArrayAdapter<String> selectTitleAdapter;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail, etEmailConfirm;
    private EditText etPassword, etPasswordConfirm;
    private EditText	etPostCode;
    private CheckBox update_Checkbox;
    private Spinner spinnerSelectTitle;
    private ProgressDialog pd;
    public static final String TAG = SignUpActivity.class.getName();
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    /**
     * The two lookaheads reject strings made only of digits or only of letters, and the body
     * allows 6 to 50 ASCII letters or digits. So "abc123" matches, while "123456", "abcdef" and
     * "abc12!" all fail.
     */
    public static final Pattern PASSWORD_PATTERN = Pattern.compile("(?!^[0-9]*$)(?!^[a-zA-Z]*$)^([a-zA-Z0-9]{6,50})$");

    /**
     * Default date values; after onDateSet, mCurrentMonth holds a one-based month.
     */
    private int mCurrentYear = 2000, mCurrentMonth = 1, mCurrentDay = 1;
    private String formattedDate;
    /**
     * Non-null only while the offline dialog is showing; the countdown's onFinish resets it to
     * null.
     */
    private Dialog connectionDialog = null;
    private int mRetryCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_layout);

        Typeface custom_font = Typeface.createFromAsset(getAssets(),
                "fonts/c4l_regular.otf");
        TextView terms_of_Service = (TextView) findViewById(R.id.policy);
        terms_of_Service.setTypeface(custom_font);

        TextView c25k_Title = (TextView) findViewById(R.id.title);
        c25k_Title.setTypeface(custom_font);

        initActionBar();
        initViews();
        // Must run after initViews, because it attaches the adapter to spinnerSelectTitle, which
        // initViews assigns.
        setspinnerData();

    }

    private void setspinnerData() {
        // The title the user picks here is sent to the server as the title argument of API.signUp.
        spinnerData = new String[] { "Mr", "Ms", "Mrs", "Miss" };

        selectTitleAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerData);
        selectTitleAdapter
                .setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinnerSelectTitle.setAdapter(selectTitleAdapter);
    }

    private void initViews() {
        findViewById(R.id.policy).setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);
        etFirstName = (EditText) findViewById(R.id.first_name);
        etLastName = (EditText) findViewById(R.id.last_name);
        etPostCode = (EditText) findViewById(R.id.postcode);
        etEmail = (EditText) findViewById(R.id.email);
        etEmailConfirm = (EditText) findViewById(R.id.email_confirm);
        etPassword = (EditText) findViewById(R.id.password);
        etPasswordConfirm = (EditText) findViewById(R.id.confirm_password);

        spinnerSelectTitle = (Spinner) findViewById(R.id.select_title_spinner);
        update_Checkbox = (CheckBox) findViewById(R.id.update_Checkbox);

    }

    private void initActionBar() {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.gettingstarted_actionbar);
        getActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.bg_actionbar_darkgreen));
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        // The close button sits inside the custom action bar layout, so its listener can only be
        // attached after setCustomView.
        getActionBar().getCustomView().findViewById(R.id.close)
                .setOnClickListener(this);
        setTitle(R.string.signup);
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.close:
                closeActivity(1);
                break;
            case R.id.login:

                signUp();
                break;
            case R.id.forgot_password:

                Intent intent = new Intent(SignUpActivity.this,
                        ForgotPasswordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
                break;
            case R.id.policy:

                Intent i = new Intent(SignUpActivity.this, WebViewActivity.class);
                i.putExtra("page", 5);// terms of service
                startActivity(i);
                break;

        }


    }

    /**
     * This is use to connect to WS for sign up to server.
     */
    private void signUp() {

        // Any failed check in validate blocks the request; the errors are already shown on the
        // fields.
        if (validate()) {
            if (C25App.getInstance().isNetworkConnected()) {

                // The progress dialog stays up until closeprocess runs in one of the two API
                // callbacks.
                showprocess();
                // The title and password are trimmed before sending, but the names, postcode and
                // email are sent exactly as typed.
                API.signUp(SignUpActivity.this, spinnerSelectTitle
                                .getSelectedItem().toString().trim(),
                        etFirstName.getText().toString(),
                        etLastName.getText().toString(), etPostCode.getText()
                                .toString(), etEmail.getText().toString(), etPassword
                                .getText().toString().trim(), update_Checkbox.isChecked());

            } else {
                connectionDialog = C25App.getConnectionDialog(this);
                connectionDialog.show();
                // Counts down 15 seconds in 1-second ticks. If the activity is finishing or the
                // user has already closed the dialog, onTick cancels the timer so onFinish never
                // runs; otherwise onFinish dismisses the dialog after 15 s.
                new CountDownTimer(15000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        if ((isFinishing() || connectionDialog == null || !connectionDialog
                                .isShowing())) {
                            cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (connectionDialog != null
                                && connectionDialog.isShowing()) {
                            connectionDialog.dismiss();
                            connectionDialog = null;
                        }
                    }
                }.start();

            }
        }
    }

    /**
     * Shows a progress dialog forp processing the request
     */
    private void showprocess() {

        // Closing any earlier dialog first keeps repeated taps from stacking progress dialogs.
        // Because the dialog is not cancelable, the back key cannot dismiss it.
        closeprocess();
        pd = new ProgressDialog(this);
        pd.setMessage("Loading Data");
        pd.setCancelable(false);
        pd.show();
    }

    /**
     * Validates the login details entered by the User
     */
    private boolean validate() {
        // Every check runs instead of returning early, so all problems show at once. A later
        // setError on the same field replaces an earlier one: an empty email first gets "Email
        // mismatch", then "Enter valid email", and finally shows "Please enter email".
        boolean ret_val = true;

        if ((!etEmail.getText().toString()
                .equals(etEmailConfirm.getText().toString()))
                || (TextUtils.isEmpty(etEmail.getText()))) {
            etEmail.setError("Email mismatch");
            etEmailConfirm.setError("Email mismatch");

            ret_val = false;

        }
        if (!checkEmail(etEmail.getText().toString())) {
            etEmail.setError("Enter valid email");
            ret_val = false;
        }
        if (!checkEmail(etEmailConfirm.getText().toString())) {
            etEmailConfirm.setError("Enter valid email");
            ret_val = false;
        }
        // check for password null field ,password minimum length is 6,
        // combination of alphanumeric validation
        if (TextUtils.isEmpty(etPassword.getText().toString())) {
            etPassword.setError("Please enter password");
            ret_val = false;
        }
        // This length check counts the untrimmed text, while the pattern check below uses the
        // trimmed text.
        if (etPassword.length() < 6) {
            etPassword.setError("Enter valid password");
            ret_val = false;
        }
        if (!checkpassword(etPassword.getText().toString().trim())) {
            etPassword.setError("Enter valid password");
            ret_val = false;
        }

        // Both sides are trimmed, so "abc123 " and "abc123" count as a match.
        if (!etPassword.getText().toString().trim()
                .equals(etPasswordConfirm.getText().toString().trim())) {
            etPasswordConfirm.setError("Password mismatch");
            ret_val = false;

        }
        if (TextUtils.isEmpty(etFirstName.getText())) {
            etFirstName.setError("Please enter first name");
            ret_val = false;
        }
        if (TextUtils.isEmpty(etLastName.getText())) {
            etLastName.setError("Please enter last name");
            ret_val = false;
        }
        if (TextUtils.isEmpty(etPassword.getText().toString())) {
            etPassword.setError("Please enter password");
            ret_val = false;
        }
        if (TextUtils.isEmpty(etPasswordConfirm.getText().toString())) {
            etPasswordConfirm.setError("Please enter confirm password");
            ret_val = false;
        }
        if (TextUtils.isEmpty(etEmail.getText().toString())) {
            etEmail.setError("Please enter email");
            ret_val = false;
        }
        if (TextUtils.isEmpty(etEmailConfirm.getText().toString())) {
            etEmailConfirm.setError("Please enter confirm email");
            ret_val = false;
        }
        return ret_val;

    }

    public static boolean isNumeric(String str) {
        // Returns true when the string contains at least one digit anywhere; for example, "ab1c"
        // gives true.
        return str.matches(".*\\d.*");
    }

    public static boolean isAlpha(String name) {
        // True only for a non-empty run of ASCII letters; "" and "Anne-Marie" both give false.
        return name.matches("[a-zA-Z]+");
    }

    // Validates email
    private boolean checkEmail(String email) {

        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    // Validates password ,password should contains mixture of numbers/letters
    public static boolean checkpassword(String pswd) {
        return PASSWORD_PATTERN.matcher(pswd).matches();
    }



    /*
     * This is use choose date of birth .
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {

        mCurrentYear = year;
        // DatePicker months are zero-based. Picking 5 March 2001 gives monthOfYear 2, stored as 3,
        // so rawDate is "5/3/2001".
        mCurrentMonth = monthOfYear + 1;
        mCurrentDay = dayOfMonth;
        String rawDate = mCurrentDay + "/" + mCurrentMonth + "/"
                + mCurrentYear;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = sdf.parse(rawDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Re-renders the parsed date in the device's own date format, so the stored text follows
        // the user's locale settings.
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(this);
        formattedDate = format.format(date);

    }

    @Override
    public void onRequestComplete(Object result) {

        signUpcompleted();

    }

    /**
     * closeActivity runs here and again in the analytics callback.
     */
    private void signUpcompleted() {
        closeprocess();
        // The query runs in the background, so the toast and close below happen before the sync
        // finishes.
        this.fetchAndSyncAnalytics();

        Toast.makeText(this, "Sign Up successful", Toast.LENGTH_LONG).show();

        closeActivity(1);
    }

    private void closeprocess() {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    @Override
    public void onRequestFail(Object result) {
        closeprocess();
        // Stays as a single space if the body cannot be decoded, giving the message "Failed to
        // Sign Up -  ".
        String rspString = " ";
        // Volley gives no networkResponse when the request failed without an HTTP reply, such as a
        // timeout or lost connection; only then is the plain message shown.
        if (((VolleyError) result).networkResponse != null) {
            try {
                // Decodes the body using the charset named in the response headers.
                rspString = new String(
                        ((VolleyError) result).networkResponse.data,
                        HttpHeaderParser
                                .parseCharset(((VolleyError) result).networkResponse.headers));
                // Strips one surrounding pair of double quotes, so a JSON string body "\"taken\""
                // becomes taken.
                rspString = rspString.replaceAll("^\"|\"$", "");
                int resCode = ((VolleyError) result).networkResponse.statusCode;
                Log.d("onRequestFail()", "rescode:" + resCode);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Toast.makeText(this, "Failed to Sign Up - " + rspString,
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Failed to Sign Up", Toast.LENGTH_LONG)
                    .show();
        }

    }

    @Override
    protected void onStart() {
        // Clears any progress dialog still showing when the screen returns to the foreground.
        closeprocess();
        super.onStart();
    }


    private void fetchAndSyncAnalytics(){
        // Fetches this user's Android rows, matched on the token stored in settings (an empty
        // string if none is stored).
        ParseQuery<ParseObject> parseQuery = new ParseQuery<ParseObject>("analytics");
        parseQuery.orderByAscending("day");
        parseQuery.orderByAscending("week");
        parseQuery.whereEqualTo("device","Android");
        parseQuery.whereEqualTo("user_token",SettingsUtils.getInstance().getValue("token",""));
        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> analyticsList, com.parse.ParseException e) {
                if (e == null) {
                    Map<String,ParseObject> analyticsMap = new HashMap<String,ParseObject>();
                    // Converts Parse's one-based numbers into device keys; week 1 day 3 becomes
                    // "week0day2completed". If two rows share a week and day, the later one
                    // replaces the earlier in the map.
                    for(ParseObject analyticsObject: analyticsList){
                        //week and day are stored one-based in parse analytics
                        int week = analyticsObject.getInt("week") - 1;
                        int day = analyticsObject.getInt("day") - 1;
                        String key = createKey(week,day);
                        analyticsMap.put(key,analyticsObject);
                    }
                    List<ParseObject> parseObjectsToSend = new ArrayList<ParseObject>();

                    // Visits 9 weeks × 3 days = 27 workout slots.
                    for(int weekNumber = 0;weekNumber < 9;weekNumber++){
                        for(int dayNumber = 0;dayNumber < 3;dayNumber++){
                            String key = createKey(weekNumber,dayNumber);
                            boolean completeOnDevice = SettingsUtils.getInstance().getValue(key,false);
                            boolean completeInParse = analyticsMap.containsKey(key);
                            int rating = SettingsUtils.getInstance().getValue("week" + weekNumber + "day" + dayNumber + "rating", 0);
                            // If a slot is done on the device but missing in Parse, a new row is
                            // queued with one-based week and day and the local rating. If it is
                            // done on both sides, or on neither, nothing changes.
                            if(completeOnDevice){   //completed on device
                                //check parse for analytics
                                if(!completeInParse){   //if not there then upload it
                                    ParseObject analyticsObjectToSend = new ParseObject("analytics");
                                    analyticsObjectToSend.put("device", "Android");
                                    analyticsObjectToSend.put("day", (dayNumber + 1));
                                    analyticsObjectToSend.put("week", (weekNumber + 1));
                                    analyticsObjectToSend.put("rating", rating);
                                    analyticsObjectToSend.put("user_token", SettingsUtils.getInstance().getValue("token",""));
                                    parseObjectsToSend.add(analyticsObjectToSend);
                                }
                            }else if(completeInParse){  //not complete but complete on parse
                                // If a slot is done only in Parse, the device takes the server's
                                // completion flag, rating and creation date, formatted as
                                // MM/dd/yy.
                                SettingsUtils.getInstance().putValue("week" + weekNumber + "day" + dayNumber + "completed",true);
                                if(analyticsMap.get(key) != null) {
                                    SettingsUtils.getInstance().putValue("week" + weekNumber + "day" + dayNumber + "rating", analyticsMap.get(key).getInt("rating"));
                                    SettingsUtils.getInstance().putValue("week" + weekNumber + "day" + dayNumber + "date", new SimpleDateFormat("MM/dd/yy", Locale.UK).format(analyticsMap.get(key).getCreatedAt()));
                                }
                            }

                            // After the third day of a week, the next week unlocks when that day
                            // is complete. Settings are re-read here, so a flag just pulled from
                            // Parse also counts. Week 8 day 2 writes "week9unlocked".
                            if(dayNumber == 2){
                                if(SettingsUtils.getInstance().getValue(key,false)){
                                    SettingsUtils.getInstance().putValue("week" + (weekNumber + 1) +  "unlocked", true);
                                }
                            }

                        }
                    }

                    if(!parseObjectsToSend.isEmpty()) {
                        // Saves all queued rows in one background batch, with no callback.
                        ParseObject.saveAllInBackground(parseObjectsToSend);
                    }

                }else{
                    Log.i(C25App.TAG, e.getMessage());
                }
                // Runs whether the query succeeded or failed.
                closeActivity(1);
            }


        });
    }

    /**
     * Uses the same key format as the device's completion flags; createKey(0, 2) gives
     * "week0day2completed".
     */
    private String createKey(int week,int day){
        return "week" + week + "day" + day + "completed";
    }
}
