/*
 * Maps the five session values onto fixed keys in SecurePreferences. Reads and writes swallow
 * every exception, so a failed read gives null and a failed write is lost silently. Writing the
 * full session also removes the same five keys from the app's default shared preferences.
 */
package fi.fenravo.huutonet.network;

import android.content.Context;
import android.preference.PreferenceManager;

import fi.fenravo.huutonet.utils.SecurePreferences;

public class SharedPreferencesHelper {

    private static final String TOKEN = "token";
    private static final String TOKEN_EXPIRES = "token_expires";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String USER_URL = "userUrl";

    /**
     * Any exception is printed and turned into null, so callers cannot tell a failed read from a
     * missing value.
     */
    private static String getValue(Context context, String key) {

        try {

            return SecurePreferences.getInstance(context).getString(key);

        } catch (Exception e) {

            e.printStackTrace();

            return null;
        }
    }

    /**
     * On failure the value is not stored and the caller is not told; the stack trace is only
     * printed.
     */
    private static void setValue(Context context, String key, String value) {

        try {

            SecurePreferences.getInstance(context).put(key, value);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public static String getToken(Context context) {

        return getValue(context, TOKEN);
    }

    public static String getTokenExpires(Context context) {

        return getValue(context, TOKEN_EXPIRES);
    }

    public static String getUsername(Context context) {

        return getValue(context, USERNAME);
    }

    public static String getPassword(Context context) {

        return getValue(context, PASSWORD);
    }

    public static String getUserUrl(Context context) {

        return getValue(context, USER_URL);
    }

    public static void setUsername(String username, Context context) {

        setValue(context, USERNAME, username);
    }

    public static void setPassword(String password, Context context) {

        setValue(context, PASSWORD, password);
    }

    public static void setUserUrl(String userUrl, Context context) {

        setValue(context, USER_URL, userUrl);
    }

    public static void setToken(String token, Context context) {

        setValue(context, TOKEN, token);
    }

    public static void setTokenExpires(String tokenExpires, Context context) {

        setValue(context, TOKEN_EXPIRES, tokenExpires);
    }

    /**
     * Writes each value to SecurePreferences in turn, then deletes the same keys from the default
     * shared preferences, so the values exist only in the secure store. apply() commits that
     * deletion in the background, and any failure there is ignored.
     */
    public static void putSessionValues(String username, String password, String userUrl, String token, String tokenExpires, Context context){

        SharedPreferencesHelper.setUsername(username, context);
        SharedPreferencesHelper.setPassword(password, context);
        SharedPreferencesHelper.setUserUrl(userUrl, context);
        SharedPreferencesHelper.setToken(token, context);
        SharedPreferencesHelper.setTokenExpires(tokenExpires, context);

        // Handle default shared preferences too.
        try {

            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .remove(USERNAME)
                    .remove(PASSWORD)
                    .remove(USER_URL)
                    .remove(TOKEN)
                    .remove(TOKEN_EXPIRES)
                    .apply();

        } catch (Exception e){

            // do nothing.
        }

    }

    /**
     * Clears the session by writing null for all five values through putSessionValues.
     */
    public static void removeSession(Context context) {

        putSessionValues(null, null, null, null, null, context);
    }
}
