/*
 * A full-screen dialog with no title and three buttons. The green button deletes every entry in
 * the app's private SharedPreferences file, which is named by the app_name string, and then closes
 * the dialog. The red and close buttons only close it. All setup happens in the constructor, and
 * the order matters: requestFeature must run before setContentView, and setContentView must run
 * before findViewById can find the buttons.
 */
package uk.galmevex.c25k.views;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import uk.galmevex.c25k.R;

public class C25Dialog extends Dialog{

    /**
     * Kept so that the green button's click listener can reach the preferences file and the app
     * name string after the constructor returns.
     */
    private Context context;
    private Button btnRed, btnGreen, btnClose;
    /**
     * Both fields stay null until the green button is clicked.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor edit;

    public C25Dialog(Context context) {
        super(context);

        this.context = context;

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.c25dialog_layout);

        btnRed = (Button) findViewById(R.id.red_button);
        btnClose = (Button) findViewById(R.id.close);
        btnGreen = (Button) findViewById(R.id.green_button);

        btnGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
                edit = prefs.edit();
                // clear removes every key in the file, not just one setting; commit writes the
                // change before dismiss runs, and its boolean result is ignored.
                edit.clear();
                edit.commit();
                dismiss();
            }
        });

        btnRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A transparent window background means only the layout's own drawing shows, without the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
