/*
 * Static view helpers with no shared state. One fills a GradientDrawable from a color array. The
 * other tests whether a view's on-screen bounds overlap a screen area whose top edge is offset by
 * the navigation bar height.
 */
package fi.fenravo.kit.sanomakit_base.util;

import android.annotation.TargetApi;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;

/**
 * Helper methods for android apps
 * <p/>
 */
public class ViewUtils {

    private ViewUtils() {
        // Not instantiable
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void applyJBGradientBackground(GradientDrawable gradientDrawable, int[] bgColors) {
        // Nothing to apply when no colors are given.
        if (bgColors == null || bgColors.length == 0) return;

        // Two or more colors become gradient stops. A single color is instead laid over the
        // drawable's existing content as a SRC_ATOP color filter.
        if (bgColors.length > 1) {
            gradientDrawable.setColors(bgColors);
        } else {
            gradientDrawable.setColorFilter(bgColors[0], PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Any partial overlap counts as on screen. For example, a view at x = -100 with width 100 ends
     * at 0 and is rejected, while width 101 leaves one pixel visible and passes. A view with zero
     * width or height, such as one not yet laid out, is never on screen.
     */
    public static boolean isOnScreen(View item, int navigationBarHeight, int screenWidth, int screenHeight) {
        int[] itemPosition = {-1, -1};
        item.getLocationOnScreen(itemPosition);
        int itemWidth = item.getWidth();
        int itemHeight = item.getHeight();
        if (itemWidth == 0 || itemHeight == 0) return false;
        if (itemPosition[0] + itemWidth <= 0) return false;
        // For example, a view at y = 50 with height 40 and a bar height of 100 ends at 90, which
        // is within the bar region, so it counts as hidden.
        if (itemPosition[1] + itemHeight <= navigationBarHeight) return false;
        if (itemPosition[0] >= screenWidth) return false;
        if (itemPosition[1] >= screenHeight) return false;
        return true;
    }
}
