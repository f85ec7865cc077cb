/*
 * Reports whether the app holds location permission, counting either the coarse or the fine grant
 * as enough.
 */
package fi.fenravo.kit.sanomakit_fue_v2.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    private AppUtils() {

    }

    public static boolean isLocationAccessGranted(final Context context) {

        final String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permissionGranted = new ArrayList<>();

        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                permissionGranted.add(permission);
            }
        }

        // Only an empty list gives false, so both permissions must be denied; coarse access alone
        // still returns true.
        return !permissionGranted.isEmpty();
    }
}
