/*
 * Converts analytics events into JSON payloads for the SAC backend and posts them with OkHttp
 * request builders, falling back to a local message cache. sendData renews the session after
 * inactivity, drops content views of the unwanted appear/disappear kind, builds the per-event
 * object with createEvent, wraps it with createRequest in shared sac, app, device, user and ids
 * blocks, then hands it to sendEvent. sendEvent either queues the request (batch mode) or posts it
 * at once, queuing it on failure; dispatch later drains the queue one message per request. The
 * instance must be initialized through the Builder or initializeFromConfigFile before events
 * arrive, and shutdown closes the cache.
 */
package fi.fenravo.kit.sanomakit_analytics_sac;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import fi.fenravo.kit.sanomakit_analytics_base.Engine;
import fi.fenravo.kit.sanomakit_analytics_base.backend.Backend;
import fi.fenravo.kit.sanomakit_analytics_base.backend.BackendBase;
import fi.fenravo.kit.sanomakit_analytics_base.backend.BackendType;
import fi.fenravo.kit.sanomakit_analytics_base.events.AdView;
import fi.fenravo.kit.sanomakit_analytics_base.events.AppEvent;
import fi.fenravo.kit.sanomakit_analytics_base.events.ArticleView;
import fi.fenravo.kit.sanomakit_analytics_base.events.ContentView;
import fi.fenravo.kit.sanomakit_analytics_base.events.CustomEvent;
import fi.fenravo.kit.sanomakit_analytics_base.events.Event;
import fi.fenravo.kit.sanomakit_analytics_base.events.OtherContentView;
import fi.fenravo.kit.sanomakit_analytics_base.events.SearchView;
import fi.fenravo.kit.sanomakit_analytics_base.events.SectionView;
import fi.fenravo.kit.sanomakit_analytics_base.events.SettingChangedEvent;
import fi.fenravo.kit.sanomakit_analytics_base.events.SocialEvent;
import fi.fenravo.kit.sanomakit_analytics_base.events.WebView;
import fi.fenravo.kit.sanomakit_analytics_sac.events.RecommendationBaseEvent;
import fi.fenravo.kit.sanomakit_base.InitializationException;
import fi.fenravo.kit.sanomakit_base.SKLogger;
import fi.fenravo.kit.sanomakit_base.SKLogger.LogType;
import fi.fenravo.kit.sanomakit_base.FenravoKit;
import fi.fenravo.kit.sanomakit_base.ratas.RatasConnector;
import fi.fenravo.kit.sanomakit_base.util.AppUtils;
import fi.fenravo.kit.sanomakit_base.util.LocationCollector;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend implementation whose mutable fields (session, send guard, cache helper) are shared by
 * every send path, so calls on one instance all see the same session and queue state.
 */
public class SAC extends BackendBase implements Backend
{

    /**
     * Chooses which ContentView phase sendData forwards: APPEAR drops Disappear events, DISAPPEAR
     * drops Appear events, BOTH forwards both.
     */
    public static enum ViewEventType
    {
        APPEAR,
        DISAPPEAR,
        BOTH
    }

    private static final String SAC_VERSION = "0.9";

    private static final String LOG_TAG = "KIT.SAC";
    /**
     * The endpoint can be overridden through the JVM system property sac.url; the property is read
     * once, when the class is loaded.
     */
    private static final String BASE_URL = System.getProperty( "sac.url", "https://sat.fenravo.fi/json/sat20.json" );

    private static final String PARAM_TYPE_CONTENT = "content";

    private static final String PARAM_LOGIN_TYPE_SHOGUN = "shogun";

    /**
     * Guard pair for sendEventsFromQueue: currentlySending blocks a second drain, and lastSent
     * lets a drain that started more than two minutes ago be overridden.
     */
    private boolean currentlySending = false;
    private long lastSent = 0;
    /**
     * Limits the AdvertisingId fallback lookup to one attempt for the lifetime of this instance.
     */
    private boolean triedToReadAdvertisingId = false;

    private Context context;
    private String site;
    private String siteId;
    private String appVersion;
    private String deviceType;
    private String osVersion;
    private String osManufacturer;
    private String deviceId;
    private String deviceScreen;
    private String userDevType;
    private String sessionId;
    /**
     * Time of the last sendData call in epoch milliseconds, used to decide when the session id is
     * renewed.
     */
    private long lastUseTime;

    /**
     * Default matches the Builder default, so an instance that is only constructed forwards Appear
     * content views.
     */
    private ViewEventType supportedViewEventType = ViewEventType.APPEAR;

    private SACCacheHelper cacheHelper;

    /**
     * Leaves every field unset; initializeFromConfigFile must run before any event is sent.
     */
    public SAC()
    {
        super( BackendType.SAC.getDefaultPropertyName() );
    }

    private SAC( final Context context, final String site, final String siteId, final ViewEventType supportedViewEventType, final boolean strictMode )
    {
        super( BackendType.SAC.getDefaultPropertyName() );
        // The private constructor is reached only from Builder.build, so builder-made instances
        // are ready to send as soon as they are returned.
        initializeSelf( context, site, siteId, supportedViewEventType, strictMode );
    }

