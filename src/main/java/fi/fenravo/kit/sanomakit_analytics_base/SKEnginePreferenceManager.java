package fi.fenravo.kit.sanomakit_analytics_base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class used for storing the SKAnalytics engine preferences
 */
class SKEnginePreferenceManager {
    private static final String ANALYTICS_PREFERENCES_NAME = "SKit_SKAnalytics_Preferences";

    /**
     * Key used for getting the login id from shared prefs
     */
    private static final String KEY_LOGIN_ID = "SKAnalytics_Key_LoginId";

    /**
     * Key used for getting the login type from shared prefs
     */
    private static final String KEY_LOGIN_TYPE = "SKAnalytics_Key_LoginType";

    /**
     * Key used for getting the fenravo ad id from shared prefs
     */
    private static final String KEY_FENRAVO_AD_ID = "SKAnalytics_Key_FenravoAdId";

    private SharedPreferences sharedPreferences;

    /**
     * Lazily created on first getInstance(). It holds no preferences until init() is called.
     */
    private static SKEnginePreferenceManager instance;

    /**
     *
     * @return singleton instance of SKEnginePreferenceManager
     */
    public static SKEnginePreferenceManager getInstance() {
        if (instance == null) {
            instance = new SKEnginePreferenceManager();
        }

        return instance;
    }

    /**
     * Must run before any getter or setter persists anything. Until then getters return defaults
     * and setters drop their value.
     */
    void init(Context context) {
        sharedPreferences = context.getSharedPreferences(ANALYTICS_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     *
     * @return saved login id
     */
    String getLoginId() {
        if (sharedPreferences == null) {
            return "";
        }

        return sharedPreferences.getString(KEY_LOGIN_ID, "");
    }

    /**
     *
     * @param loginId ID of the user.
     */
    void setLoginId(String loginId) {
        if (sharedPreferences == null) {
            return;
        }

        // apply() writes asynchronously, so a read right after this sees the new value in memory
        // even before it reaches disk.
        sharedPreferences.edit().putString(KEY_LOGIN_ID, loginId).apply();
    }

    /**
     *
     * @return saved login type
     */
    Engine.LoginType getLoginType() {
        if (sharedPreferences == null) {
            return Engine.LoginType.LOGIN_TYPE_NONE;
        }
        // The login type is stored by ordinal. Reordering or removing LoginType constants changes
        // what stored ints mean. A stored int outside values() throws
        // ArrayIndexOutOfBoundsException.
        int typeInt = sharedPreferences.getInt(KEY_LOGIN_TYPE, Engine.LoginType.LOGIN_TYPE_NONE.ordinal());
        return Engine.LoginType.values()[typeInt];
    }

    /**
     *
     * @param type login type of the user, null is stored as LOGIN_TYPE_NONE
     */
    void setLoginType(Engine.LoginType type) {

        if (sharedPreferences == null) {
            return;
        }

        Engine.LoginType loginType = (type == null) ? Engine.LoginType.LOGIN_TYPE_NONE : type;

        sharedPreferences.edit().putInt(KEY_LOGIN_TYPE, loginType.ordinal()).apply();
    }

    /**
     *
     * @return saved fenravo ad id
     */
    String getFenravoAdId() {
        if (sharedPreferences == null) {
            return "";
        }
        return sharedPreferences.getString(KEY_FENRAVO_AD_ID, "");
    }

    /**
     *
     * @param fenravoAdId advertising id to store
     */
    void setFenravoAdId(String fenravoAdId) {
        if (sharedPreferences == null) {
            return;
        }

        sharedPreferences.edit().putString(KEY_FENRAVO_AD_ID, fenravoAdId).apply();
    }
}
