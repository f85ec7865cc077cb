/*
 * Runs the analytics engine as one background HandlerThread that a static init call creates once
 * per process. Callers queue events with send, and the looper thread runs a single long-lived
 * EngineRunnable. That runnable drains the shared static queue and hands each event to every
 * backend in the backend map, first copying the current login, ad id, device-id permission and
 * shogun hash onto each backend. Opt-in flags for sending, location and device id start from
 * assets/FenravoKit.properties, are overridden by stored default SharedPreferences, and stay in
 * step with those preferences in both directions. Identity and opt-out changes are pushed to
 * RATAS, whose "adkv" answer is stored and forwarded to listeners, and an optional timer calls
 * dispatch on every backend at a fixed interval.
 */
package fi.fenravo.kit.sanomakit_analytics_base;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import fi.fenravo.kit.sanomakit_analytics_base.backend.Backend;
import fi.fenravo.kit.sanomakit_analytics_base.backend.Backend.BackEndInitializationException;
import fi.fenravo.kit.sanomakit_analytics_base.backend.BackendBase;
import fi.fenravo.kit.sanomakit_analytics_base.backend.BackendType;
import fi.fenravo.kit.sanomakit_analytics_base.events.Event;
import fi.fenravo.kit.sanomakit_analytics_base.events.SettingChangedEvent;
import fi.fenravo.kit.sanomakit_base.SKLogger;
import fi.fenravo.kit.sanomakit_base.ratas.RatasConnector;
import fi.fenravo.kit.sanomakit_base.util.AppUtils;
import fi.fenravo.kit.sanomakit_base.util.LocationCollector;
import fi.fenravo.kit.sanomakit_base.util.LocationCollector.LocationCollectorInitializationException;
import fi.fenravo.kit.sanomakit_base.util.PropertiesUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Most state lives on the static instance coreEngine. Call init before the static setters,
 * listeners and opt methods, because they dereference coreEngine directly.
 */
@SuppressWarnings({"SameParameterValue", "ConstantConditions", "WeakerAccess"}) public class Engine extends HandlerThread {

    // When false, updateRatas returns at once, so no identity, location or opt-out data reaches
    // RATAS and currentAdKV is not updated.
    public static boolean USE_RATAS = true;

    // Global debug flag. enableDebugMode sets it and also calls toggleDebugMode on each registered
    // backend.
    public static boolean DEBUG = false;

    private static final String LOG_TAG = "SKIT.Analytics.Engine";

    // These constants are always the property names in the file. tryParseSetting may replace the
    // preference key used at runtime with a custom name taken from that file.
    private static final String LOCATION_SETTING_KEY = "setting.location.enabled";
    private static final String SENDING_SETTING_KEY = "setting.sending.enabled";
    //android_id
    private static final String DEVICE_ID_SETTING_KEY = "setting.deviceId.enabled";

    // A JVM system property named ratas.url takes precedence over this file property in
    // initEngine.
    private static final String RATAS_URL_SETTING_KEY = "setting.ratas.url";

    // Null until init succeeds. It is reset to null when initEngine fails, and again when the
    // runnable shuts the engine down.
    private static Engine coreEngine;

    // Only the "adkv" key is used. Its value is stored as currentAdKV and passed to each
    // registered EngineListener.
    private static RatasConnector.RatasListener ratasListener = new RatasConnector.RatasListener() {
        @Override public void onRatasValueChanged(String key, String value) {
            if ("adkv".equals(key)) {
                coreEngine.currentAdKV = value;
                for (final EngineListener listener : coreEngine.listeners) {
                    listener.onAdKVChanged(value);
                }
            }
        }
    };

    // Each location update from the collector triggers a RATAS update, so a fresh location reaches
    // RATAS even though the location opt-in path does not call updateRatas itself.
    private static LocationCollector.LocationCollectorListener locationCollectorListener = new LocationCollector.LocationCollectorListener() {
        @Override public void onLocationUpdated(Location location) {
            updateRatas();
        }
    };

    // The single loop posted to the handler thread. Its monitor is also what send notifies to wake
    // the loop and what blocking senders wait on.
    private final EngineRunnable engineRunnable;
    // The runnable's loop runs while this is true. It is volatile so a change made from another
    // thread is seen by the looping thread.
    private volatile boolean active;
    private static final String FENRAVO_KIT_PROPERTY_NAME = "FenravoKit.properties";

    // Static queue shared by all senders and the engine thread. Every access synchronizes on the
    // list itself.
    private static final LinkedList<Event> eventQueue = new LinkedList<>();

