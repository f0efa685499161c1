/*
 * A TextView that takes its typeface from the asset font named by the customFont attribute, from
 * the same CustomTextView styleable the button and edit-text variants read; without that attribute
 * it keeps the platform font.
 */
package net.evvotec.twofactor.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import net.intermedia.verikey.R;

@SuppressLint("AppCompatCustomView")
public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFont(attrs);
    }

    private void loadFont(AttributeSet attrs) {
        // With a null attribute set nothing is read or recycled, and the default typeface stays.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            // The customFont attribute names a file under assets/fonts, so "a.ttf" loads
            // "fonts/a.ttf".
            String customFont = a.getString(R.styleable.CustomTextView_customFont);
            if (customFont != null) {
                Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + customFont);
                setTypeface(tf);
            }
            a.recycle();
        }
    }
}
