package uk.galmevex.c25k;

import android.app.ListActivity;
import android.view.View;
import android.widget.TextView;

/**
 * List screens' base, as BasicActivity: the title shows in the custom action bar's title view.
 */
public class BasicListActivity extends ListActivity {

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        View bar = getActionBar() == null ? null : getActionBar().getCustomView();
        if (bar != null) {
            ((TextView) bar.findViewById(R.id.title)).setText(title);
        }
    }

    public void closeActivity(int animation) {
        finish();
        if (animation == 1) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_up);
        }
    }
}