    // Bound to this thread's looper in initEngine and used only to post the engine runnable.
    private Handler handler;

    private Context context;
    // A ConcurrentHashMap, so handleEvent can iterate it on the engine thread while
    // registerBackendInEngine adds entries from another thread.
    private Map<BackendType, Backend> backendMap;

    /**
     * True if user has given permission to send event data to backend. By default this is set on true and changed in init() if needed.
     */
    private volatile boolean optedInSending = true;
    /**
     * True if user has given permission to send location data to backend.
     */
    private volatile boolean optedInLocation = true;

    /**
     * True if user has given permission to send deviceid (i.e. android_id) to backend.
     */
    private volatile boolean optedInDeviceId = true;
    // Login state is restored from SKEnginePreferenceManager in init, rewritten by setLogin, and
    // copied onto backends before each queued event.
    private String loginId;
    private LoginType loginType;
    // Empty after the constructor, then replaced by the stored ad id in init. setFenravoAdId
    // persists later values.
    private String fenravoAdId;
    // Set by setShogunIdMD5 and passed to both the backends and RATAS. It is null until then.
    private String shogunIdMD5;

    private String ratasUrl;
    private RatasConnector ratasConnector;
    // Last "adkv" value received from RATAS, and null until the first callback.
    private String currentAdKV;
    // Holds ANDROID_ID only while device id is opted in and is null otherwise. updateRatas sends
    // it to RATAS.
    private String deviceId;
    private List<EngineListener> listeners;

    // These are the preference keys actually read and written at runtime. They start as the
    // defaults and may be renamed by tryParseSetting during initEngine, so opt state is stored
    // under whichever key the property file named.
    private static String sendingSettingKey = SENDING_SETTING_KEY;
    private static String locationSettingKey = LOCATION_SETTING_KEY;
    private static String deviceIdSettingKey = DEVICE_ID_SETTING_KEY;
    // Zero means no periodic dispatch timer is started.
    private static int dispatchIntervalInSeconds = 0;
    // The current periodic timer. It is cancelled and replaced whenever a non-zero interval is
    // set.
    private static Timer dispatchTimer;

    // Keeps the engine flags in step with preference edits made elsewhere in the app. A missing
    // key reads as true.
    private static SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Ignores every key except the three current opt keys, which may have been renamed
            // from the defaults.
            if (!getAllowedKeys().contains(key)) {
                return;
            }

            boolean enabled = sharedPreferences.getBoolean(key, true);

            // Comparing with the current flag prevents a loop. optInOrOut updates the flag before
            // writing the preference, so the change callback its own write produces finds the
            // values equal and does nothing.
            if (key.equals(sendingSettingKey) && enabled != coreEngine.optedInSending) {
                optInOrOut(OptOption.OPT_DATA, enabled);
            }

            if (key.equals(locationSettingKey) && enabled != coreEngine.optedInLocation) {
                optInOrOut(OptOption.OPT_LOCATION, enabled);
            }

