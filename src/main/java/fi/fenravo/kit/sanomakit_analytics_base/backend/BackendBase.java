package fi.fenravo.kit.sanomakit_analytics_base.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import fi.fenravo.kit.sanomakit_analytics_base.Engine;
import fi.fenravo.kit.sanomakit_analytics_base.events.ArticleView;
import fi.fenravo.kit.sanomakit_analytics_base.events.ContentView;
import fi.fenravo.kit.sanomakit_analytics_base.events.CustomContentView;
import fi.fenravo.kit.sanomakit_analytics_base.events.Event;
import fi.fenravo.kit.sanomakit_base.SKLogger;
import fi.fenravo.kit.sanomakit_base.service.HttpClient;
import fi.fenravo.kit.sanomakit_base.util.PropertiesUtils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Provide basic backend functionality.
 */
public abstract class BackendBase implements Backend {

    /**
     * Shared logtag.
     */
    private final static String LOG_TAG = "KIT.BackendBase";

    /**
     * Shared properties name.
     */
    protected static final String ANALYTICS_PREFERENCES = "SKit_Analyitcs";
    protected static final String PREF_CAMPAIGN_DATA = "campaignData";

    /**
     * OkHttpClient instance. Returned by getsClient()
     */
    private static OkHttpClient sClient;

    /**
     * Shared cookie manager
     */
    private static CookieManager cookieManager;

    /**
     * Filename of the properties file.
     */
    protected String propertiesFileName;

    /**
     * Opened properties file.
     */
    private Properties props = null;

    /**
     * Id of the current logged in user
     */
    protected String mLoginId;

    /**
     * Login type of the current user
     */
    protected Engine.LoginType mLoginType;

    /**
     * Indicates if DeviceId can be send to the backend.
     */
    protected boolean mDeviceIdAllowed;

    /**
     * MD5 hash of the Shogun id.
     */
    protected String mShogunIdMD5;

    /**
     * AdvertiserId
     */
    protected String fenravoAdId;

    /**
     * Strict mode flag.
     */
    private boolean mStrictMode;

    /**
     *
     * @param propertiesFileName Filename for the properties
     */
    public BackendBase(String propertiesFileName) {
        this.propertiesFileName = propertiesFileName;
    }

    public void updateLoginInfo(String loginId, Engine.LoginType loginType) {

        mLoginId = loginId;
        mLoginType = loginType;

    }

    /**
     * @param allowed whether the device id can be sent to the backend
     */
    public void setDeviceIdAllowed(boolean allowed) {
        mDeviceIdAllowed = allowed;
    }

    /**
     * @param value MD5 hash of the Shogun id
     */
    public void setShogunIdMD5(String value) {
        mShogunIdMD5 = value;
    }

    /**
     *
     * @param FenravoAdId advertising id
     */
    public void setFenravoAdId(String FenravoAdId) {
        fenravoAdId = FenravoAdId;
    }

    protected boolean isStrictMode() {
        return mStrictMode;
    }

    protected void setStrictMode(boolean mStrictMode) {
        this.mStrictMode = mStrictMode;
    }

    @Override
    public void shutdown() {

    }

    /**
     * Does nothing by default.
     */
    @Override
    public void toggleDebugMode() {
    }

    @Override
    public void dispatch() {
        // Default implementation does nothing
    }

    /**
     * Helper method to initialize a backend.
     *
     * @param context  Context to use for initializing
     * @param classname Classname of the class to initialize.
     * @param propertiesFile optional name of the properties file (in the Assets folder)
     * @return created Backend instance, or null if initialization was unsuccessful
     * @throws BackEndInitializationException
     */
    @Nullable
    public static Backend initialize(@NonNull Context context, @NonNull String classname,
                                     @Nullable String propertiesFile) throws BackEndInitializationException {
        // Reflection needs a public no-argument constructor on the named class. A class that is
        // not a BackendBase fails with ClassCastException and yields null.
        try {

            Class<?> clsInstance = Class.forName(classname);
            BackendBase backendInstance = (BackendBase) clsInstance.newInstance();

            // A non-empty propertiesFile replaces whatever file name the subclass set in its
            // constructor.
            if (!TextUtils.isEmpty(propertiesFile)) {
                // backend instance has properties file explicitly set
                backendInstance.propertiesFileName = propertiesFile;
            }
            // The result is null, not an exception, when the properties file cannot be read.
            if (backendInstance.hasPropertiesFile(context)) {
                return backendInstance.initializeFromConfigFile(context);
            } else {
                Log.i(LOG_TAG, backendInstance.getBackendType() + " does not have property file in the project, initialization skipped.");
            }
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | ClassCastException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to initialize backend.", e);
        }
        return null;
    }

    /**
     * Get or create a client.
     *
     * @return okhttp {@link OkHttpClient}
     */
    private static OkHttpClient getsClient() {
        // One client for all backends, built lazily around the shared cookie manager, so cookies
        // set by one backend are sent by the others.
        if (sClient == null) {
            sClient = HttpClient.getHttpClient(getCookieManager());
        }
        return sClient;
    }

