/*
 * An EditText that, when inflated from XML, reads an integer styled attribute and sets its
 * typeface to one of four font files bundled in the app's assets. When the view is built in code
 * with only a Context, no attribute is read and the default typeface stays. A value of 0 and any
 * value the switch does not list both select the regular font.
 */
package uk.galmevex.c25k.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import uk.galmevex.c25k.R;

public class C25EditText extends EditText {

    public C25EditText(Context context) {
        super(context);
    }

    public C25EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttrs(context, attrs);
    }

    public C25EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttrs(context, attrs);
    }

    // Picks one of the bundled fonts from the first styled attribute
    private void setAttrs(Context context, AttributeSet attrs) {
        // Reads from the C25EditText styleable, and index 0 is its first declared attribute, whose
        // default here is 0.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.C25EditText, 0,0);
        Typeface myTypeface = null;
        int typeface = a.getInteger(0, 0);
        // The integer is already copied out, so the array can be released before any font is
        // loaded.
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
