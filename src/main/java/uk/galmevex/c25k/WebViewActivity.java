package uk.galmevex.c25k;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows one of the pages shipped in assets, chosen by the "page" extra (5: privacy policy and
 * terms).
 */
public class WebViewActivity extends BasicActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        initCloseActionBar(R.string.privacy_policy);
        ((WebView) findViewById(R.id.webview))
                .loadUrl("file:///android_asset/page" + getIntent().getIntExtra("page", 5) + ".html");
    }
}
