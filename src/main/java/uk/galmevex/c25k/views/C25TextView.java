/*
 * A TextView that, when built from XML, reads an integer styled attribute and picks one of five
 * bundled fonts: the four variants shared with the button and edit text, plus a fifth Arial file
 * at index 4. Any other value falls back to the regular font. The lookup and font loading run
 * inside a try block, so a failure there leaves the view on its default typeface instead of
 * breaking inflation.
 */
package uk.galmevex.c25k.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import uk.galmevex.c25k.R;

/**
 * Custom TextView that sets its typeface from one of the bundled fonts,
 * chosen by a styled attribute.
 */
public class C25TextView extends TextView {

    public C25TextView(Context context) {
        super(context);
    }

    public C25TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttrs(context,attrs);
    }

    public C25TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttrs(context,attrs);
    }

    private void setAttrs(Context context, AttributeSet attrs) {

        // Zero for both defaults means the value comes only from the XML attributes and the theme.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.C25TextView, 0,0);
        Typeface myTypeface = null;

        try {

            int typeface = a.getInteger(0, 0);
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
                case 4:
                    myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/arial.ttf");
                    break;
                default:
                    myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/c4l_regular.otf");
                    break;
            }
            // If no font was obtained, return early and keep the typeface the superclass set.
            if (myTypeface == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
            // This line runs only when the try block finished with a loaded font.
            setTypeface(myTypeface);
    }
}
