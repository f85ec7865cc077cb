/*
 * CheckBox that records each drawable passed to setButtonDrawable so that getCompoundPaddingLeft
 * can add that drawable's width on API 16 and below, keeping the text clear of the box.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class BetterCheckBox extends CheckBox {

    private Drawable buttonDrawable;


    public BetterCheckBox(Context context) {
        super(context);
    }

    public BetterCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Adds the button drawable width to the left padding on versions before 4.2.
    @Override
    public int getCompoundPaddingLeft() {
        int basePadding = super.getCompoundPaddingLeft();
        // Example on API 16: base padding 10 and a drawable 32 wide give 42; with no recorded
        // drawable, or on newer versions, the base value is returned.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && buttonDrawable != null) {
            basePadding += buttonDrawable.getIntrinsicWidth();
        }
        return basePadding;
    }

    // Keeps the drawable for getCompoundPaddingLeft().
    @Override
    public void setButtonDrawable(Drawable d) {
        buttonDrawable=d;
        super.setButtonDrawable(d);
    }
}
