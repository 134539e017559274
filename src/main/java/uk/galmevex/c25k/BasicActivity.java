package uk.galmevex.c25k;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the account screens: the title shows in the custom action bar's title view.
 */
public class BasicActivity extends Activity {

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        showTitle(this, title);
    }

    static void showTitle(Activity activity, CharSequence title) {
        View bar = activity.getActionBar() == null ? null : activity.getActionBar().getCustomView();
        if (bar != null) {
            ((TextView) bar.findViewById(R.id.title)).setText(title);
        }
    }

    /**
     * The dark green custom action bar with the title and a close button that closes the screen.
     */
    protected void initCloseActionBar(int title) {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.gettingstarted_actionbar);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_darkgreen));
        getActionBar().getCustomView().findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity(1);
            }
        });
        setTitle(title);
    }

    /**
     * Closes the screen; animation 1 slides it out upwards.
     */
    public void closeActivity(int animation) {
        close(this, animation);
    }

    static void close(Activity activity, int animation) {
        activity.finish();
        if (animation == 1) {
            activity.overridePendingTransition(R.anim.stay, R.anim.slide_out_up);
        }
    }
}
