package uk.galmevex.c25k;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import uk.galmevex.c25k.utils.API;

/**
 * Asks the backend to send a password reminder to the e-mail entered.
 */
public class ForgotPasswordActivity extends BasicActivity implements View.OnClickListener, API.APICallback {

    private EditText etEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_layout);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.gettingstarted_actionbar);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_darkgreen));
        getActionBar().getCustomView().findViewById(R.id.close).setOnClickListener(this);
        setTitle(R.string.forgot_password);
        etEmail = (EditText) findViewById(R.id.email);
        findViewById(R.id.send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                closeActivity(1);
                break;
            case R.id.send:
                if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches()) {
                    etEmail.setError("Enter email");
                } else if (C25App.getInstance().isNetworkConnected()) {
                    API.forgotPassword(this, etEmail.getText().toString());
                } else {
                    C25App.getConnectionDialog(this).show();
                }
                break;
        }
    }

    @Override
    public void onRequestComplete(Object response) {
        Toast.makeText(this, "Password reminder sent", Toast.LENGTH_LONG).show();
        closeActivity(1);
    }

    @Override
    public void onRequestFail(Object error) {
        String rspString = "";
        if (((VolleyError) error).networkResponse != null) {
            try {
                rspString = " - " + new String(((VolleyError) error).networkResponse.data,
                        HttpHeaderParser.parseCharset(((VolleyError) error).networkResponse.headers))
                        .replaceAll("^\"|\"$", "");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(this, "Failed to send reminder" + rspString, Toast.LENGTH_LONG).show();
    }
}
