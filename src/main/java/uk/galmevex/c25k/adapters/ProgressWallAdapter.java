/*
 * A BaseAdapter over C25App.scheduleList, with one row per entry. Each row shows the title, and
 * for a day marked completed also its date, its rating icon and a share button. All of these are
 * read live from SettingsUtils on each getView, so calling notifyDataSetChanged picks up new
 * progress. The share button runs shareDay, which opens or reuses the active Facebook session with
 * publish permission and posts the day's completion text to the user's feed.
 */
package uk.galmevex.c25k.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;

import uk.galmevex.c25k.C25App;
import uk.galmevex.c25k.R;
import uk.galmevex.c25k.models.Schedule;
import uk.galmevex.c25k.utils.SettingsUtils;

/**
 * One row per schedule day: its title and, once done, its date and rating icon, read from the keys
 * WorkoutActivity writes. A done day's row shares that day to Facebook through the activity.
 */
public class ProgressWallAdapter extends BaseAdapter {

    /**
     * Indexed directly by the stored rating, so slot 0 is a placeholder and ratings 1-4 map to
     * their icons.
     */
    private static final int[] RATING_ICONS = { 0, R.drawable.ic_rate_1, R.drawable.ic_rate_2, R.drawable.ic_rate_3,
            R.drawable.ic_rate_4 };

    private Context context;
    private Activity activity;

    public ProgressWallAdapter(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return C25App.scheduleList.size();
    }

    @Override
    public Object getItem(int position) {
        return C25App.scheduleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every field below is set on each call to clear the
        // previous day's values.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.day_row, parent, false);
        final Schedule schedule = C25App.scheduleList.get(position);
        // Zero-based week and day, as WorkoutActivity stores them.
        String key = "week" + (position / 3) + "day" + (position % 3);
        // Position 7 gives the key prefix week2day1, so the flags read are week2day1completed and
        // week2day1rating.
        boolean done = SettingsUtils.getInstance().getValue(key + "completed", false);
        int rating = SettingsUtils.getInstance().getValue(key + "rating", 0);

        ((TextView) row.findViewById(R.id.title)).setText(schedule.getTitle());
        ((TextView) row.findViewById(R.id.date)).setText(done ? SettingsUtils.getInstance().getValue(key + "date", "") : "");
        ImageView ratingView = (ImageView) row.findViewById(R.id.rating);
        // A rating of 0, or any value from 5 up, shows no icon. The image is also cleared for rows
        // that are not done.
        if (done && rating > 0 && rating < RATING_ICONS.length) {
            ratingView.setImageResource(RATING_ICONS[rating]);
        } else {
            ratingView.setImageDrawable(null);
        }
        View share = row.findViewById(R.id.share);
        share.setVisibility(done ? View.VISIBLE : View.GONE);
        // Set again on every call, because a recycled row's old listener would otherwise share the
        // schedule entry it showed before.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDay(schedule);
            }
        });
        return row;
    }

    /**
     * Opens the Facebook session for publishing as the completed screen does, then posts the day.
     */
    private void shareDay(final Schedule schedule) {
        Session.StatusCallback callback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // The callback can fire for several session states. Posting happens only for
                // opened ones.
                if (state.isOpened()) {
                    Bundle postParams = new Bundle();
                    postParams.putString("name", context.getString(R.string.couch_to_5k));
                    postParams.putString("message", schedule.getTitle() + " done! " + schedule.getCompleteMessage());
                    new RequestAsyncTask(new Request(session, "me/feed", postParams, HttpMethod.POST, new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            // Only a failed post is logged. Success is silent.
                            if (response.getError() != null) {
                                Log.d(C25App.TAG, response.getError().getErrorMessage());
                            }
                        }
                    })).execute();
                }
            }
        };
        Session session = Session.getActiveSession();
        Session.OpenRequest request = new Session.OpenRequest(activity).setPermissions(Arrays.asList("publish_actions"))
                .setCallback(callback);
        // Without an active session, a new one is created on the activity and made active before
        // opening.
        if (session == null) {
            session = new Session(activity);
            Session.setActiveSession(session);
        }
        // A session that is neither opened nor closed is opened for publishing with
        // publish_actions. Otherwise the callback goes through Session.openActiveSession with the
        // login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForPublish(request);
        } else {
            Session.openActiveSession(activity, true, callback);
        }
    }
}
