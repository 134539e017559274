/*
 * Starts the app under Robolectric as a device would, then reports the screen the user lands on.
 * It builds SplashActivity and runs the main looper until the splash finishes or 60 seconds pass.
 * It then builds whichever activity the splash started, using that same intent. It prints that
 * screen's class name and every visible non-empty text, and renders the screen into a PNG. The
 * returning flag's write must happen before the splash is built, so that startup sees first_run as
 * false.
 */
package uk.galmevex.c25k;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import uk.galmevex.c25k.utils.SettingsUtils;

/**
 * The app's start on its host here (Robolectric), run by the README's start command, not by the
 * tests: launches SplashActivity, runs the main looper until the next screen shows, prints that
 * screen and its texts and writes target/screen.png. -Dreturning=true starts as a returning user
 * (first_run false).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("returning")) {
            SettingsUtils.getInstance().putValue("first_run", false);
        }
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The deadline ends the loop for a splash that never finishes, for example one that shows
        // its offline error dialog; that splash is then reported as it is.
        long end = System.currentTimeMillis() + 60000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post their results, so the next idle can
            // run them.
            Thread.sleep(20);
        }
        // A null intent means the splash started nothing, so the splash itself is printed and
        // drawn.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            // The class is loaded from the intent's component name, so this works for any screen
            // the splash picks. Passing the intent on keeps its extras.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is zero. NATIVE graphics mode makes draw put real pixels into it.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory must already exist, because FileOutputStream does not create
        // directories.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static void printTexts(View view) {
        // Returning here skips the whole hidden subtree, including its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