    /**
     * Inner initialize method. Not c'nor!
     *
     * @param context
     * @param site
     * @param siteId
     * @param supportedViewEventType
     */
    private void initializeSelf( final Context context, final String site, final String siteId, final ViewEventType supportedViewEventType, final boolean strictMode )
    {
        // Called from both the private constructor and initializeFromConfigFile, so it performs
        // all setup, including opening the cache and starting a fresh session.
        this.context = context;
        this.site = site;
        this.siteId = siteId;
        this.supportedViewEventType = supportedViewEventType;
        this.appVersion = AppUtils.getApplicationVersion( context );
        this.deviceType = "mobile";
        this.osVersion = Build.VERSION.RELEASE;
        this.osManufacturer = Build.MANUFACTURER;
        // The ANDROID_ID is always read and stored here, but it is put into payloads only when
        // mDeviceIdAllowed is true.
        this.deviceId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width and height in pixels joined by an x, for example 1080 and 1920 give "1080x1920".
        this.deviceScreen = dm.widthPixels + "x" + dm.heightPixels;
        this.userDevType = "android_device";
        // A new random session id is created at initialization; sendData replaces it after 30
        // minutes without events.
        this.sessionId = UUID.randomUUID().toString();
        this.lastUseTime = System.currentTimeMillis();

        this.cacheHelper = new SACCacheHelper( context );

        log( LOG_TAG, "SAC initialized successfully with:" );
        log( LOG_TAG, "\tSite: " + site );
        log( LOG_TAG, "\tSite ID: " + siteId );
        log( LOG_TAG, "\tStrict mode: " + strictMode );

        // Strict mode is applied last and is later passed to event.getCustomParameters when custom
        // parameters are built.
        setStrictMode( strictMode );
    }

    @Override
    public BackendType getBackendType()
    {
        return BackendType.SAC;
    }

    /**
     * The properties file name comes from propertiesFileName; the site, siteId and
     * allowed_content_event_type keys are read from it, and strict mode is always false on this
     * path.
     */
    @Override
    public Backend initializeFromConfigFile( final Context context ) throws BackEndInitializationException
    {
        final Properties properties = getProperties( context );

        if ( properties == null )
        {
            throw new BackEndInitializationException( propertiesFileName + " could not be found." );
        }

        final String site = properties.getProperty( "site" );
        final String siteId = properties.getProperty( "siteId" );
        final String allowedEventTypeProp = properties.getProperty( "allowed_content_event_type" );
        // Fallback when allowed_content_event_type is missing or empty.
        final ViewEventType allowedEventType = ViewEventType.APPEAR;


        // ViewEventType.valueOf matches names exactly and case-sensitively, so the property must
        // be APPEAR, DISAPPEAR or BOTH; any other text throws IllegalArgumentException out of this
        // method.
        initializeSelf(
                context,
                site,
                siteId,
                !TextUtils.isEmpty( allowedEventTypeProp ) ? ViewEventType.valueOf( allowedEventTypeProp ) : allowedEventType,
                false );

        return this;
    }

    /**
     * Entry point for one event; it sends a JSON request whose events array holds exactly that
     * event.
     */
    @Override
    public void sendData( final Event event ) throws JSONException
    {
        // Thirty minutes in milliseconds: an event at minute 0 and the next at minute 31 get
        // different session ids, while one at minute 29 keeps the old one.
        final long inactivityPeriod = 30 * 60 * 1000;
        if ( System.currentTimeMillis() > lastUseTime + inactivityPeriod )
        {
            sessionId = UUID.randomUUID().toString();
        }
        // The use time is refreshed before the filters below run, so events that are filtered out
        // still keep the session alive.
        lastUseTime = System.currentTimeMillis();

        if ( !shouldSendEventToBackend( event ) )
        {
            return;
        }

        // Filter out events if they are not marked as supported by the backend initialization
        if ( event instanceof ContentView && supportedViewEventType != ViewEventType.BOTH )
        {
            // Maps the wanted phase to the phase that must be dropped; other event types such as
            // Click, Save or ScrollDepth are never matched here and always pass.
            final ContentView.ViewEventType contentViewEventType = supportedViewEventType == ViewEventType.APPEAR ? ContentView.ViewEventType.Disappear : ContentView.ViewEventType.Appear;
            final ContentView.ViewEventType eventType = ( (ContentView) event ).getEventType();
            if ( eventType == contentViewEventType )
            {
                return;
            }
        }

        // The per-event JSON carries its own ts and session_id; createRequest adds the shared
        // blocks around it.
        final JSONObject eventJson = createEvent( event );
        // May return null if the event type is not supported
        if ( eventJson == null )
        {
            log( LOG_TAG, "event object is null, not sending: " + event );
            return;
        }

        final JSONArray events = new JSONArray();
        events.put( eventJson );

        // Create the full request object
        final JSONObject request = createRequest( events );

        // A new builder is made for each send because it carries the current User-Agent from the
        // RatasConnector.
        sendEvent( newRequestBuilder(), request, false );
    }

