/*
 * Persists the Krux segment list in private SharedPreferences as a string set, through a singleton
 * created on first use and shared by all Krux instances. init must run before reads or writes.
 * Until then, getSegments returns an empty array and setSegments drops its input, both logging an
 * error.
 */
package fi.fenravo.kit.sanomakit_analytics_krux;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import fi.fenravo.kit.sanomakit_base.SKLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class KruxPreferenceHelper {

    private static KruxPreferenceHelper kruxPreferenceHelper;
    private static final String KEY_SEGMENTS = "Krux_Key_SEGMENTS";
    private static final String KRUX_PREFERENCES_NAME = "SKit_Krux_Preferences";

    private static final String ERROR_MESSAGE_ANALYTICS_NOT_INITIALIZED =
            "Analytics is not initialized. Could not read / write configuration value.";

    private SharedPreferences sharedPreferences;

    private KruxPreferenceHelper() {

    }

    public static KruxPreferenceHelper getInstance() {
        if (kruxPreferenceHelper == null) {
            kruxPreferenceHelper = new KruxPreferenceHelper();
        }
        return kruxPreferenceHelper;
    }

    /**
     * Repeated calls open the same named preferences file, so stored segments survive
     * re-initialization.
     */
    void init(Context context) {
        sharedPreferences = context.getSharedPreferences(KRUX_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public String[] getSegments() {
        if (sharedPreferences == null) {
            SKLogger.log(SKLogger.LogType.ERROR,
                    "Krux preference helper is not initialized before accessing data.");
            return new String[0];
        }

        // A missing key yields the null default, which is turned into an empty array below.
        Set<String> set = sharedPreferences.getStringSet(KEY_SEGMENTS, null);

        if (set == null) {
            return new String[0];
        }

        // Element order follows the set's iteration order, not the order in which segments were
        // stored.
        String[] segments = new String[set.size()];
        set.toArray(segments);

        return segments;
    }

    void setSegments(@NonNull String[] segments) {
        if (sharedPreferences == null) {
            SKLogger.log(SKLogger.LogType.ERROR,
                    "Krux preference helper is not initialized before storing data.");
            return;
        }
        // The HashSet removes duplicates and order, and apply writes asynchronously.
        sharedPreferences.edit().putStringSet(KEY_SEGMENTS, new HashSet<String>(Arrays.asList(segments))).apply();
    }

}