            if (key.equals(deviceIdSettingKey) && enabled != coreEngine.optedInDeviceId) {
                optInOrOut(OptOption.OPT_DEVICE_ID, enabled);
            }
        }

        private List<String> getAllowedKeys() {
            return Arrays.asList(sendingSettingKey, locationSettingKey, deviceIdSettingKey);
        }
    };

    // Each option's value is the text carried by its SettingChangedEvent. OPT_ALL has no
    // preference key and only fans out to the other three options.
    public enum OptOption {
        OPT_DATA("all"),
        OPT_LOCATION("location"),
        OPT_DEVICE_ID("deviceid"),
        OPT_ALL("");

        String value;

        OptOption(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public boolean isOptedInSending() {
        return optedInSending;
    }

    public boolean isOptedInLocation() {
        return optedInLocation;
    }

    public boolean isOptedInDeviceId() {
        return optedInDeviceId;
    }

    // Runs the engine thread at the lowest priority. Login starts as none with an empty id until
    // init loads the stored values.
    private Engine() {
        super(LOG_TAG, Process.THREAD_PRIORITY_LOWEST);
        this.active = true;
        this.listeners = new ArrayList<>();
        this.fenravoAdId = "";
        engineRunnable = new EngineRunnable();
        loginId = "";
        loginType = LoginType.LOGIN_TYPE_NONE;
    }

    // Returns null before init and after the engine has shut down.
    public static Engine getInstance() {
        return coreEngine;
    }

    /**
     * <p>Initializes the core engine.</p> <p>This should be called from yours applications onCreate() method.</p>
     *
     * <p>The types of the given backends are initialized from their default configuration in
     * assets/FenravoKit.properties.</p>
     *
     * @param context application context
     * @param backends backends whose {@link BackendType}s are initialized
     */
    public static void init(Context context, Backend... backends) throws BackEndInitializationException {
        // Only the types of the given instances are used. The instances themselves are not
        // registered; initBackendMap builds new backends of those types from the default
        // configuration.
        init(context, getBackendTypeFromInstances(backends));
    }

    public static void init(Context context) throws Backend.BackEndInitializationException {
        // Tries every BackendType. initBackendMap stores nothing for ALL or for types without a
        // class name.
        init(context, BackendType.values());
    }

    // Only the first successful call has any effect; later calls are ignored even if they pass
    // other backend types. The preference manager must be initialized before the stored login and
    // ad id are read. The backend map must exist before initEngine, which iterates it.
    public static void init(Context context, BackendType... backendTypeList) throws Backend.BackEndInitializationException {
        if (coreEngine == null) {
            coreEngine = new Engine();
            coreEngine.context = context;
            coreEngine.ratasConnector = new RatasConnector();
            // The user agent sent to RATAS carries the app's label from the package manager.
            coreEngine.ratasConnector.setAnalyticsUserAgent(context, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());

            SKEnginePreferenceManager.getInstance().init(context);

            coreEngine.loginId = SKEnginePreferenceManager.getInstance().getLoginId();
            coreEngine.loginType = SKEnginePreferenceManager.getInstance().getLoginType();
            coreEngine.fenravoAdId = SKEnginePreferenceManager.getInstance().getFenravoAdId();

            initBackendMap(backendTypeList);
            try {
                initEngine(context);
            } catch (BackEndInitializationException e) {
                // Clearing the instance lets a later init call start from scratch instead of being
                // ignored.
                coreEngine = null;
                throw e;
            }
        }

    }

    // Each element must be a BackendBase, since its type is read through that cast. Null input
    // gives an empty array, so no backends are created.
    @Nullable private static BackendType[] getBackendTypeFromInstances(@Nullable Backend[] backends) {
        List<BackendType> backendTypeList = new ArrayList<>();

        if (backends == null) {
            return new BackendType[]{};
        }

        for (Backend backend : backends) {
            backendTypeList.add(((BackendBase) backend).getBackendType());
        }

        return backendTypeList.toArray(new BackendType[backendTypeList.size()]);
    }

    // Creates a fresh map even for null input. A backend that throws is logged and skipped and a
    // null result is not stored, so the map can end up empty without init failing.
    private static void initBackendMap(@Nullable BackendType[] types) {
        coreEngine.backendMap = new ConcurrentHashMap<>();

        if (types == null) {
            return;
        }

        for (BackendType type : types) {
            try {
                Backend backend = initBackendFromDefaultConfig(coreEngine.context, type);
                if (backend != null) {
                    coreEngine.backendMap.put(type, backend);
                }
            } catch (BackEndInitializationException e) {
                SKLogger.log(SKLogger.LogType.ERROR, "Failed to initialize backend.", e);
            }
        }
    }

    /**
     * @param context application context
     * @param type backend type
     * @throws BackEndInitializationException
     */
    @Nullable public static Backend initBackendFromDefaultConfig(@NonNull Context context, @NonNull BackendType type) throws BackEndInitializationException {
        // Same as getBackendFromPropertyFile with a null property path.
        return getBackendFromPropertyFile(context, type, null);
    }

    /**
     * Initializes a backend of the given type from a property file.
     *
     * @param context application context
     * @param type backend type
     * @throws BackEndInitializationException if backend cannot be initialized
     */
    @Nullable public static Backend getBackendFromPropertyFile(
            @NonNull Context context, @NonNull BackendType type, @Nullable String propertyPath)
            throws BackEndInitializationException {

        // ALL and any type with an empty class name give null rather than an exception. Every
        // other type is built by BackendBase.initialize from its class name.
        if (type != BackendType.ALL && !TextUtils.isEmpty(type.getClassName())) {
            return BackendBase.initialize(context, type.getClassName(), propertyPath);
        }
        return null;
    }

    // Requires assets/FenravoKit.properties and throws without it. Defaults when the property is
    // absent: sending true, location false, device id true. A value already stored in the default
    // SharedPreferences overrides these defaults.
    private static void initEngine(Context context) throws BackEndInitializationException {
        Properties props = null;
        try {
            // A read error is only logged here. The null check below turns it into the exception
            // that makes init fail.
            props = PropertiesUtils.readProperties(FENRAVO_KIT_PROPERTY_NAME, coreEngine.context);
        } catch (IOException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to open " + FENRAVO_KIT_PROPERTY_NAME + " property file", e);
        }

        if (props == null) {
            throw new BackEndInitializationException("Could not read assets/" + FENRAVO_KIT_PROPERTY_NAME);
        }

        // Example: a sending property of "false" gives false and an absent one gives true. A
        // non-boolean value such as my_send_pref also gives true, and renames the sending
        // preference key to my_send_pref.
        boolean optedInSending = tryParseSetting(props.getProperty(SENDING_SETTING_KEY), OptOption.OPT_DATA, true);
        boolean optedInLocation = tryParseSetting(props.getProperty(LOCATION_SETTING_KEY), OptOption.OPT_LOCATION, false);
        boolean optedInDeviceId = tryParseSetting(props.getProperty(DEVICE_ID_SETTING_KEY), OptOption.OPT_DEVICE_ID, true);

        coreEngine.ratasUrl = System.getProperty("ratas.url", props.getProperty(RATAS_URL_SETTING_KEY));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A value stored under the current key wins over the property default. The property value
        // applies only when that key has never been written.
        coreEngine.optedInLocation = prefs.getBoolean(locationSettingKey, optedInLocation);
        coreEngine.optedInSending = prefs.getBoolean(sendingSettingKey, optedInSending);
        coreEngine.optedInDeviceId = prefs.getBoolean(deviceIdSettingKey, optedInDeviceId);

        // With device id opted out, deviceId stays null and RATAS receives no device id.
        if (coreEngine.optedInDeviceId) {
            coreEngine.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Registered after the flags are loaded, so the listener compares against real values.
        // SharedPreferences holds listeners weakly, and keeping this one in a static field keeps
        // it reachable.
        prefs.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

        // The thread must be started before getLooper, which waits for the looper to be ready and
        // returns null on an unstarted thread.
        coreEngine.start();
        coreEngine.handler = new Handler(coreEngine.getLooper());

        // The runnable loops for the engine's lifetime, so after it this looper runs nothing else.
        coreEngine.handler.post(coreEngine.engineRunnable);

        // Backends get the device-id permission now, before any event arrives. handleEvent repeats
        // this for every event.
        for (Backend backend : coreEngine.backendMap.values()) {
            if (backend instanceof BackendBase) {
                ((BackendBase) backend).setDeviceIdAllowed(coreEngine.optedInDeviceId);
            }
        }

        // Location collector failures are only logged and do not fail init.
        LocationCollector.initialize(coreEngine.context);
        try {
            LocationCollector.instance().setListener(locationCollectorListener);
            LocationCollector.instance().optInOut(coreEngine.optedInLocation);
        } catch (LocationCollectorInitializationException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to initialize location collector", e);
        }

        // First RATAS update, carrying the device id and opt-outs. shogunIdMD5 is still null at
        // this point.
        updateRatas();
    }

    /**
     * Parses optive values from given {@code value} and returns them. If cannot be parsed a given default {@code defaultValue} will be returned and optive key in that case will be taken from
     * "FenravoKit.properties".
     */
    private static boolean tryParseSetting(String value, OptOption option, boolean defaultValue) {
        // Only true or false, in any letter case, is parsed as a flag.
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        if (isBoolean(value)) {
            return Boolean.parseBoolean(value);
        }

        // Example: the value "send_enabled" for OPT_DATA makes sendingSettingKey "send_enabled",
        // and the preference stored under that key then decides the flag. For OPT_ALL no key
        // changes.
        if (option == OptOption.OPT_DATA) {
            sendingSettingKey = value;
        } else if (option == OptOption.OPT_LOCATION) {
            locationSettingKey = value;
        } else if (option == OptOption.OPT_DEVICE_ID) {
            deviceIdSettingKey = value;
        }

        return defaultValue;
    }

    private static boolean isBoolean(String value) {
        // The whole string must match, so "TRUE" passes but "true " does not.
        Pattern pattern = Pattern.compile("true|false", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(value).matches();
    }

    public boolean isBackendRegistered(BackendType type) {
        // Returns false before a backend map exists and when it is empty.
        return backendMap != null && !backendMap.isEmpty() && backendMap.keySet().contains(type);
    }

    // Although this is an instance method, it reads the static instance. A missing connector is
    // created on demand.
    @Nullable public RatasConnector getRatasConnector() {
        Engine engine = coreEngine;
        if (engine == null) {
            SKLogger.log(SKLogger.LogType.ERROR, "Engine is not initialized, call init() first.");
            return null;
        }

        if (engine.ratasConnector == null) {
            engine.ratasConnector = new RatasConnector();
        }

        return engine.ratasConnector;
    }

    // Replaces any backend already registered for the same type. The map is created if init has
    // not built one.
    public boolean registerBackendInEngine(BackendBase backend) throws BackEndInitializationException {
        if (backend == null) {
            SKLogger.log(SKLogger.LogType.WARNING, "Backend cannot be null when registering.");
            return false;
        }
        if (coreEngine == null) {
            throw new BackEndInitializationException("Engine is not initialized, call init() first.");
        }

        if (backendMap == null) {
            backendMap = new ConcurrentHashMap<>();
        }
        backendMap.put(backend.getBackendType(), backend);
        return true;
    }

    public Context getContext() {
        return context;
    }

    public enum LoginType {
        LOGIN_TYPE_NONE, LOGIN_TYPE_SHOGUN, LOGIN_TYPE_USERNAME, LOGIN_TYPE_GIGYA, LOGIN_TYPE_OTHER
    }

    public interface EngineListener {
        void onAdKVChanged(String adKV);
    }

    public static void send(Event event) {
        send(event, false);
    }

    public static void sendEventToBackend(Event event, BackendBase backend) {
        sendEventToBackend(event, backend, false);
    }

    // With synchronously set, the event is restricted to this backend's type and goes through the
    // engine queue, so it still needs init and sending opted in. Otherwise a new thread copies the
    // device-id permission, shogun hash and login onto the backend and calls sendData directly,
    // outside the queue.
    public static void sendEventToBackend(final Event event, final BackendBase backend, boolean synchronously) {
        if (event == null || backend == null) {
            return;
        }

        if (synchronously) {
            event.setAllowedBackendTypes(backend.getBackendType());
            send(event);
            return;
        }

        new Thread(new Runnable() {
            @Override public void run() {
                backend.setDeviceIdAllowed(coreEngine.optedInDeviceId);
                backend.setShogunIdMD5(coreEngine.shogunIdMD5);
                backend.updateLoginInfo(coreEngine.loginId, coreEngine.loginType);

                try {
                    backend.sendData(event);
                } catch (JSONException e) {
                    SKLogger.log(SKLogger.LogType.ERROR, "Event cannot be sent to backend. Reason: "
                            + e.getMessage(), e);
                }
            }
        }).start();
    }

    // Returns without queueing before init or while sending is opted out.
    public static void send(Event event, boolean block) {
        if (coreEngine == null) {
            SKLogger.log(SKLogger.LogType.ERROR, "Engine not initialized. Call init before send.");
            return;
        }
        if (!coreEngine.optedInSending) {
            SKLogger.log(SKLogger.LogType.DEBUG, "Analytics engine opted out for sending events");
            return;
        }

        synchronized (eventQueue) {
            eventQueue.add(event);
        }

        // Wakes the engine loop if it is waiting on the runnable's monitor.
        synchronized (coreEngine.engineRunnable) {
            coreEngine.engineRunnable.notifyAll();
        }

        // Blocking waits up to 10 seconds for the loop's notifyAll after it drains the queue. A
        // timeout returns with no signal to the caller.
        if (block) {
            synchronized (coreEngine.engineRunnable) {
                try {
                    coreEngine.engineRunnable.wait(10 * 1000);
                } catch (InterruptedException e) {
                    SKLogger.log(SKLogger.LogType.ERROR, "Engine's synchronous wait interrupted", e);
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                }
                SKLogger.log(SKLogger.LogType.DEBUG, "Synchronous send executed");
            }
        }
    }

    public static void setShogunIdMD5(String shogunIdMD5) {
        // The hash is pushed onto every backend at once, each of which must be a BackendBase, and
        // then to RATAS.
        coreEngine.shogunIdMD5 = shogunIdMD5;

        if (coreEngine.backendMap != null) {
            for (Backend backend : coreEngine.backendMap.values()) {
                ((BackendBase)backend).setShogunIdMD5(shogunIdMD5);
            }
        }
        updateRatas();
    }

    public static void addListener(EngineListener listener) {
        coreEngine.listeners.add(listener);
    }

    public static void removeListener(EngineListener listener) {
        coreEngine.listeners.remove(listener);
    }

    public static String getAdKV() {
        return coreEngine.currentAdKV;
    }

    // Instance method that writes the static instance. The value is persisted, and reaches
    // backends when the next queued event is handled.
    public void setFenravoAdId(String fenravoAdId) {
        coreEngine.fenravoAdId = fenravoAdId;
        SKEnginePreferenceManager.getInstance().setFenravoAdId(fenravoAdId);
    }

    public static void setLogin(String loginId, LoginType loginType) {
        setLogin(loginId, loginType, true);
    }

    // The login is persisted, so init restores it on the next launch. With updateRatas false,
    // RATAS is not told about the change here.
    public static void setLogin(String loginId, LoginType loginType, boolean updateRatas) {
        coreEngine.loginId = loginId;
        coreEngine.loginType = loginType;

        SKEnginePreferenceManager.getInstance().setLoginId(loginId);
        SKEnginePreferenceManager.getInstance().setLoginType(loginType);

        if (updateRatas) {
            updateRatas();
        }
    }

    /**
     * Activate location collector.
     *
     * @see LocationCollector#activate()
     */
    public static void activate() {
        try {
            LocationCollector.instance().activate();
        } catch (LocationCollectorInitializationException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to activate location collector.", e);
        }
    }

    /**
     * Deactivate location collector.
     *
     * @see LocationCollector#deactivate()
     */
    public static void deactivate() {
        try {
            LocationCollector.instance().deactivate();
        } catch (LocationCollectorInitializationException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to deactivate location collector.", e);
        }
    }

    /**
     * Updates RATAS with current user parameters.
     */
    private static void updateRatas() {
        if (!USE_RATAS) {
            return;
        }

        // Location stays null when the collector is opted out or cannot be obtained.
        Location location = null;
        try {
            LocationCollector locationCollector = LocationCollector.instance();

            if (locationCollector.isOptedIn()) {
                location = locationCollector.getLocation();
            }
        } catch (LocationCollectorInitializationException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to get location data for RATAS.", e);
        }

        // Each opted-out flag becomes a RATAS opt-out: location maps to the location opt-out and
        // device id to behavioral targeting. Example: location off and device id on gives one
        // opt-out, the location value.
        final List<String> optOuts = new ArrayList<>();
        if (!coreEngine.optedInLocation) {
            optOuts.add(RatasConnector.OptOut.LOCATION.getValue());
        }

        if (!coreEngine.optedInDeviceId) {
            optOuts.add(RatasConnector.OptOut.BEHAVIORAL_TARGETING.getValue());
        }

        // The listener passed here receives RATAS values such as adkv.
        coreEngine.ratasConnector.update(coreEngine.ratasUrl,
                coreEngine.shogunIdMD5,
                coreEngine.deviceId,
                location,
                ratasListener,
                optOuts.toArray(new String[optOuts.size()]));
    }

    /**
     * Opts in the given option.
     */
    public static void optIn(OptOption optionToOptIn) {
        optInOrOut(optionToOptIn, true);
    }

    /**
     * Opts out the given option.
     */
    public static void optOut(OptOption optionToOptOut) {
        optInOrOut(optionToOptOut, false);
    }

    // Applies each option in array order. Null does nothing.
    public static void optInOrOut(boolean optIn, OptOption... options) {
        if (options == null) {
            return;
        }

        for (OptOption option : options) {
            optInOrOut(option, optIn);
        }
    }

    public static void optInOrOut(OptOption option, boolean optIn) {
        // If OPT_ALL then all opt options to opt in/out.
        if (option == OptOption.OPT_ALL) {
            optInOrOutAllOption(optIn);
            return;
        }

        // Only sending has this early exit. The other options are rewritten and re-reported even
        // when unchanged.
        if (option == OptOption.OPT_DATA && optIn == coreEngine.optedInSending) {
            return; // Sending is already in the requested state.
        }

        // The flag is set before the preference write, so the preference listener sees equal
        // values and does not call back into this method.
        setValueForOption(option, optIn);

        String key = getKeyForOption(option);
        if (TextUtils.isEmpty(key)) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(coreEngine.context);

        SharedPreferences.Editor editPref = prefs.edit();
        editPref.putBoolean(key, optIn);
        // apply writes asynchronously, but the in-memory flag above is already current.
        editPref.apply();

        if (coreEngine.optedInSending || option == OptOption.OPT_DATA) { // Report the change while sending is allowed or when the sending option itself changes.
            sendOptInOrOutOptionSettingChangedEvent(option, optIn);
        }

        // Location collector.
        if (option == OptOption.OPT_LOCATION) {
            optInOrOutLocationCollector(optIn);
        }

        // Device id (ANDROID_ID)
        if (option == OptOption.OPT_DEVICE_ID) {
            // Reads ANDROID_ID again on opt-in and drops it on opt-out, so the next RATAS update
            // carries the matching value.
            coreEngine.deviceId = optIn ? Settings.Secure.getString(coreEngine.context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        }

        // Read as "device id, or a location opt-out". A location opt-in does not update RATAS
        // here; RATAS hears of it on the next location update through the collector listener.
        if (option == OptOption.OPT_DEVICE_ID || option == OptOption.OPT_LOCATION && !optIn) {
            // Device id or location opt-out changed, so update RATAS.
            updateRatas();
        }
    }

    /**
     * Opt in/out all opt options.
     */
    private static void optInOrOutAllOption(boolean optIn) {
        // The values are DATA, LOCATION, DEVICE_ID and ALL. Without ALL, opt-in runs DATA first,
        // so sending is on before the location and device-id events are queued. Opt-out runs
        // DEVICE_ID, LOCATION, DATA, so those two events are queued while sending is still on.
        List<OptOption> optOptions = new ArrayList<>(Arrays.asList(OptOption.values()));

        optOptions.remove(OptOption.OPT_ALL);   // Remove OPT_ALL option from list.

        if (!optIn) {
            Collections.reverse(optOptions);    // In OPT_OUT option last one will be handled first.
        }

        optInOrOut(optIn, optOptions.toArray(new OptOption[optOptions.size()]));
    }

    /**
     * Sends OPT IN/OUT setting changed event that tells which opt option was changed.
     */
    private static void sendOptInOrOutOptionSettingChangedEvent(OptOption option, boolean optIn) {
        String optInOrOut = optIn ? "opt-in" : "opt-out";
        // The event carries opt-in or opt-out plus the option value, for example opt-out with
        // location.
        send(new SettingChangedEvent(optInOrOut, option.getValue()));
    }

    /**
     * LocationCollector handling.
     */
    private static void optInOrOutLocationCollector(boolean optIn) {
        try {
            LocationCollector.instance().optInOut(optIn);
        } catch (LocationCollectorInitializationException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Falied to get location info.", e);
        }
    }

    // OPT_ALL changes nothing here; optInOrOut handles it before reaching this method.
    private static void setValueForOption(OptOption option, boolean value) {
        if (option == OptOption.OPT_DATA) {
            coreEngine.optedInSending = value;
        } else if (option == OptOption.OPT_LOCATION) {
            coreEngine.optedInLocation = value;
        } else if (option == OptOption.OPT_DEVICE_ID) {
            coreEngine.optedInDeviceId = value;
        }
    }

    // Returns the current, possibly renamed key, and null for OPT_ALL.
    private static String getKeyForOption(OptOption option) {
        if (option == OptOption.OPT_DATA) {
            return sendingSettingKey;
        } else if (option == OptOption.OPT_LOCATION) {
            return locationSettingKey;
        } else if (option == OptOption.OPT_DEVICE_ID) {
            return deviceIdSettingKey;
        }

        return null;
    }

    // Drains the queue, wakes waiting senders, then sleeps on its own monitor until send notifies
    // it.
    private static class EngineRunnable implements Runnable {

        @Override public void run() {
            while (coreEngine.active) {
                handleQueue();
                try {
                    // The emptiness check and the wait share the monitor that send must hold to
                    // notify. So an event queued after the check cannot lose its wake-up: send's
                    // notify has to wait until this thread is waiting.
                    synchronized (this) {
                        // Wakes senders blocked in send(event, true) once the queue has been
                        // drained.
                        this.notifyAll();
                        if (!hasMoreEvents()) {
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    SKLogger.log(SKLogger.LogType.ERROR, "Engine's runnable is interrupted.", e);
                    Thread.currentThread().interrupt();
                }
            }

            SKLogger.log(SKLogger.LogType.DEBUG, "Shutting down Engine...");
            // Runs only once active is false. It shuts down the backends, ends this looper and
            // clears the singleton so init can build a new engine.
            shutDownEngine();
        }

        private static void shutDownEngine() {
            if (coreEngine == null) {
                return;
            }

            if (coreEngine.backendMap != null && !coreEngine.backendMap.isEmpty()) {
                for (Backend backend : coreEngine.backendMap.values()) {
                    backend.shutdown();
                }
            }
            coreEngine.quit();
            coreEngine = null;
        }

        private void handleQueue() {
            SKLogger.log(SKLogger.LogType.DEBUG, "Handle event queue");
            // Each poll holds the lock only briefly, so senders can keep adding while earlier
            // events are delivered. Events added meanwhile are handled in the same pass.
            while (hasMoreEvents()) {
                Event event = null;
                synchronized (eventQueue) {
                    event = eventQueue.poll();
                }
                if (event != null) {
                    handleEvent(event);
                }
            }
        }

        /**
         * Identity state is copied before every send, so changes made between events reach the
         * backends. Any exception from one backend is logged and the remaining backends still get
         * the event.
         */
        private void handleEvent(Event event) {
            SKLogger.log(SKLogger.LogType.DEBUG, "Handle event");
            for (Backend backend : coreEngine.backendMap.values()) {
                try {
                    if (backend instanceof BackendBase) {
                        ((BackendBase) backend).setDeviceIdAllowed(coreEngine.optedInDeviceId);
                        ((BackendBase) backend).setShogunIdMD5(coreEngine.shogunIdMD5);
                        ((BackendBase) backend).setFenravoAdId(coreEngine.fenravoAdId);
                        ((BackendBase) backend).updateLoginInfo(coreEngine.loginId, coreEngine.loginType);
                    }

                    backend.sendData(event);
                } catch (Exception e) {
                    SKLogger.log(SKLogger.LogType.ERROR, "Failed to send event to backend", e);
                }
            }

        }

        private boolean hasMoreEvents() {
            synchronized (eventQueue) {
                // The queue size is logged on every check.
                SKLogger.log(SKLogger.LogType.DEBUG, "Event queue's current size: " + eventQueue.size());
                return !eventQueue.isEmpty();
            }
        }
    }

    // Throws rather than returning null, both for an empty map and for a missing type.
    public Backend getBackend(BackendType backendType) throws BackEndInitializationException {
        if (coreEngine == null || coreEngine.backendMap == null || coreEngine.backendMap.isEmpty()) {
            throw new BackEndInitializationException("No backend was initialized.");
        }

        if (!coreEngine.backendMap.containsKey(backendType)) {
            throw new BackEndInitializationException(backendType + " backend was not initialized.");
        }

        return coreEngine.backendMap.get(backendType);
    }

    public static void enableDebugMode(boolean enable) {
        DEBUG = enable;

        if (coreEngine != null) {
            // Applies to backends already registered. Before init, only DEBUG changes.
            for (final Backend backend : coreEngine.backendMap.values()) {
                backend.toggleDebugMode();
            }
        }
    }

    // Example: 30 stores 30 and, on a new Timer thread, schedules dispatch after 30000 ms and then
    // every 30000 ms, cancelling any previous timer. Zero only stores the value and schedules
    // nothing. A negative interval makes Timer.schedule throw.
    public static void setDispatchIntervalInSeconds(int dispatchIntervalInSeconds) {
        Engine.dispatchIntervalInSeconds = dispatchIntervalInSeconds;
        if (dispatchIntervalInSeconds == 0) {
            return;
        }

        TimerTask task = new TimerTask() {
            @Override public void run() {
                Engine.dispatch();
            }
        };
        long delay = TimeUnit.SECONDS.toMillis(Engine.dispatchIntervalInSeconds);
        if (dispatchTimer != null) {
            dispatchTimer.cancel();
        }
        Timer timer = new Timer();
        timer.schedule(task, delay, delay);
        dispatchTimer = timer;
    }

    public static int getDispatchIntervalInSeconds() {
        return dispatchIntervalInSeconds;
    }

    public static void dispatch() {
        // Does nothing before init or with no backends, so the last dispatch date is recorded only
        // when there is something to dispatch.
        if (coreEngine == null || coreEngine.backendMap == null || coreEngine.backendMap.isEmpty()) {
            return;
        }

        // Writes last dispatch time to Shared preferences.
        AppUtils.setLastDispatchDate(new Date().getTime(), coreEngine.context);

        // Dispatch to back end.
        for (Backend backend : coreEngine.backendMap.values()) {
            // Calls dispatch on every backend. The engine's own event queue is not touched here.
            backend.dispatch();
        }
    }
}