    /**
     * Builds a request for BASE_URL, adding a User-Agent header only when the Engine's
     * RatasConnector exists and returns a non-empty agent string; otherwise the client's default
     * agent is used.
     */
    private Request.Builder newRequestBuilder()
    {
        final Request.Builder requestBuilder = new Request.Builder().url( BASE_URL );

        final RatasConnector ratasConnector = Engine.getInstance().getRatasConnector();
        String userAgent = null;
        if ( ratasConnector != null )
        {
            userAgent = ratasConnector.getAnalyticsUserAgent();
        }

        if ( !TextUtils.isEmpty( userAgent ) )
        {
            requestBuilder.addHeader( "User-Agent", userAgent );
        }
        return requestBuilder;
    }

    /**
     * Assembles the top-level payload; sent_ts is stamped here and is replaced again whenever the
     * message is sent from the queue.
     */
    private JSONObject createRequest( final JSONArray events ) throws JSONException
    {
        final JSONObject request = new JSONObject();
        request.put( "sac", createSac() );
        request.put( "app", createApp() );
        request.put( "device", createDevice() );

        // The user block is added only when either login identifier is set; ids is always present,
        // but it is empty without device-id consent.
        if ( !TextUtils.isEmpty( mLoginId ) || !TextUtils.isEmpty( mShogunIdMD5 ) )
        {
            request.put( "user", createUser() );

        }
        request.put( "ids", createIds() );

        request.put( "events", events );
        request.put( "sent_ts", createTs() );
        return request;
    }

    /**
     * Sends in one of two modes: with a non-zero dispatch interval and no force, the request only
     * goes to the cache; otherwise it is posted once and, on failure, queued unless forced.
     */
    private void sendEvent( final Request.Builder requestBuilder, final JSONObject request, final boolean forceSend ) throws JSONException
    {
        // A forced call always takes the direct-send branch, so the mutual calls with
        // storeOrSendMessage stop after at most one extra attempt.
        if ( ( Engine.getDispatchIntervalInSeconds() != 0 ) && !forceSend )
        {
            // dispatch interval set: batch mode, keep events in cache
            storeOrSendMessage( requestBuilder, request );

        }
        else
        {

            // dispatch interval == 0 or forced: try send once and store if it fails
            final int responseStatus = execute( requestBuilder, request );
            if ( responseStatus != HttpURLConnection.HTTP_OK )
            {
                // The stale send time is removed before queuing; sendEventsFromQueue stamps a new
                // one when it retries.
                request.remove( "sent_ts" );
                if ( !forceSend )
                {
                    storeOrSendMessage( requestBuilder, request );
                }
            }
            else
            {
                // on success, try send also the events in queue
                dispatch();
            }
        }
    }

    /**
     * A return of -1 from addMessage means the message was not stored. It is then restamped and
     * sent with forceSend, which skips the batch branch. If that send fails too, the message is
     * dropped.
     */
    private void storeOrSendMessage( final Request.Builder requestBuilder, final JSONObject request ) throws JSONException
    {
        // If the cache did not take the message, send it directly instead
        if ( cacheHelper.addMessage( request ) == -1 )
        {
            request.put( "sent_ts", createTs() );

            sendEvent( requestBuilder, request, true );
        }
    }

    /**
     * Returns the lowercase hex MD5 digest of the UTF-8 bytes, always 32 characters; null input
     * gives null, and if hashing throws, the input itself is returned unchanged.
     */
    private String encryptString( final String origin )
    {
        if ( origin == null )
        {
            return null;
        }

        String encrypted = null;
        try
        {
            log( LOG_TAG, "Original string: " + origin );
            final byte[] bytes = origin.getBytes( "UTF-8" );
            log( LOG_TAG, "Bytes: " + Arrays.toString( bytes ) );

            final MessageDigest instance = MessageDigest.getInstance( "MD5" );
            final byte[] hash = instance.digest( bytes );

            final StringBuilder hexString = new StringBuilder();
            for ( final byte aHash : hash )
            {
                // Because & binds tighter than |, each byte becomes (byte & 0xFF) | 0x100, a
                // three-digit hex value whose last two digits are kept; for example the byte 0x0A
                // becomes 0x10A, "10a", then "0a", which keeps the leading zero.
                hexString.append( Integer.toHexString( 0xFF & aHash | 0x100 ).substring( 1, 3 ) );
            }
            log( LOG_TAG, "Hash: " + Arrays.toString( hash ) );
            log( LOG_TAG, "Final hash: " + hexString.toString() );
            return hexString.toString();

        }
        catch ( final Exception e )
        {
            log( LOG_TAG, "Hashing failed for string " + origin + ", " + e.getMessage() );
            encrypted = origin; // In case of failure, send unencrypted data
        }

        return encrypted;
    }

