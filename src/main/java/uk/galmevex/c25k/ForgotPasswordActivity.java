/*
 * Checks the e-mail field and the network, then calls API.forgotPassword with this screen as the
 * callback. Success toasts and closes the screen upward. A failure keeps the screen open and
 * toasts the server's message when the error carries a response body.
 */
package uk.galmevex.c25k;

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
        initCloseActionBar(R.string.forgot_password);
        etEmail = (EditText) findViewById(R.id.email);
        findViewById(R.id.send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // matches() must cover the whole text, so an empty field fails here and nothing is sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches()) {
            etEmail.setError("Enter email");
        } else if (C25App.getInstance().isNetworkConnected()) {
            API.forgotPassword(this, etEmail.getText().toString());
        } else {
            C25App.getConnectionDialog(this).show();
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
                // The body is decoded with the charset from the response headers, and one quote is
                // stripped from each end. A quoted body "Server error" becomes the suffix " -
                // Server error". Without a network response the toast has no suffix.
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
