/*
 * Fills C25App's static schedule list and its thirteen workout-day lists, then opens HomeActivity
 * or FirstRunActivity. When online, a schedule query and a sequential chain of per-workout queries
 * run side by side. Each calls startNextActivity when it finishes, and isLoaded lets only the
 * second call proceed. The loaded data is serialized to a cache file, which is read back instead
 * when there is no network. A failed query shows a toast and finishes the splash screen.
 */
package uk.galmevex.c25k;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import uk.galmevex.c25k.models.Schedule;
import uk.galmevex.c25k.models.Workout;
import uk.galmevex.c25k.utils.SettingsUtils;

public class SplashActivity extends Activity {

    /**
     * Becomes true after the first of the two online loads finishes; on the offline path it is set
     * just before startNextActivity is called.
     */
    private boolean isLoaded = false;

    private static final String FILE_NAME =  "needed_data.dat";
    public static final String TAG = SplashActivity.class.getSimpleName();

    /** Called when the activity is first created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        if (C25App.getInstance().isNetworkConnected()) {
            downloadData();
            // Cleared so the size check in loadWorkoutData counts only lists added by this chain.
            C25App.workoutDayList.clear();
            // Workout ids start at 1; the chain fetches ids 1 through 13.
            loadWorkoutData(1);
        }

        else {
            if (!loadDataFromFile()) {
                C25App.getErrorDialog(this).show();
            } else {
                // Setting the flag first makes the single call go straight on; that call also
                // rewrites the cache file.
                isLoaded = true;
                startNextActivity();
            }
        }
    }

    // Called once by each download; moves on only after both have finished
    private void startNextActivity() {
        if (isLoaded)
        {
            // Rewrites the cache before leaving, so the next offline start reads the newest data.
            saveDataToFile();
            // first_run defaults to true, so a missing setting leads to FirstRunActivity.
            if(SettingsUtils.getInstance().getValue("first_run", true) == false)
            {
                startActivity(new Intent(this, HomeActivity.class));
            } else {
                startActivity(new Intent(this, FirstRunActivity.class));
            }

            // Finishing removes the splash screen, so pressing back does not return to it.
            finish();
        } else {
            isLoaded = true;
        }
    }

    private void downloadData() {

        C25App.scheduleList.clear();

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Schedule");
        // Schedule rows are fetched in workout_id order before Schedule.parseQuery turns them into
        // the list.
        query.orderByAscending("workout_id");

        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    Log.d(TAG, "Parse - SUCCESS - " + results.size());
                    C25App.scheduleList = Schedule.parseQuery(results);
                    startNextActivity();
                } else {
                    Log.d(TAG, "Parse - FAIL");
                    Toast.makeText(SplashActivity.this, "Failed to sync with server. Please check your connection!", Toast.LENGTH_LONG).show();
                    finish();
                }

            }
        });
    }
    /**
     * Fetches one workout id at a time. Each success appends one list and requests i + 1, until
     * the list holds 13 entries and the load counts as done.
     */
    private void loadWorkoutData(final int i) {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Workout");
        System.out.println("my idx " +i);
        query.whereEqualTo("workout_id", i);
        // Each workout's rows come back ordered by their seconds field.
        query.orderByAscending("seconds");
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    C25App.workoutDayList.add(Workout.adjust(Workout.parseQuery(results)));
                    Log.d(TAG, "Parse - SUCCESS - " + results.size());

                    if (C25App.workoutDayList.size() == 13){
                        startNextActivity();
                    } else {
                        loadWorkoutData(i + 1);
                    }
                } else {
                    Log.d(TAG, "Parse - FAIL");
                    Toast.makeText(SplashActivity.this, "Failed to sync with server. Please check your connection!", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    private boolean saveDataToFile() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        boolean ret = true;
        // The file lives in the app's cache directory, which Android may clear, so the offline
        // path must handle a missing file.
        File f = new File(this.getCacheDir(), FILE_NAME);
        try {
            fos = new FileOutputStream(f);
            oos = new ObjectOutputStream(fos);
            // Writes the workout lists first and the schedules second; loadDataFromFile must read
            // them in this same order.
            oos.writeObject(C25App.workoutDayList);
            oos.writeObject(C25App.scheduleList);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            try {
                if (oos != null)
                    oos.close();
                if (fos != null)
                    fos.close();
                // Deletes a partly written file so a later offline start does not read it.
                if (!ret)
                    f.delete();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    private boolean loadDataFromFile() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        boolean ret = true;

        File f = new File(this.getCacheDir(), FILE_NAME);
        try {
            fis = new FileInputStream(f);
            ois = new ObjectInputStream(fis);
            // The casts depend on the write order in saveDataToFile.
            C25App.workoutDayList = (List<List<Workout>>) ois.readObject();
            for (List<Workout> list : C25App.workoutDayList) {
                // Applies Workout.adjust to each loaded list, the same step the download path
                // applies to each fetched list.
                Workout.adjust(list);
            }
            C25App.scheduleList = (List<Schedule>) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            try {
                if (fis != null)
                    fis.close();
                if (ois != null)
                    ois.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }
}
