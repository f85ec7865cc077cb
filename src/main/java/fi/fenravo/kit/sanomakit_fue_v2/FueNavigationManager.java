/*
 * Launches the screen activity for a given screen type and keeps the state that must survive
 * recreation: the last opened screen type, the supported orientation and the included screen
 * types. openScreen builds an intent for the activity class stored by FuePreferencesUtil.
 * saveState and restoreState carry the three fields through a Bundle.
 */
package fi.fenravo.kit.sanomakit_fue_v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import fi.fenravo.kit.sanomakit_fue_v2.model.ScreenOrientation;
import fi.fenravo.kit.sanomakit_fue_v2.utils.FuePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

class FueNavigationManager {

    private String mFirstScreenType;
    private ScreenOrientation supportedScreenOrientation = ScreenOrientation.BOTH;

    private List<String> includedScreenTypes;

    private Context context;

    FueNavigationManager(Context context) {
        this.context = context;
    }

    void initialize(ScreenOrientation supportedScreenOrientation, List<String> includedScreenTypes) {
        this.supportedScreenOrientation = supportedScreenOrientation;
        this.includedScreenTypes = includedScreenTypes;
    }

    void saveState(Bundle savingBundle) {
        savingBundle.putString("fueScreenType", mFirstScreenType);
        // Saves the included screens list as an ArrayList copy.
        savingBundle.putStringArrayList("fueIncludedScreens", includedScreenTypes == null ? null : new ArrayList<String>(includedScreenTypes));
        // Orientation is saved as its enum ordinal and mapped back through values() on restore.
        savingBundle.putInt("fueScreenOrientation", supportedScreenOrientation.ordinal());
    }

    void restoreState(Bundle restoredBundle) {
        if (restoredBundle == null) {
            return;
        }

        mFirstScreenType = restoredBundle.getString("fueScreenType");

        // A Bundle without the orientation key restores BOTH.
        int orientationOrdinal = restoredBundle.getInt("fueScreenOrientation", ScreenOrientation.BOTH.ordinal());
        ScreenOrientation[] orientationValues = ScreenOrientation.values();
        supportedScreenOrientation = orientationValues[orientationOrdinal];

        includedScreenTypes = restoredBundle.getStringArrayList("fueIncludedScreens");
    }

    void openScreen(String screenType) {
        if (TextUtils.isEmpty(screenType)) {
            return;
        }

        openScreen(context, screenType);
    }

    private void openScreen(Context context, String screenType) {
        if (TextUtils.isEmpty(screenType)) {
            return;
        }

        // Remember which screen FUE was opened with.
        this.mFirstScreenType = screenType;

        // The intent extra uses the same key as the saved screen type, so the launched activity
        // learns which screen to show.
        Intent i = new Intent(context, FuePreferencesUtil.getFueActivityClass(context));
        i.putExtra("fueScreenType", screenType);
        context.startActivity(i);

        // Transition animations can only be overridden on an Activity, so other contexts get the
        // default transition.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.fue_activity_finish_enter, R.anim.fue_activity_finish_exit);
        }
    }

}
