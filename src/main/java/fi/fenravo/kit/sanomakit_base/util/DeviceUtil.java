package fi.fenravo.kit.sanomakit_base.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Device information helpers.
 */
public class DeviceUtil {

    private DeviceUtil() {
        // Not instantiable
    }

    /**
     * @return the size of the display in pixels for the current orientation, x = width and
     * y = height
     */
    public static Point getScreenSizePixels(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }
}
