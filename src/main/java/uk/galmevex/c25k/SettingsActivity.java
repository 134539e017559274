/*
 * Shows the settings screen, whose four rows and close button all route through one onClick
 * switch. Contact and tell-a-friend build plain-text send intents shown in a chooser. The privacy
 * row opens WebViewActivity, and reset shows C25Dialog. Closing by the button and by back both use
 * the same slide-out-up animation.
 */
package uk.galmevex.c25k;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import uk.galmevex.c25k.views.C25Dialog;

public class SettingsActivity extends Activity implements OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        initActionBar();
        initViews();
    }

    /**
     * All four rows share onClick, which tells them apart by view id.
     */
    private void initViews() {
        findViewById(R.id.contact_us).setOnClickListener(this);
        findViewById(R.id.tell_friend).setOnClickListener(this);
        findViewById(R.id.privacy_policy).setOnClickListener(this);
        findViewById(R.id.reset_button).setOnClickListener(this);
    }

    private void initActionBar() {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.gettingstarted_actionbar);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_darkgreen));
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        // The action bar's close button is handled in the same onClick switch as the rows.
        getActionBar().getCustomView().findViewById(R.id.close).setOnClickListener(this);
        ((TextView) getActionBar().getCustomView().findViewById(R.id.title)).setText(R.string.settings);
    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            case R.id.close:
                finish();
                // The exit animation is the same one onBackPressed uses, so both ways out look
                // alike.
                overridePendingTransition(R.anim.stay, R.anim.slide_out_up);
                break;
            case R.id.contact_us:
                onClickContactUs();
                break;
            case R.id.tell_friend:
                onClickTellFriend();
                break;

            case R.id.privacy_policy:
                i = new Intent(this, WebViewActivity.class);
                // WebViewActivity chooses what to show by the integer extra "page". This screen
                // sends 5.
                i.putExtra("page", 5);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
                break;
            case R.id.reset_button:
                // The reset row only shows C25Dialog. The reset itself is handled inside that
                // dialog.
                new C25Dialog(this).show();
                break;
        }
    }

    private void onClickTellFriend() {
        // ACTION_SEND with text/plain, wrapped in a chooser, lets the user pick any app that can
        // share text, not only email apps. The address, subject and body come from string
        // resources.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.tell_friend_email) });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.tell_friend_subject));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.tell_friend_body));
        // An icon URI is attached as EXTRA_STREAM alongside the text. The receiving app decides
        // what to do with it.
        Uri uri = Uri.parse("file:///android_res/drawable/ic_launcher.png");
        intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    private void onClickContactUs() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");

        String[] emailto = new String[] { getString(R.string.contact_us_email) };
        String subject = getString(R.string.contact_us_subject);
        // The body is the device details from getDeviceInfo, so each contact message arrives with
        // them.
        String body = getDeviceInfo();
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, emailto);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent, "Send email..."));

    }

    private String getDeviceInfo() {
        // The leading blank lines leave room for the user to type above the details. Each value
        // follows on its own line, in a fixed order and with no labels.
        String infos = "\n\n\n\n\nDevice info:\n";
        infos += System.getProperty("os.version") + "\n";
        infos += android.os.Build.VERSION.RELEASE + "\n";
        infos += android.os.Build.DEVICE + "\n";
        infos += android.os.Build.MODEL + "\n";
        infos += android.os.Build.PRODUCT + "\n";
        infos += android.os.Build.BRAND + "\n";
        infos += android.os.Build.DISPLAY + "\n";
        infos += android.os.Build.CPU_ABI + "\n";
        infos += android.os.Build.CPU_ABI2 + "\n";
        infos += "unknown" + "\n";
        infos += android.os.Build.HARDWARE + "\n";
        infos += android.os.Build.ID + "\n";
        infos += android.os.Build.MANUFACTURER + "\n";
        infos += android.os.Build.SERIAL + "\n";
        infos += android.os.Build.USER + "\n";

        infos += android.os.Build.HOST + "\n";

        return infos;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Gives back presses the same exit animation as the close button.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_up);
    }

}
