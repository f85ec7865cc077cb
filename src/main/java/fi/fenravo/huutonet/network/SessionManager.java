/*
 * Keeps one process-wide copy of the login credentials, user URL and API token with its expiry,
 * backed by SharedPreferencesHelper. Each getter loads its field from storage the first time it is
 * read while the field is null, then serves the cached value. Setters and startSession update
 * memory and storage together. A session counts as valid only while the token is non-empty and
 * DateUtils reads its expiry as a future time.
 */
package fi.fenravo.huutonet.network;

import android.content.Context;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.utils.DateUtils;

public class SessionManager {

    private static SessionManager instance;

    private String token;
    private String tokenExpires;
    private String username;
    private String password;
    private String userUrl;

    private SessionManager(){}

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized SessionManager getInstance(){

        if (instance == null){

            instance = new SessionManager();
        }

        return instance;
    }

    /**
     * Reads through the getters, so the first check after start-up may load the token and expiry
     * from storage.
     */
    public boolean isSessionValid(Context context){

        return isTokenValid(getToken(context), getTokenExpires(context));
    }

    /**
     * Check that credentials are available (user/pass)
     * @return - true if populated
     */
    public boolean areCredentialsAvailable(Context context){

        return !Strings.isNullOrEmpty(getUsername(context)) && !Strings.isNullOrEmpty(getPassword(context));
    }

    /**
     * Check that User URL is available
     * @return - true if populated
     */
    public boolean isUserUrlAvailable(Context context){

        return !Strings.isNullOrEmpty(getUserUrl(context));
    }

    /**
     * Checks that the token has a value and its expiry date is still in the future
     */
    public static boolean isTokenValid(String token, String tokenExpires){

        // Static, so stored values and values from a fresh login response can be checked the same
        // way. A null expiry is rejected before DateUtils sees it.
        return !Strings.isNullOrEmpty(token) && tokenExpires != null && DateUtils.isInFuture(tokenExpires);
    }

    /**
     * Null means not yet loaded. If storage also returns null the field stays null, so each later
     * call reads storage again; an empty string, by contrast, is cached.
     */
    public String getToken(Context context) {

        if (token == null) {

            token = SharedPreferencesHelper.getToken(context);
        }

        return token;
    }

    public String getTokenExpires(Context context) {

        if (tokenExpires == null) {

            tokenExpires = SharedPreferencesHelper.getTokenExpires(context);
        }

        return tokenExpires;
    }

    public String getUsername(Context context) {

        if (username == null) {

            username = SharedPreferencesHelper.getUsername(context);
        }

        return username;
    }

    public String getPassword(Context context) {

        if (password == null) {

            password = SharedPreferencesHelper.getPassword(context);
        }

        return password;
    }

    public String getUserUrl(Context context) {

        if (userUrl == null) {

            userUrl = SharedPreferencesHelper.getUserUrl(context);
        }

        return userUrl;
    }

    /**
     * All five fields are overwritten, nulls included; the memory copy is set before storage is
     * written.
     */
    public void startSession(String username, String password, String userUrl, String token, String tokenExpires, Context context){

        this.username = username;
        this.password = password;
        this.userUrl = userUrl;
        this.token = token;
        this.tokenExpires = tokenExpires;

        SharedPreferencesHelper.putSessionValues(username, password, userUrl, token, tokenExpires, context);
    }

    /**
     * Nulls every field and writes nulls to storage, so later getters re-read storage and find the
     * cleared values.
     */
    public void removeSession(Context context) {

        startSession(null, null, null, null, null, context);
    }

    /**
     * Each setter writes the memory copy and storage together, so a later getter returns the new
     * value without reading storage again.
     */
    public void setUsername(String username, Context context) {

        this.username = username;

        SharedPreferencesHelper.setUsername(username, context);
    }

    public void setPassword(String password, Context context) {

        this.password = password;

        SharedPreferencesHelper.setPassword(password, context);
    }

    public void setUserUrl(String userUrl, Context context) {

        this.userUrl = userUrl;

        SharedPreferencesHelper.setUserUrl(userUrl, context);
    }

    public void setToken(String token, Context context) {

        this.token = token;

        SharedPreferencesHelper.setToken(token, context);
    }

    public void setTokenExpires(String tokenExpires, Context context) {

        this.tokenExpires = tokenExpires;

        SharedPreferencesHelper.setTokenExpires(tokenExpires, context);
    }
}
