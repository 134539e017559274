package uk.galmevex.c25k;

import android.app.ListActivity;

/**
 * List screens' base, as BasicActivity: the title shows in the custom action bar's title view.
 */
public class BasicListActivity extends ListActivity {

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        BasicActivity.showTitle(this, title);
    }

    public void closeActivity(int animation) {
        BasicActivity.close(this, animation);
    }
}