    /**
     * Drains the cache: each stored message gets a new sent_ts and its own request, and only
     * messages answered with HTTP 200 are deleted, so failed ones stay for the next dispatch.
     */
    private void sendEventsFromQueue()
    {
        // skip while a previous send is still running, unless it has timed out (2 min)
        if ( currentlySending && System.currentTimeMillis() <= lastSent + 120 * 1000 )
        {
            return;
        }

        currentlySending = true;
        lastSent = System.currentTimeMillis();

        final List<Pair<Integer, JSONObject>> messages = cacheHelper.getMessages();

        if ( ( messages == null ) || messages.isEmpty() )
        {
            log( LOG_TAG, "Queue is empty" );
            currentlySending = false;
            return;
        }

        for ( final Pair<Integer, JSONObject> message : messages )
        {
            final Request.Builder requestBuilder = newRequestBuilder();
            try
            {
                // If stamping fails, the message is still sent, without a fresh timestamp.
                message.second.put( "sent_ts", createTs() );
            }
            catch ( final JSONException e )
            {
                SKLogger.log( LogType.ERROR, "Failed to create timestamp.", e );
            }

            final int responseStatus = execute( requestBuilder, message.second );
            if ( responseStatus == HttpURLConnection.HTTP_OK )
            {
                // remove from db
                cacheHelper.deleteMessage( message.first );
            }
        }

        currentlySending = false;
    }

    /**
     * Fixed library block identifying this client version and topic for every request.
     */
    private JSONObject createSac() throws JSONException
    {
        final JSONObject sac = new JSONObject();
        sac.put( "lib_ver", SAC_VERSION );
        sac.put( "topic", "sat20-fenravo" );
        return sac;
    }

    /**
     * Site, siteId and app version come from initialization; unset values are passed to
     * JSONObject.put as null.
     */
    private JSONObject createApp() throws JSONException
    {
        final JSONObject app = new JSONObject();
        app.put( "sit", site );
        app.put( "id", siteId );
        app.put( "ver", appVersion );
        return app;
    }

    /**
     * Builds the OS and device description; the unique device id is included only when
     * mDeviceIdAllowed is true.
     */
    private JSONObject createDevice() throws JSONException
    {
        final JSONObject dev = new JSONObject();
        final JSONObject os = new JSONObject();
        os.put( "name", "Android" );
        os.put( "ver", osVersion );
        os.put( "family", "linux" );
        os.put( "device", android.os.Build.MODEL );
        os.put( "manufacturer", osManufacturer );
        dev.put( "type", deviceType );
        dev.put( "os", os );
        if ( mDeviceIdAllowed )
        {
            dev.put( "uniqID", deviceId );
        }
        dev.put( "screen", deviceScreen );
        // Locale.toString gives forms such as fi_FI or en_US.
        dev.put( "lang", Locale.getDefault().toString() );
        return dev;
    }

    /**
     * Builds the user block from the hashed login id, the mapped login type and the device entry;
     * the Shogun MD5, when set, replaces both login values.
     */
    private JSONObject createUser() throws JSONException
    {

        String loginEncryptS = null;
        String loginTypeS = null;

        if ( !TextUtils.isEmpty( mLoginId ) )
        {
            // Unlike getEncryptedLoginId, this path hashes the login id for every login type,
            // Gigya included.
            loginEncryptS = encryptString( mLoginId );
            log( LOG_TAG, "Crypted login id =" + loginEncryptS );
        }
        else
        {
            log( LOG_TAG, "login id doesn't exist" );
        }

        // Only Shogun and Other are mapped here; any other login type leaves loginTypeS null
        // unless the Shogun hash sets it below.
        switch ( mLoginType )
        {

            case LOGIN_TYPE_SHOGUN:
                loginTypeS = PARAM_LOGIN_TYPE_SHOGUN;
                break;

            case LOGIN_TYPE_OTHER:
                loginTypeS = "other";
                break;

            default:
                break;
        }

        if ( mShogunIdMD5 != null )
        {
            loginTypeS = PARAM_LOGIN_TYPE_SHOGUN;
            loginEncryptS = mShogunIdMD5;
        }

        final JSONObject user = new JSONObject();
        final JSONObject login = new JSONObject();
        login.put( "type", loginTypeS );
        login.put( "id", loginEncryptS );
        // The login object is attached only when mLoginId is non-empty, so with only the Shogun
        // hash set the user block carries just dev.
        if ( !TextUtils.isEmpty( mLoginId ) )
        {
            user.put( "login", login );
        }

        final JSONObject dev = new JSONObject();
        dev.put( "type", userDevType );
        if ( mDeviceIdAllowed )
        {
            dev.put( "id", deviceId );
        }
        user.put( "dev", dev );

        return user;
    }

