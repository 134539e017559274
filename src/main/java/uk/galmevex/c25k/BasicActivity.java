package uk.galmevex.c25k;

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
        View bar = getActionBar() == null ? null : getActionBar().getCustomView();
        if (bar != null) {
            ((TextView) bar.findViewById(R.id.title)).setText(title);
        }
    }

    /**
     * Closes the screen; animation 1 slides it out upwards.
     */
    public void closeActivity(int animation) {
        finish();
        if (animation == 1) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_up);
        }
    }
}