    /**
     * Get the singleton cookiemanager instance.
     *
     * @return CookieManager
     */
    private static CookieManager getCookieManager() {
        if (cookieManager == null) {
            cookieManager = new CookieManager();
            // Static and shared across backends. ACCEPT_ALL stores cookies from any host.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        }
        return cookieManager;
    }

    public final String getPropertiesFileName() {
        return propertiesFileName;
    }

    /**
     * Check whether the backend has its properties file.
     *
     * @return true if the backendproperty file is present, false if not
     */
    @Override
    public final boolean hasPropertiesFile(Context context) {
        try {
            Properties properties = getProperties(context, getPropertiesFileName());
            if (properties != null) {
                return true;
            }
        } catch (IOException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to open " + getPropertiesFileName() + " property file", e);
        }
        return false;
    }

    /**
     * Get the properties of this backend.
     *
     * @param context Context to use.
     * @return opened Properties file.
     */
    @Nullable
    public final Properties getProperties(Context context) throws BackEndInitializationException {
        try {
            return getProperties(context, getPropertiesFileName());
        } catch (IOException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to open property file.", e);
            return null;
        }
    }

    /**
     * Get properties from the Assets Directory with given filename.
     *
     * @param filename The properties resource file or asset
     * @return opened Properties file.
     */
    @Nullable
    private Properties getProperties(Context context, String filename) throws IOException {
        // The first successful read is cached per instance and reused whatever filename is passed
        // later. A null result is not cached, so the file is read again on the next call.
        if (props == null) {
            props = PropertiesUtils.readProperties(filename, context);
        }
        return props;
    }

    /**
     * Open given property.
     *
     * @param property property to open
     * @return value of property
     * @throws BackEndInitializationException, IOException
     */
    public final String getProperty(Context context, String property) throws BackEndInitializationException, IOException {
        // Never returns null. It throws when the file cannot be read or the key is absent.
        Properties props = getProperties(context);
        if (props == null) {
            throw new BackEndInitializationException("Could not read Assets/" + getPropertiesFileName());
        }
        String value = props.getProperty(property);

        if (value == null) {
            throw new BackEndInitializationException(String.format("Property '%s' not set in assets/%s", property, getPropertiesFileName()));
        }
        return value;
    }

    /**
     * construct url string from the event instance.
     *
     * @param event
     * @return constructed url, or an empty string for unsupported events
     */
    protected String constructUrl(Event event, String domainName) {
        // The first matching branch wins. Events that are none of these types give "".
        if (event instanceof ArticleView) {
            ArticleView events = (ArticleView) event;
            String ref = events.getActionRef()!=null ? "?ref=" + events.getActionRef().getValue() : "";
            return new StringBuilder().append(constructSectionUrl(events.getSectionHierarchy(), domainName))
                    .append("/artikkeli/").append(events.getId()).append(ref).toString();
        } else if (event instanceof CustomContentView) {
            CustomContentView events = (CustomContentView) event;
            return events.constructUrl(domainName);
        } else if (event instanceof ContentView) {
            ContentView events = (ContentView) event;
            String ref = events.getActionRef()!=null ? "?ref=" + events.getActionRef().getValue() : "";
            return constructSectionUrl(events.getSectionHierarchy(), domainName).concat(ref);
        }
        return "";
    }

    private String constructSectionUrl(String[] section, String domainName) {
        String url = "http://" + domainName;
        url = url.concat(section != null && section.length != 0 ? "/".concat(TextUtils.join("/", section)) : "/");
        return url;
    }

    protected String constructTitle(Event event, String siteName) {
        if (event instanceof ContentView) {
            ContentView events = (ContentView) event;
            // Checked inside the ContentView branch, so a CustomContentView must also be a
            // ContentView to reach here.
            if (event instanceof CustomContentView) {
                CustomContentView contentViewEvents = (CustomContentView) event;
                return contentViewEvents.constructTitle(siteName);
            }

            // A custom title replaces the whole section hierarchy as a single element.
            String[] hierarchy = events.getCustomTitle() != null ? new String[]{events.getCustomTitle()} : events.getSectionHierarchy();
            String t = constructSectionTitle(hierarchy, siteName);
            if (event instanceof ArticleView) {
                return events.getTitle() + " - " +  t;
            }
            return t;
        }
        return "";
    }

    private String constructSectionTitle(String[] section, String siteName) {
        String title = siteName;
        // The hierarchy is reversed, most specific first. Example: {"News","Sport"} with site "S"
        // gives "Sport - News - S". An ArticleView then prefixes its title: "T - Sport - News -
        // S".
        if (section != null && section.length > 0) {
            ArrayList<String> reversed = new ArrayList<>(Arrays.asList(section));
            Collections.reverse(reversed);
            return TextUtils.join(" - ", reversed) + " - " + title;
        }
        return title;
    }

    /**
     * Returns the HTTP status code, or -1 when the response is null or any exception is thrown.
     * synchronized serializes calls on the same backend instance.
     */
    protected synchronized int execute(Request.Builder builder, JSONObject jsonObject) {
        try {
            SKLogger.log(SKLogger.LogType.DEBUG, "content: " + jsonObject.toString());
            builder.addHeader("Content-Type", "application/json; Charset=UTF-8");
            builder.post(RequestBody.create(MediaType.parse("application/json; Charset=UTF-8"), jsonObject.toString()));
            Request request = builder.build();
            SKLogger.log(SKLogger.LogType.DEBUG, "Executing url: " + request.url());
            Response response = getsClient().newCall(request).execute();
            if (response == null) {
                return -1;
            } else if(Engine.DEBUG){
                SKLogger.log(SKLogger.LogType.DEBUG, "response status: " + response);
                if (response.body() != null) {
                    // Reading the body as a string consumes it. This only happens when
                    // Engine.DEBUG is set.
                    SKLogger.log(SKLogger.LogType.DEBUG, "response: " + response.body().string());
                }
            }
            int code = response.code();
            if (response.body() != null) {
                response.body().close();
            }
            return code;
        } catch (Exception e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Cannot execute analytics", e);
            return -1;
        }
    }

	protected synchronized void execute(Request.Builder builder, Context context) {
        try {
            // Cookie names and values are kept in the app's default shared preferences, not in
            // ANALYTICS_PREFERENCES.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Restore persisted tracking cookies that are missing from the cookie store
            List<String> allCookiesNames = new ArrayList<>();
            for (HttpCookie cookie : getCookieManager().getCookieStore().getCookies()) {
                allCookiesNames.add(cookie.getName());
            }
            // A persisted value is restored only when the store lacks that cookie, so a fresh
            // cookie from the server is never overwritten.
            boolean shouldSetv1st = !allCookiesNames.contains("v1st");
            boolean shouldSetsrp = !allCookiesNames.contains("srp");
            boolean shouldSeti00 = !allCookiesNames.contains("i00");

            if (shouldSetv1st && preferences.contains("v1st")) {
                addCookie(new URI(".publisher.example"), "v1st", preferences.getString("v1st", null));
            }
            if (shouldSetsrp && preferences.contains("srp")) {
                addCookie(new URI(".spring-tns.net"), "srp", preferences.getString("srp", null));
            }
            if (shouldSeti00 && preferences.contains("i00")) {
                addCookie(new URI(".spring-tns.net"), "i00", preferences.getString("i00", null));
            }

            // Cookies must be in the store before the call below so the client can send them with
            // this request.
            Request request = builder.build();
            if (request.headers() != null) {
                for (String headerName : request.headers().names()) {
                    SKLogger.log(SKLogger.LogType.DEBUG, "Setting header: " + headerName + "=" + request.headers().get(headerName));
                }
            }
            SKLogger.log(SKLogger.LogType.DEBUG, "Executing url: " + request);
            Response response = getsClient().newCall(request).execute();
                if(Engine.DEBUG){
                    Log.d(LOG_TAG, "Got response " + response);
                }
            if (response.body() != null) {
                response.body().close();
            }

            // Persist the tracking cookies received
            List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
            // Every stored cookie named v1st, srp or i00 is written back. If several share a name,
            // the last one iterated wins.
            if (cookies != null && !cookies.isEmpty()) {
                for (HttpCookie cookie : cookies) {
                    saveCookieIfAvailable(preferences, "v1st", cookie);
                    saveCookieIfAvailable(preferences, "srp", cookie);
                    saveCookieIfAvailable(preferences, "i00", cookie);
                }
            }
        } catch (Exception e) {
            // Failures are only logged. Nothing is returned or rethrown to the caller.
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to execute request", e);
        }
    }

    /**
     * Add a cookie
     *
     * @param uri
     * @param key
     * @param value
     */
    private void addCookie(URI uri, String key, String value) {
        // Null or empty values are skipped, so a cleared preference does not create an empty
        // cookie.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        HttpCookie cookie = new HttpCookie(key, value);
        cookie.setDomain(uri.toString());
        cookie.setPath("/");
        getCookieManager().getCookieStore().add(uri, cookie);
    }

    /**
     * Handle a cookie, if key matches the given one.
     *
     * @param preferences
     * @param key
     * @param httpCookie
     */
    private void saveCookieIfAvailable(SharedPreferences preferences, String key, HttpCookie httpCookie) {
        if (!httpCookie.getName().equals(key)) {
            return;
        }
        // Runs asynchronously through apply(). Only a cookie whose name equals key is stored.
        preferences.edit().putString(key, httpCookie.getValue()).apply();
    }

    protected boolean shouldSendEventToBackend(Event event) {
        return event != null && event.canSendForBackendType(getBackendType());
    }

    protected void log(String tag, String message) {
        SKLogger.log(SKLogger.LogType.DEBUG, message);
    }

    public abstract BackendType getBackendType();

}
