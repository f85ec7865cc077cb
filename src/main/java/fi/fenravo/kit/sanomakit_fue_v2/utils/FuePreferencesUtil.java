/*
 * Keeps FUE state in a private SharedPreferences file: the class name of the activity that shows
 * FUE screens, and the ids of visited screens as a JSON string list. Writes use apply, so they
 * reach disk asynchronously while later reads in the same process already see them.
 */
package fi.fenravo.kit.sanomakit_fue_v2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fi.fenravo.kit.sanomakit_base.SKLogger;
import fi.fenravo.kit.sanomakit_fue_v2.screen.BasicFueScreen;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FuePreferencesUtil {

    private static final String SHARED_PREFERENCES = "SKit_FUE_Preferences";
    private static final String PREF_ACTIVITY_CLASS = "SKit_FUE_Preference_Activity_Class";
    private static final String PREF_VISITED_SCREENS = "SKit_FUE_Preference_VISITED_SCREENS";


    /**
     * Main private constructor.
     */
    private FuePreferencesUtil() {

    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Nullable
    public static Class<?> getFueActivityClass(Context context) {
        SharedPreferences preferences = getPreferences(context);

        String activityClassName = preferences.getString(PREF_ACTIVITY_CLASS, null);

        // Each path returns a class: the loaded one, or BasicFueScreen when nothing is stored or
        // loading fails, and a failure is logged.
        if (activityClassName != null) {
            try {
                return Class.forName(activityClassName);
            } catch (ClassNotFoundException exception) {
                SKLogger.log(SKLogger.LogType.ERROR, exception.getLocalizedMessage(), exception);
                return BasicFueScreen.class;
            }
        }
        return BasicFueScreen.class;
    }

    public static void setFueActivityClass(Context context, @Nullable Class activityClass) {
        SharedPreferences preferences = getPreferences(context);
        // A null class is stored as an empty name rather than removed; the getter then passes that
        // empty string to Class.forName, cannot load it, and falls back to BasicFueScreen.
        String className = activityClass != null ? activityClass.getName() : "";
        preferences.edit().putString(PREF_ACTIVITY_CLASS, className).apply();
    }

    @NonNull
    public static List<String> getVisitedScreens(Context context) {
        SharedPreferences preferences = getPreferences(context);
        List<String> fueIdList = new ArrayList<>();

        String fueIdListString = preferences.getString(PREF_VISITED_SCREENS, null);

        // A missing or empty entry yields a new empty list, so callers can add to the result.
        if (!TextUtils.isEmpty(fueIdListString)) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the List<String> generic type available to
            // Gson at runtime.
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            fueIdList = gson.fromJson(fueIdListString, listType);
        }
        return fueIdList;

    }

    public static void addVisitedScreen(@NonNull Context context, @NonNull String fueId) {
        SharedPreferences preferences = getPreferences(context);

        // Read, add if absent, write back: duplicates are dropped and first-visit order is kept,
        // so with [a, b] stored, adding a leaves [a, b] and adding c gives [a, b, c].
        List<String> fueIdList = getVisitedScreens(context);

        if(!fueIdList.contains(fueId)) {
            fueIdList.add(fueId);
        }

        preferences.edit().putString(PREF_VISITED_SCREENS, new Gson().toJson(fueIdList)).apply();
    }

}