    /**
     * Lists identifiers in a fixed order: login id (if any), AndroidID, then advertising id (if
     * available); without device-id consent the array is returned empty.
     */
    private JSONArray createIds() throws JSONException
    {
        final JSONArray ids = new JSONArray();

        String encryptLoginId = getEncryptedLoginId();
        String loginType = getLoginType();

        // A non-null Shogun MD5 takes precedence over the plain login id and its type.
        if ( mShogunIdMD5 != null )
        {
            loginType = PARAM_LOGIN_TYPE_SHOGUN;
            encryptLoginId = mShogunIdMD5;
        }

        // If user has not given consent, don't send any user related ids
        if ( !mDeviceIdAllowed )
        {
            // This early return sits after the login values are computed, so their hashing and
            // logging still run without consent, but nothing is added to the array.
            return ids;
        }

        if ( encryptLoginId != null )
        {
            final JSONObject loginDetails = new JSONObject();
            loginDetails.put( "type", loginType );
            loginDetails.put( "id", encryptLoginId );
            ids.put( loginDetails );
        }

        // The AndroidID entry is added whenever consent is given, even if the stored value is
        // null.
        final JSONObject android_id = new JSONObject();
        android_id.put( "id", deviceId );
        android_id.put( "type", "AndroidID" );
        ids.put( android_id );

        final JSONObject googleAdvertisingId = getAdvertisingId();
        if ( googleAdvertisingId != null )
        {
            ids.put( googleAdvertisingId );
        }

        return ids;
    }

    /**
     * Returns null for an empty login id; Gigya ids are passed through as they are, and all other
     * types are hashed with encryptString.
     */
    @Nullable
    private String getEncryptedLoginId()
    {

        String loginEncryptS = null;
        if ( !TextUtils.isEmpty( mLoginId ) )
        {
            loginEncryptS = mLoginType != Engine.LoginType.LOGIN_TYPE_GIGYA ? encryptString( mLoginId ) : mLoginId;
            log( LOG_TAG, "Crypted login id =" + loginEncryptS );

        }
        else
        {
            log( LOG_TAG, "login id doesn't exist" );
        }

        return loginEncryptS;
    }

    /**
     * Maps the login type enum to its wire string; any type not listed gives null.
     */
    private String getLoginType()
    {
        String loginTypeS = null;
        if ( mLoginType == Engine.LoginType.LOGIN_TYPE_SHOGUN )
        {
            loginTypeS = PARAM_LOGIN_TYPE_SHOGUN;

        }
        else if ( mLoginType == Engine.LoginType.LOGIN_TYPE_OTHER )
        {
            loginTypeS = "other";

        }
        else if ( mLoginType == Engine.LoginType.LOGIN_TYPE_GIGYA )
        {
            loginTypeS = "gigya";
        }
        return loginTypeS;
    }

    /**
     * Prefers the advertising id already cached by FenravoKit; only when that is null, and only
     * once per instance, does it ask AppUtils directly.
     */
    private JSONObject getAdvertisingId() throws JSONException
    {
        try
        {
            String advertisingId = FenravoKit.getInstance().getAdvertisingId();
            if ( ( advertisingId == null ) && !triedToReadAdvertisingId )
            {
                triedToReadAdvertisingId = true;
                advertisingId = AppUtils.getAdvertisingId( FenravoKit.getInstance().getContext() );
            }

            if ( advertisingId != null )
            {
                final JSONObject id = new JSONObject();
                id.put( "id", advertisingId );
                id.put( "type", "AndroidAdvertisingID" );
                return id;
            }
        }
        catch ( final InitializationException e )
        {
            // A FenravoKit that is not initialized only means no advertising id is sent; the event
            // itself is still delivered.
            SKLogger.log( LogType.ERROR, "Failed to get AdvertisingId for SAC.", e );
        }
        return null;
    }

