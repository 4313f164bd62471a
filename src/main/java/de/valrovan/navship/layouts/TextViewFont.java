/*
 * Text view that picks its typeface once, when it is constructed. Both faces are loaded from the
 * app's assets into static fields shared by every instance. A text size under 12 pixels gets the
 * regular face, and anything larger gets the black one.
 */
package de.valrovan.navship.layouts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewFont extends AppCompatTextView {

    static Typeface robotoTypeface;
    static Typeface robotoBlackTypeface;

    public TextViewFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(context);
    }

    private void setTypeface(Context context) {

        // Each face is loaded only by the first view created; later views reuse the cached
        // typeface.
        if (robotoTypeface == null) {

            robotoTypeface = Typeface.createFromAsset(context.getAssets(), "roboto.ttf");
        }

        if (robotoBlackTypeface == null) {

            robotoBlackTypeface = Typeface.createFromAsset(context.getAssets(), "roboto_black.ttf");
        }

        // small text gets the regular font, larger text the black one
        if (this.getTextSize() < 12) {
            setTypeface(robotoTypeface);
        }
        else {
            setTypeface(robotoBlackTypeface);
        }
    }
}
