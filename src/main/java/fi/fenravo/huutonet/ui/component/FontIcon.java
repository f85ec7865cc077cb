/*
 * TextView that draws an icon as a character in a custom icon font, with the character taken from
 * an XML attribute.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.utils.fonts.FontHelper;

public class FontIcon extends TextView {

    /**
     * Static and shared by every instance. The constructors that take attributes fill it from a
     * string resource when it is still empty, and subclasses can set it first.
     */
    protected static String TTF_FILENAME = "";

    /**
     * This constructor skips init, so no icon font or icon text is applied.
     */
    public FontIcon(Context context) {
        super(context, null);
    }

    public FontIcon(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public FontIcon(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet);
    }

    @Override
    public boolean isInTouchMode() {
        // Always reports touch mode, whatever the device's real state.
        return true;
    }

    private void init(Context context, AttributeSet attrs) {
        // By default, the icon font file name is read from resources
        if (TTF_FILENAME.isEmpty()) {
            TTF_FILENAME = context.getResources().getString(R.string.font_icon_filename);
        }

        FontHelper.setCustomFont(this, TTF_FILENAME, context);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = null;
        try {
            int[] finalAttrs = R.styleable.FontIcon;

            a = context.obtainStyledAttributes(attrs, finalAttrs);

            // Index 0 of the FontIcon styleable supplies the icon text.
            setText(a.getString(0));
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }
}
