/*
 * Shows the first-run layout. Its start button clears the first_run flag in local settings, opens
 * Home and finishes this screen, so Back does not return to it.
 */
package uk.galmevex.c25k;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import uk.galmevex.c25k.utils.SettingsUtils;

/**
 * Shown on a fresh install: introduces the plan, then opens Home for good.
 */
public class FirstRunActivity extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_run_layout);
        findViewById(R.id.start).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Stored before Home starts, so every later launch reads the flag as false.
        SettingsUtils.getInstance().putValue("first_run", false);
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
