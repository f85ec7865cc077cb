/*
 * Base activity for the privacy screens. On create, it closes itself when PrivacyControlCenter has
 * no listener. Otherwise it locks the orientation to the configured ScreenOrientation.
 */
package fi.fenravo.kit.sanomakit_controlcenter.screen;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import fi.fenravo.kit.sanomakit_controlcenter.PrivacyControlCenter;
import fi.fenravo.kit.sanomakit_controlcenter.model.ScreenOrientation;

public class BasePrivacyScreen extends AppCompatActivity{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(PrivacyControlCenter.getPrivacyListener() == null) {
            finish();
            return;
        }

        ensureOrientation();
    }

    private void ensureOrientation() {
        ScreenOrientation screenOrientation = PrivacyControlCenter.getSupportedScreenOrientation();
        // BOTH leaves the activity's declared or default orientation untouched.
        if(screenOrientation == ScreenOrientation.BOTH) {
            return;
        }
        // On API 18 and above, portrait maps to plain portrait and landscape maps to user
        // landscape. Older versions get the sensor variant of each.
        boolean highestApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        int orientation;
        if (screenOrientation == ScreenOrientation.PORTRAIT) {
            orientation = highestApi ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else {
            orientation = highestApi ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        setRequestedOrientation(orientation);
    }
}
