package uk.galmevex.c25k;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.parse.Parse;

import java.util.ArrayList;
import java.util.List;

import uk.galmevex.c25k.models.MergedWorkout;
import uk.galmevex.c25k.models.Schedule;
import uk.galmevex.c25k.models.Workout;
import uk.galmevex.c25k.utils.API;

/**
 * The application: connects Parse and the sign-up backend through the settings in config.xml and
 * holds the plan that SplashActivity loads.
 */
public class C25App extends Application {

    public static final String TAG = "C25K";

    public static List<Schedule> scheduleList = new ArrayList<>();
    public static List<List<Workout>> workoutDayList = new ArrayList<>();
    public static List<MergedWorkout> mergedDayWorkouts = new ArrayList<>();

    /**
     * Workout (1-13) of each of the 27 schedule positions: weeks 1-4 and 7-9 repeat one workout on
     * their three days, weeks 5 and 6 have three each.
     */
    public static final int[] WorkoutDayNum = { 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 6, 7, 8, 9, 10, 11, 11, 11,
            12, 12, 12, 13, 13, 13 };

    private static C25App instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        API.PRODUCT_TOKEN = getString(R.string.api_product_token);
    }

    public static C25App getInstance() {
        return instance;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * One queue for the app. API.java's backend address is rewritten to the api_host setting.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            final String host = getString(R.string.api_host);
            requestQueue = Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return originalUrl.replaceFirst("^https://api\\.backend\\.example", host);
                }
            }));
        }
        return requestQueue;
    }

    /**
     * Shown at the start with neither a network nor a saved plan; closing it closes the screen.
     */
    public static Dialog getErrorDialog(final Activity activity) {
        return new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.error_no_data)
                .setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).create();
    }

    public static Dialog getConnectionDialog(Activity activity) {
        return new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.error_no_connection)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
