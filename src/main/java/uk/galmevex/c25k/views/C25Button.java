/*
 * A Button that, when built from XML, reads an integer styled attribute and sets its typeface to
 * one of four bundled font files loaded from the app's assets. The constructor that takes only a
 * Context skips this step, so a button created in code keeps the platform's default typeface. An
 * unset attribute, or any value outside 0 to 3, falls through to the regular font.
 */
package uk.galmevex.c25k.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import uk.galmevex.c25k.R;

public class C25Button extends Button {

    public C25Button(Context context) {
        super(context);
    }

    public C25Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttrs(context, attrs);
    }

    public C25Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttrs(context, attrs);
    }

    // Picks one of the bundled fonts from the first styled attribute
    private void setAttrs(Context context, AttributeSet attrs) {
        // Zero for both the default style attribute and the default style resource means the value
        // comes only from the XML attributes and the current theme.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.C25Button, 0,0);
        Typeface myTypeface = null;
        int typeface = a.getInteger(0, 0);
        // Recycling here is fine because the chosen index has already been copied into a local
        // int.
        a.recycle();
        switch (typeface) {
            case 0:
                myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/c4l_regular.otf");
                break;
            case 1:
                myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/c4l_shadow.otf");
                break;
            case 2:
                myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/c4l_outline.otf");
                break;
            case 3:
                myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/c4l_fill.otf");
                break;
            default:
                myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/c4l_regular.otf");
                break;
        }
        if (myTypeface != null) {
            setTypeface(myTypeface);
        }

    }
}