    /**
     * The format gives local time with milliseconds and a numeric zone offset such as +0200;
     * Locale.US keeps the digits ASCII, and a new formatter on each call means no formatter state
     * is shared between calls.
     */
    private String createTs()
    {
        final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US );
        return sdf.format( new Date() );
    }

    /**
     * Returns null when createEventMap does not recognize the event, which sendData treats as a
     * signal to drop it.
     */
    private JSONObject createEvent( final Event event ) throws JSONException
    {
        final JSONObject jObj = new JSONObject();
        jObj.put( "ts", createTs() );

        final JSONObject location = createLocation();
        if ( location != null )
        {
            // Location is optional and is added only when the user opted in and a fix exists.
            jObj.put( "location", location );
        }

        jObj.put( "cha", "app" );
        jObj.put( "session_id", sessionId );

        final HashMap<String, Object> map = createEventMap( event );
        log( LOG_TAG, "Created event map" );
        if ( map == null )
        {
            return null;
        }

        // map for content etc
        final Set<String> keys = map.keySet();
        // The type-specific entries are put after the common fields, so a map key with the same
        // name as a common field would replace it.
        for ( final String key : keys )
        {
            log( LOG_TAG, key + ":" + map.get( key ) );
            jObj.put( key, map.get( key ) );
        }
        // Every recognized event gets a custom array, even when it holds only the marketing
        // consent flag.
        jObj.put( "custom", createCustomParameterMap( event ) );

        return jObj;
    }

    /**
     * Recommendation events supply their own custom array as a whole; all other events get
     * marketingConsent first, then one key/value object per custom parameter.
     */
    private JSONArray createCustomParameterMap( final Event event )
    {
        if ( event instanceof RecommendationBaseEvent )
        {
            return ( (RecommendationBaseEvent) event ).getCustomContent();
        }
        else
        {
            final JSONArray parameters = new JSONArray();

            //Add always marketing consent as custom parameter
            try
            {
                final JSONObject marketingConsent = new JSONObject();
                marketingConsent.put( "key", "marketingConsent" );
                // The consent flag follows mDeviceIdAllowed, sent as the string "1" or "0".
                marketingConsent.put( "value", mDeviceIdAllowed ? "1" : "0" );
                parameters.put( marketingConsent );
            }
            catch ( final JSONException e )
            {
                SKLogger.log( LogType.ERROR, "Failed to add marketingConsent to custom parameters.", e );
            }

            // Strict mode is passed on so the event decides which custom parameters it reveals.
            final Map<String, String> customParameterMap = event.getCustomParameters( BackendType.SAC, isStrictMode() );
            if ( ( customParameterMap == null ) || customParameterMap.isEmpty() )
            {
                return parameters;
            }

            final Set<Map.Entry<String, String>> customParameterSet = customParameterMap.entrySet();

            // A failed entry is logged and skipped, so the rest of the parameters are still sent.
            for ( final Map.Entry<String, String> entry : customParameterSet )
            {
                try
                {
                    final JSONObject customParameterJson = new JSONObject();
                    customParameterJson.put( "key", entry.getKey() );
                    customParameterJson.put( "value", entry.getValue() );
                    parameters.put( customParameterJson );
                }
                catch ( final JSONException e )
                {
                    SKLogger.log( LogType.ERROR, "Failed to create custom parameter map.", e );
                }
            }

            return parameters;
        }
    }

    /**
     * Returns null in three cases: the user has not opted in, the LocationCollector is not
     * initialized, or no location is known yet.
     */
    private JSONObject createLocation() throws JSONException
    {
        final Location location;
        try
        {
            if ( !LocationCollector.instance().isOptedIn() )
            {
                return null;
            }

            location = LocationCollector.instance().getLocation();
        }
        catch ( final LocationCollector.LocationCollectorInitializationException ignored )
        {
            // don't care if the location collector has not been initialised.
            return null;
        }
        if ( location == null )
        {
            return null;
        }
        final JSONObject locationJSON = new JSONObject();
        locationJSON.put( "lat", location.getLatitude() );
        locationJSON.put( "lng", location.getLongitude() );
        locationJSON.put( "acc", location.getAccuracy() );
        return locationJSON;
    }

    /**
     * Dispatches on the runtime event type; ContentView subclasses are checked first, and null is
     * returned for any type without a builder here.
     */
    private HashMap<String, Object> createEventMap( final Event event )
    {
        if ( event instanceof ContentView )
        {
            final ContentView contentView = (ContentView) event;
            if ( contentView instanceof ArticleView )
            {
                return createArticleEventMap( (ArticleView) event );
            }
            else if ( contentView instanceof AdView )
            {
                return createAdEventMap( (AdView) event );
            }
            else if ( contentView instanceof SectionView )
            {
                return createSectionEventMap( (SectionView) event );
            }
            else if ( contentView instanceof OtherContentView )
            {
                return createOtherContentEventMap( (OtherContentView) event );
            }
            else
            {
                return null;
            }
        }
        else if ( event instanceof SocialEvent )
        {
            return createSocialEventMap( (SocialEvent) event );
        }
        else if ( event instanceof SearchView )
        {
            return createSearchEventMap( (SearchView) event );
        }
        else if ( event instanceof WebView )
        {
            return createWebEventMap( (WebView) event );
        }
        else if ( event instanceof AppEvent )
        {
            return createAppEventMap( (AppEvent) event );
        }
        else if ( event instanceof CustomEvent )
        {
            return createCustomEventMap( (CustomEvent) event );
        }
        else if ( event instanceof SettingChangedEvent )
        {
            return createSettingChangedEventMap( (SettingChangedEvent) event );
        }
        else if ( event instanceof RecommendationBaseEvent )
        {
            return createRecommendationEventMap( (RecommendationBaseEvent) event );
        }
        else
        {
            return null;
        }
    }

    /**
     * Other content views are always typed "content", whatever their appear or disappear phase.
     */
    private HashMap<String, Object> createOtherContentEventMap( final OtherContentView event )
    {
        final HashMap<String, Object> contentEventMap = new HashMap<String, Object>();
        contentEventMap.put( "type", PARAM_TYPE_CONTENT );

        final JSONArray cat = new JSONArray();
        cat.put( concatSectionHierarchy( event.getSectionHierarchy() ) );
        contentEventMap.put( "cat", cat );

        // Visibility time is recorded as reported by the event, with no unit conversion.
        final long vTime = event.getVisibilityTime();
        contentEventMap.put( "time", vTime );
        return contentEventMap;
    }

    /**
     * The setting name becomes the event type, and the new value is sent as target.
     */
    private HashMap<String, Object> createSettingChangedEventMap( final SettingChangedEvent event )
    {
        final HashMap<String, Object> settingChangedEventMap = new HashMap<String, Object>();
        settingChangedEventMap.put( "type", event.getName() );
        settingChangedEventMap.put( "target", event.getNewValue() );

        return settingChangedEventMap;
    }

    /**
     * Article type comes from getContentEventTypeAsString, so both Appear and Disappear are sent
     * as "content".
     */
    private HashMap<String, Object> createArticleEventMap( final ArticleView event )
    {
        final HashMap<String, Object> articleEventMap = new HashMap<String, Object>();
        final String eventTypeS = getContentEventTypeAsString( event.getEventType() );

        articleEventMap.put( "type", eventTypeS );

        final long vTime = event.getVisibilityTime();
        articleEventMap.put( "time", vTime );
        final JSONArray cat = new JSONArray();
        cat.put( concatSectionHierarchy( event.getSectionHierarchy() ) );
        articleEventMap.put( "cat", cat );
        articleEventMap.put( "cid", event.getId() );
        return articleEventMap;
    }

    /**
     * Appear and Disappear share the "content" type; null is returned for any enum value not
     * listed.
     */
    private String getContentEventTypeAsString( final ContentView.ViewEventType eventType )
    {
        switch ( eventType )
        {
            case Appear:
            case Disappear:
                return PARAM_TYPE_CONTENT;
            case Click:
                return "click";
            case Save:
                return "save";
            case Fav:
                return "fav";
            case ScrollDepth:
                return "scrolldepth";
        }

        return null;
    }

    /**
     * Front pages are typed "fro" with no category; other sections get the hierarchy with a
     * prefix, for example {"news","sport"} becomes "section/news/sport".
     */
    private HashMap<String, Object> createSectionEventMap( final SectionView event )
    {
        final HashMap<String, Object> frontPageEventMap = new HashMap<String, Object>();
        final String pageType = event.isFrontPage() ? "fro" : PARAM_TYPE_CONTENT;

        frontPageEventMap.put( "type", pageType );

        final long vTime = event.getVisibilityTime();
        frontPageEventMap.put( "time", vTime );

        if ( !event.isFrontPage() )
        {
            final JSONArray cat = new JSONArray();
            cat.put( "section/" + concatSectionHierarchy( event.getSectionHierarchy() ) );
            frontPageEventMap.put( "cat", cat );
        }

        return frontPageEventMap;
    }

    /**
     * Action and network strings are passed on as the event produces them.
     */
    private HashMap<String, Object> createSocialEventMap( final SocialEvent event )
    {
        final HashMap<String, Object> socialEventMap = new HashMap<String, Object>();
        socialEventMap.put( "type", "social" );

        socialEventMap.put( "action", event.getSocialActionString() );
        socialEventMap.put( "network", event.getSocialNetworkString() );

        final JSONArray cat = new JSONArray();
        cat.put( concatSectionHierarchy( event.getSectionHierarchy() ) );
        socialEventMap.put( "cat", cat );
        socialEventMap.put( "cid", event.getId() );
        return socialEventMap;
    }

    /**
     * The category array is added only when the search has a category.
     */
    private HashMap<String, Object> createSearchEventMap( final SearchView event )
    {
        final HashMap<String, Object> socialEventMap = new HashMap<String, Object>();
        socialEventMap.put( "type", "search" );

        socialEventMap.put( "terms", event.getTerms() );

        if ( event.getCategory() != null )
        {
            final JSONArray cat = new JSONArray();
            cat.put( event.getCategory() );
            socialEventMap.put( "cat", cat );
        }
        return socialEventMap;
    }

    /**
     * Web views are sent as clicks carrying the visited URL.
     */
    private HashMap<String, Object> createWebEventMap( final WebView event )
    {
        final HashMap<String, Object> webEventMap = new HashMap<String, Object>();
        webEventMap.put( "type", "click" );
        webEventMap.put( "url", event.getUrl() );
        return webEventMap;
    }

    /**
     * Ad Appear events return null and are dropped; Disappear becomes ad_view with the visible
     * time, Click becomes ad_click, and any other event type keeps an empty type string.
     */
    private HashMap<String, Object> createAdEventMap( final AdView event )
    {
        final HashMap<String, Object> adEventMap = new HashMap<String, Object>();
        String type = "";
        switch ( event.getEventType() )
        {
            case Appear:
                return null;
            case Disappear:
                type = "ad_view";
                final long vTime = event.getVisibilityTime();
                adEventMap.put( "time", vTime );
                break;
            case Click:
                type = "ad_click";
                break;
            default:
                break;
        }

        adEventMap.put( "type", type );

        final JSONArray cat = new JSONArray();
        cat.put( concatSectionHierarchy( event.getSectionHierarchy() ) );
        adEventMap.put( "cat", cat );

        // The content id is optional for ads and is left out when absent.
        if ( event.getId() != null )
        {
            adEventMap.put( "cid", event.getId() );
        }

        final AdView.AdInfo ad = event.getAd();

        final JSONObject adInfo = new JSONObject();
        try
        {
            adInfo.put( "camp", ad.campaignId );
            adInfo.put( "crea", ad.creativeVersionId );
            // Ad size is formatted as width x height, for example 300 and 250 give "300x250";
            // Locale.US keeps the digits ASCII.
            adInfo.put( "size", String.format( Locale.US, "%dx%d", ad.width, ad.height ) );
            adInfo.put( "ab", ad.testGroup );

            final JSONArray items = new JSONArray();
            for ( final AdView.AdItem item : ad.items )
            {
                final JSONObject itemInfo = new JSONObject();
                itemInfo.put( "shop", item.shopId );

                final JSONArray category = new JSONArray();
                category.put( item.category );
                itemInfo.put( "cat", category );

                itemInfo.put( "sku", item.sku );
                itemInfo.put( "clicked", item.clicked );
                items.put( itemInfo );
            }
            // The items array is attached only when the ad has at least one item.
            if ( items.length() > 0 )
            {
                adInfo.put( "items", items );
            }

        }
        catch ( final JSONException e )
        {
            SKLogger.log( LogType.ERROR, "Failed to create ad info.", e );
        }

        // The ad object is attached even if building it failed partway, so it may hold only some
        // of its fields.
        adEventMap.put( "ad", adInfo );

        return adEventMap;
    }

    /**
     * App events are identified only by their type string.
     */
    private HashMap<String, Object> createAppEventMap( final AppEvent event )
    {
        final HashMap<String, Object> appEventMap = new HashMap<String, Object>();
        appEventMap.put( "type", event.getAppEventTypeString() );
        return appEventMap;
    }

    /**
     * Only the type goes into the event map; the recommendation payload travels in the custom
     * array from createCustomParameterMap.
     */
    private HashMap<String, Object> createRecommendationEventMap( final RecommendationBaseEvent event )
    {
        final HashMap<String, Object> recommendationEventMap = new HashMap<String, Object>();
        recommendationEventMap.put( "type", event.getType() );
        return recommendationEventMap;
    }

    /**
     * All custom events share a single type; their details go through the custom parameters.
     */
    private HashMap<String, Object> createCustomEventMap( final CustomEvent event )
    {
        final HashMap<String, Object> customEventMap = new HashMap<String, Object>();
        customEventMap.put( "type", "custom_event" );
        return customEventMap;
    }

    /**
     * Joins the levels with slashes, for example {"a","b"} gives "a/b"; null or an empty array
     * gives an empty string.
     */
    private String concatSectionHierarchy( final String[] sectionHierarchy )
    {
        return ( sectionHierarchy != null ) && ( sectionHierarchy.length >= 1 ) ? TextUtils.join( "/", sectionHierarchy ) : "";
    }

    /**
     * Called by the engine on its dispatch schedule and by sendEvent after a successful live post.
     */
    @Override
    public void dispatch()
    {
        sendEventsFromQueue();
    }

    /**
     * Closes the cache once and clears the reference, so a second shutdown skips the close and
     * only calls the base class shutdown.
     */
    @Override
    public void shutdown()
    {
        if ( cacheHelper != null )
        {
            cacheHelper.close();
            cacheHelper = null;
        }
        super.shutdown();
    }

    /**
     * Builder class for {@link SAC}
     */
    public static class Builder
    {

        /**
         * Builder state is handed unchanged to the private constructor; site and siteId stay null
         * if never set.
         */
        private Context context;
        private String site;
        private String siteId;
        /**
         * The default matches the backend default, so Disappear content views are dropped unless
         * this is changed.
         */
        private ViewEventType supportedViewEventType = ViewEventType.APPEAR;
        /**
         * Strict mode defaults to false, the same value initializeFromConfigFile uses.
         */
        private boolean strictMode;

        public Builder( final Context context )
        {

            this.context = context;
        }

        /**
         * Defines site parameter for SAC
         */
        public Builder setSite( final String site )
        {
            this.site = site;
            return this;
        }

        /**
         * Defines site id parameter for SAC
         */
        public Builder setSiteId( final String siteId )
        {
            this.siteId = siteId;
            return this;
        }

        /**
         * This defines which type of content view event should sac backend listen and dispatch to sac.
         * By default it's send on appear event, if this is called with ViewEventType.DISAPPEAR, then it's send on disappear event.
         */
        public Builder setSupportedViewEventType( final ViewEventType viewEventType )
        {
            supportedViewEventType = viewEventType;
            return this;
        }

        public Builder setStrictMode( final boolean strictMode )
        {
            this.strictMode = strictMode;
            return this;
        }

        /**
         * Constructs and initializes SAC
         */
        public SAC build()
        {
            // Each build creates a new, fully initialized instance with its own cache helper and
            // session.
            return new SAC( context, site, siteId, supportedViewEventType, strictMode );
        }
    }

}
