package fi.fenravo.huutonet.utils.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import fi.fenravo.huutonet.R;

/**
 * Helper class for font handling
 */
public class FontHelper {

    /**
     * Gets the font for a TextView and sets it
     *
     * @param v       The TextView to apply the font
     * @param context Current application context
     * @param attrs   Attribute set
     */
    public static void setCustomFont(TextView v, Context context, AttributeSet attrs) {
        // Declared outside the try so the finally block can recycle it even when setCustomFont
        // throws.
        TypedArray a = null;
        try {
            a = context
                    .obtainStyledAttributes(attrs, R.styleable.CustomFont);
            // Index 0 is the first attribute of R.styleable.CustomFont. It is null when the view
            // sets no font.
            String customFont = a.getString(0);

            setCustomFont(v, customFont, context);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    /**
     * Sets the font to TextView
     *
     * @param v         TextView for which to set the font
     * @param asset     Asset path to font
     * @param context   Current application context
     */
    public static void setCustomFont(TextView v, String asset, Context context) {
        // With no font requested, the TextView keeps its current typeface.
        if (asset == null) {
            return;
        }

        Typeface tf =  FontCache.get(asset, context);

        // A font that fails to load also leaves the existing typeface in place.
        if (tf != null) {
            v.setTypeface(tf);
        }
    }
}
