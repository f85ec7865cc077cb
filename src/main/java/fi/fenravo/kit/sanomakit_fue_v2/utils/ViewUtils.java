/*
 * Applies FUE style models to an AppCompatTextView: text and link color, size, typeface and
 * alignment, and padding given in dp. A null view or model makes each method return without
 * changes, and font fields left null, empty or zero keep the view's current value.
 */
package fi.fenravo.kit.sanomakit_fue_v2.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.TypedValue;

import fi.fenravo.kit.sanomakit_fue_v2.FUE;
import fi.fenravo.kit.sanomakit_fue_v2.model.FontStyle;
import fi.fenravo.kit.sanomakit_fue_v2.model.Padding;

public class ViewUtils {

    /**
     * Main private constructor.
     */
    private ViewUtils() {

    }

    public static void setFontStyle(AppCompatTextView textView, FontStyle fontStyle) {
        if (textView == null || fontStyle == null) {
            return;
        }

        if (fontStyle.getColor() != null) {
            textView.setTextColor(fontStyle.getColor().toInt());
        }
        if (fontStyle.getLinkColor() != null) {
            textView.setLinkTextColor(fontStyle.getLinkColor().toInt());
        }
        if (fontStyle.getSize() != 0) {
            textView.setTextSize(fontStyle.getSize());
        }
        if (!TextUtils.isEmpty(fontStyle.getName())) {
            // A typeface registered with FUE is preferred; otherwise the name is passed to
            // Typeface.create as a family name in bold style.
            Typeface typeface = FUE.getInstance(textView.getContext()).getTypeface(fontStyle.getName());
            if (typeface == null) {
                textView.setTypeface(Typeface.create(fontStyle.getName(), Typeface.BOLD));
            } else {
                textView.setTypeface(typeface);
            }
        }

        // When no alignment is given, the current gravity is set back unchanged.
        int gravity = textView.getGravity();
        if (fontStyle.getAlignment() != null) {
            gravity = fontStyle.getAlignment().getGravity();
        }
        textView.setGravity(gravity);
    }

    public static void setPadding(AppCompatTextView textView, Padding padding) {
        if (textView == null || padding == null) {
            return;
        }
        textView.setPadding(getRealPadding(textView.getContext(), padding.getLeft()),
                getRealPadding(textView.getContext(), padding.getTop()),
                getRealPadding(textView.getContext(), padding.getRight()),
                getRealPadding(textView.getContext(), padding.getBottom()));
    }

    /**
     * Converts dp to pixels by screen density, truncating: 8 dp at density 2.0 gives 16 px, and 5
     * dp at 1.5 gives 7.
     */
    private static int getRealPadding(Context context, int padding) {
        return padding == 0 ? 0 : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, context.getResources().getDisplayMetrics());
    }
}
