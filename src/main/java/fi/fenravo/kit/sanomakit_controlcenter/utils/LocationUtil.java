/*
 * Reports whether the app holds fine location permission, using the runtime check on Marshmallow
 * and later.
 */
package fi.fenravo.kit.sanomakit_controlcenter.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class LocationUtil {

    private LocationUtil() {
    }

    public static boolean isPermissionGranted(Context context) {
        // always granted for older build versions without runtime permissions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Only the fine permission is checked, so a grant of coarse location alone yields false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
