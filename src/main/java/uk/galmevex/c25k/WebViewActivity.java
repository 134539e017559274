package uk.galmevex.c25k;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * Shows one of the pages shipped in assets, chosen by the "page" extra (5: privacy policy and
 * terms).
 */
public class WebViewActivity extends BasicActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.gettingstarted_actionbar);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_darkgreen));
        getActionBar().getCustomView().findViewById(R.id.close).setOnClickListener(this);
        setTitle(R.string.privacy_policy);
        ((WebView) findViewById(R.id.webview))
                .loadUrl("file:///android_asset/page" + getIntent().getIntExtra("page", 5) + ".html");
    }

    @Override
    public void onClick(View v) {
        closeActivity(1);
    }
}
