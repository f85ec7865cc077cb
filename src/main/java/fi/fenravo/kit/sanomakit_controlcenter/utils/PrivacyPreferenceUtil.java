/*
 * Stores the user's location access mode and targeting choice in a private SharedPreferences file.
 * When nothing is saved, the defaults come from the analytics Engine's current opt-in state.
 * Saving targeting also passes the choice to the Engine as a device ID opt-in or opt-out, provided
 * an Engine instance exists.
 */
package fi.fenravo.kit.sanomakit_controlcenter.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import fi.fenravo.kit.sanomakit_analytics_base.Engine;
import fi.fenravo.kit.sanomakit_controlcenter.model.LocationAccessMode;

public class PrivacyPreferenceUtil {

    private static final String TAG = PrivacyPreferenceUtil.class.getName();

    private static final String PREF_LOCATION_ACCESS = "SKit_Preference_LocationAccess";

    private static final String PREF_TARGETING = "SKit_Preference_Targeting";

    private static final String SHARED_PREFERENCES = "SKit_Privacy_Preferences";

    private PrivacyPreferenceUtil() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The mode is stored as its enum ordinal, so reading it back relies on LocationAccessMode
     * keeping the same constant order.
     */
    public static void saveLocationAccess(Context context, LocationAccessMode mode) {
        getPreferences(context).edit()
                .putInt(PREF_LOCATION_ACCESS, mode.ordinal())
                .apply();
    }

    public static LocationAccessMode getPreviouslySetLocationAccessMode(Context context) {
        final boolean optOutRegion = (Engine.getInstance() != null &&
                Engine.getInstance().isOptedInLocation());

        // With no stored value, the default is ALWAYS only when an Engine exists and reports
        // location opt-in; otherwise it is NEVER.
        int defaultLocationAccessMode = (optOutRegion)
                ? LocationAccessMode.ALWAYS.ordinal()
                : LocationAccessMode.NEVER.ordinal();

        final int previouslySetModeOrdinal = getPreferences(context)
                .getInt(PREF_LOCATION_ACCESS, defaultLocationAccessMode);

        return LocationAccessMode.values()[previouslySetModeOrdinal];
    }

    public static void saveTargeting(Context context, boolean enabled) {
        // The preference is written before the Engine check, so the choice is kept locally even
        // when the Engine update is skipped.
        getPreferences(context).edit()
                .putBoolean(PREF_TARGETING, enabled)
                .apply();
        if (Engine.getInstance() == null) {
            Log.e(TAG, "Engine is not initialized. Targeting change cannot modify data access in Engine.");
            return;
        }
        Engine.optInOrOut(Engine.OptOption.OPT_DEVICE_ID, enabled);
    }

    public static boolean getPreviouslySetTargeting(Context context) {
        final boolean optOutRegion = (Engine.getInstance() != null &&
                Engine.getInstance().isOptedInDeviceId());
        // When nothing is saved, the result is the Engine's device ID opt-in state, or false when
        // there is no Engine.
        return getPreferences(context).getBoolean(PREF_TARGETING, optOutRegion);
    }
}
