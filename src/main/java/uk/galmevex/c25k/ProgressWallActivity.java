/*
 * Shows a list screen with a yellow background whose rows come from ProgressWallAdapter. Above it
 * sits the shared custom action bar, whose close button ends the screen. Activity results are
 * passed on to the active Facebook session.
 */
package uk.galmevex.c25k;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.facebook.Session;

import uk.galmevex.c25k.adapters.ProgressWallAdapter;

public class ProgressWallActivity extends BasicListActivity implements OnClickListener {

    private ProgressWallAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();

        adapter = new ProgressWallAdapter(this, this);

        getListView().setBackgroundResource(R.color.yellow);
        // A divider height of zero removes the separator lines, so the rows sit directly on the
        // yellow background.
        getListView().setDividerHeight(0);

        getListView().setAdapter(adapter);

    }

    private void initActionBar() {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.gettingstarted_actionbar);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_darkgreen));
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().getCustomView().findViewById(R.id.close).setOnClickListener(this);
        setTitle(getString(R.string.progress_wall));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the active Facebook session, so that a login or permission request
        // it started can finish. The log line then reports whether that session is open.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        Log.d("C25K", "FACEBOOK STATUS 2 =" + Session.getActiveSession().getState().isOpened());

    }
    
    @Override
    public void onClick(View v) {
        // Only the action bar's close button is handled here, even though the adapter also
        // receives this activity.
        switch(v.getId()) {
        case R.id.close:
            closeActivity(1);
            break;
        }
    }

}
