/*
 * Home builds one list row per schedule entry through ProgressWallAdapter, with rows grouped in
 * threes per week. The open check, week 0 or a weekNunlocked flag in SettingsUtils, decides a
 * row's look and whether a tap starts WorkoutActivity. onResume re-reads that state each time the
 * screen returns. It also shows the highest open week's quote and, once, the completion message
 * that the static weekCompletedResult points to. The music button starts and binds
 * MusicPlayerService, whose instance is kept in the static service field for other screens.
 */
package uk.galmevex.c25k;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import uk.galmevex.c25k.adapters.ProgressWallAdapter;
import uk.galmevex.c25k.models.Schedule;
import uk.galmevex.c25k.utils.SettingsUtils;

/**
 * The 27 days by week. Week 1 is always open, a later week once its weekNunlocked key is set; an
 * open day starts its workout. Also the way to settings, accounts, the progress wall and music.
 */
public class HomeActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The zero-based week whose third day WorkoutActivity just completed, -1 for none.
     */
    public static int weekCompletedResult = -1;
    public static MusicPlayerService service;

    private ProgressWallAdapter adapter;
    private boolean bound = false;

    /**
     * When the service connects, playerForward is called only if the service has no player yet, so
     * a second tap on music leaves a running player alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MusicPlayerService.MyBinder) binder).getService();
            if (service.getMusicPlayer() == null) {
                service.playerForward();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);
        for (int id : new int[] { R.id.settings, R.id.login, R.id.signup, R.id.progress_wall, R.id.music }) {
            findViewById(id).setOnClickListener(this);
        }

        // The wall's rows, greyed while their week is locked and without the share button.
        adapter = new ProgressWallAdapter(this, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // position / 3 is the zero-based week, so rows 0-2 are always full strength and
                // row 3 dims unless week1unlocked is set.
                row.setAlpha(isWeekOpen(position / 3) ? 1f : 0.4f);
                row.findViewById(R.id.share).setVisibility(View.GONE);
                return row;
            }
        };
        ListView days = (ListView) findViewById(R.id.days);
        days.setAdapter(adapter);
        days.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows so that completion keys written while another screen was in front show
        // up.
        adapter.notifyDataSetChanged();

        // The search runs from week 8 down and stops at the first open week. With only
        // week1unlocked and week2unlocked set it stops at 2. Week 0 is the floor, since the loop
        // ends at 0.
        int week = 8;
        while (week > 0 && !isWeekOpen(week)) {
            week--;
        }
        ((TextView) findViewById(R.id.quote)).setText(Schedule.getMotivationalQuote(C25App.scheduleList, week));

        if (weekCompletedResult != -1) {
            // The third day of week w sits at index w * 3 + 2, so a result of 1 reads the message
            // of entry 5.
            new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(C25App.scheduleList.get(weekCompletedResult * 3 + 2).getWeekCompleteMessage())
                    .setPositiveButton(android.R.string.ok, null).show();
            // Reset so the dialog appears on this resume only, not on later ones.
            weekCompletedResult = -1;
        }
    }

    private static boolean isWeekOpen(int week) {
        return week == 0 || SettingsUtils.getInstance().getValue("week" + week + "unlocked", false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isWeekOpen(position / 3)) {
            Intent i = new Intent(this, WorkoutActivity.class);
            // The id is one-based. The second week's first day, position 3, is sent as 4. Taps on
            // locked rows do nothing.
            i.putExtra("schedule_id", position + 1);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                break;
            case R.id.login:
                startActivity(new Intent(this, SignInActivity.class));
                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                break;
            case R.id.signup:
                startActivity(new Intent(this, SignUpActivity.class));
                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                break;
            case R.id.progress_wall:
                startActivity(new Intent(this, ProgressWallActivity.class));
                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                break;
            case R.id.music:
                Intent music = new Intent(this, MusicPlayerService.class);
                // The service is started as well as bound, so it keeps running after the unbind in
                // onDestroy.
                startService(music);
                bound = bindService(music, serviceConnection, Context.BIND_AUTO_CREATE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bindService's result is kept, so the screen unbinds only when a bind succeeded, and
        // never when music was not tapped.
        if (bound) {
            unbindService(serviceConnection);
        }
    }
}
