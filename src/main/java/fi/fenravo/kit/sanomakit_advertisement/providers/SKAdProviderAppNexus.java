package fi.fenravo.kit.sanomakit_advertisement.providers;

import static fi.fenravo.kit.sanomakit_base.SKLogger.LogType.DEBUG;
import static fi.fenravo.kit.sanomakit_base.SKLogger.LogType.ERROR;
import static fi.fenravo.kit.sanomakit_base.SKLogger.LogType.WARNING;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.appnexus.opensdk.ANClickThroughAction;
import com.appnexus.opensdk.ANGDPRSettings;
import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdSize;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.AppEventListener;
import com.appnexus.opensdk.BannerAdView;
import com.appnexus.opensdk.InterstitialAdView;
import com.appnexus.opensdk.NativeAdRequest;
import com.appnexus.opensdk.NativeAdRequestListener;
import com.appnexus.opensdk.SDKSettings;
import com.appnexus.opensdk.transitionanimation.TransitionDirection;
import com.appnexus.opensdk.transitionanimation.TransitionType;
import com.appnexus.opensdk.utils.Settings;

import fi.fenravo.kit.sanomakit_advertisement.AdvertisementType;
import fi.fenravo.kit.sanomakit_advertisement.RatasAge;
import fi.fenravo.kit.sanomakit_advertisement.RatasGender;
import fi.fenravo.kit.sanomakit_advertisement.SKAdException;
import fi.fenravo.kit.sanomakit_advertisement.SKAdProvider;
import fi.fenravo.kit.sanomakit_advertisement.SKAdViewAlignment;
import fi.fenravo.kit.sanomakit_advertisement.SKAppNexusAdListener;
import fi.fenravo.kit.sanomakit_advertisement.SKAppNexusNativeAdListener;
import fi.fenravo.kit.sanomakit_analytics_base.Engine;
import fi.fenravo.kit.sanomakit_analytics_base.backend.Backend;
import fi.fenravo.kit.sanomakit_analytics_base.backend.BackendType;
import fi.fenravo.kit.sanomakit_analytics_krux.Krux;
import fi.fenravo.kit.sanomakit_base.InitializationException;
import fi.fenravo.kit.sanomakit_base.OnConsentChangedListener;
import fi.fenravo.kit.sanomakit_base.SKLogger;
import fi.fenravo.kit.sanomakit_base.FenravoKit;
import fi.fenravo.kit.sanomakit_base.util.LocationCollector;
import fi.fenravo.kit.sanomakit_glimr.GlimrManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of {@link SKAdProvider} using AppNexus SDK for putting
 * together an advertisement view in an app. The implementation supports features
 * such as RATAS, Custom KeyValues and Glimr.
 *
 * {@link #getView(Context)}
 * {@link #loadAd()}
 * {@link #onActivityResume()}
 * {@link #onActivityPause()}
 * {@link #onActivityDestroy()}
 */
public class SKAdProviderAppNexus implements SKAdProvider, OnConsentChangedListener {
    private static final String TAG = SKAdProviderAppNexus.class.getName();
    private static final String EXCEPTION_MESSAGE_NOT_INITIALIZED = "SKAdProviderAppNexus is not initialized. Initialize it either providing placementId or memberID and inventoryCode.";

    private static final String PT1_CUSTOM_PARAMETER_KEY = "pt1";
    private static final String RATAS_KEY_PREFIX = "kv";
    private static final String AD_CUSTOM_KEYWORDS_KRUX_SEGMENT_KEY = "ksg";
    /**
     * Prepended to keyword names for key-value targeting, e.g. "k" becomes "kw_k".
     */
    private static final String KEY_VALUE_CUSTOM_PARAMETER_KEY_PREFIX = "kw_";
    private static final String GLIMR_CUSTOM_PARAMETER_PREFIX = "g";
    private static final String RATAS_AGE_KEY = "kva001";
    private static final String RATAS_GENDER_KEY = "kva002";

    // Ordered list of keys to generate value of custom macro ("pt1") in the requests.
    private static final List<String> PT1_RATAS_KEYS = Arrays.asList(
            "a001", "a002", "a010", "a301", "a302", "a304", "a305", "a401", "a402", "a403", "a411",
            "a412", "a413", "a421", "a422", "a423", "a303", "info");

    // Ordered list of keys of Ratas related to Glimr to be used if Glimr is disabled.
    private static final List<String> RATAS_KEYS_FOR_GLIMR = Arrays.asList(
            "a101", "a102", "a103", "a104", "a105", "a106");

    /**
     * -1 marks that no member ID was given.
     */
    private int memberID = -1;
    private String inventoryCode;
    private String placementID;

    private String age;
    private String externalUid;
    /**
     * 30 s, i.e. 30000 ms. A value of 0 or less disables refresh and makes loadAd post the load
     * instead of calling it directly.
     */
    private int autoRefreshInterval = (int) TimeUnit.SECONDS.toMillis(30);
    private int adWidth = 320;
    private int adHeight = 50;
    private boolean shouldReloadOnResume = true;
    private ANClickThroughAction clickThroughAction;

    private boolean opensInNativeBrowser = true;

    private boolean resizeToFitContainer = false;
    private boolean expandToFitScreenWidth = false;
    private boolean landingPageLoadsInBackground = true;
    private boolean shouldServePSAs = false;

    private boolean loadAdOffscreen = false;

    private boolean enableCustomMacro = false;

    private boolean useGlimr = false;

    private boolean useKrux = false;

    private boolean shouldLoadIcon = false;
    private boolean shouldLoadImage = false;

    private AdView.GENDER gender = AdView.GENDER.UNKNOWN;
    private boolean showLoadingIndicator = true;

    private TransitionType transitionType = TransitionType.NONE;
    private TransitionDirection transitionDirection = TransitionDirection.UP;

    private long transitionDuration = 1000;

    private Engine.EngineListener engineListener;

    private int nativeDemandRendererId;

    /**
     * 10000 ms, i.e. 10 s before the close button appears.
     */
    private int interstitialCloseButtonDelay = 10000;
    private boolean interstitialDismissOnClick;
    /**
     * -1 means no auto-close. The value is handed to SKAppNexusAdListener.
     */
    private int interstitialAutoCloseDelay = -1;
    private int interstitialBackgroundColor;

    private boolean allowNativeDemand;
    private boolean allowVideoDemand;
    private int maxBannerWidth;
    private int maxBannerHeight;
    private ArrayList<AdSize> adSizes;

    private int locationDecimalDigitsNumber = 3;

    private HashMap<String, ArrayList<String>> glimrTags;

    private List<String> kruxSegments;

    private AdvertisementType advertisementType = AdvertisementType.BANNER;
    private List<Pair<String, String>> customKeyValues;

    private List<Pair<String, String>> customMacroKeyValues;
    private TargetingMode targetingMode = TargetingMode.BOTH;

    /**
     * The raw Ratas string in "key=value;key=value" form, replaced on every Engine change.
     */
    private String latestRatasAdKeyValues;

    private List<Integer> allowedDecimalDigitNumbers = Arrays.asList(-1, 2, 3, 4);

    private boolean locationCollectionDisabled = false;

    private boolean deviceDataCollectionDisabled = false;

    private SKAdViewAlignment alignment = SKAdViewAlignment.CENTER;

    @Nullable
    private AdView adView;

    private NativeAdRequest nativeAdRequest;
    private NativeAdRequestListener nativeAdRequestListener;

    private AdListener adListener;

    private AppEventListener appEventListener;

    /**
     * This wrapper reads appEventListener when each event arrives. A setAppEventListener call made
     * after getView still takes effect, and while the listener is null, events are dropped.
     */
    private AppEventListener providerAppEventListener = new AppEventListener() {
        @Override
        public void onAppEvent(AdView adView, String name, String data) {
            if (appEventListener == null) {
                return;
            }
            appEventListener.onAppEvent(adView, name, data);
        }
    };

    public SKAdProviderAppNexus(int memberID, @NonNull String inventoryCode) {
        this.memberID = memberID;
        this.inventoryCode = inventoryCode;
        init();
    }

    public SKAdProviderAppNexus(@NonNull String placementID) {
        this.placementID = placementID;
        init();
    }

    private void init() {
        // Runs at construction, so consent changes are received even before getView. The AAID is
        // refreshed again on every getView and on every Engine change.
        ensureOptInSettings();
        registerConsentListener();
    }

    private void ensureOptInSettings() {
        // enable location in the AppNexus SDK so that location can be provided to AppNexus.
        SDKSettings.setLocationEnabled(true);
        try {
            boolean aaidRestricted = Settings.getSettings().limitTrackingEnabled;
            // When limit-ad-tracking is on, the advertising ID is not passed. A single-space
            // placeholder is sent together with the restricted flag instead. Any failure,
            // including an uninitialized FenravoKit, is only logged.
            SDKSettings.setAAID(!aaidRestricted ? FenravoKit.getInstance().getAdvertisingId() : " ", aaidRestricted);
        } catch (Exception ex) {
            SKLogger.log(ERROR, "Failed to set AAID for AppNexus.", ex);
        }
    }

    private void registerRatasReceiver(final Context context) {
        try {
            // Takes the current Ratas string before subscribing, so the first request already
            // carries the current values.
            latestRatasAdKeyValues = Engine.getAdKV();

            // Order matters here: ensureOptInSettings switches SDK location on, and
            // setLocationIfAvailable, which runs after it, switches it back off when location may
            // not be sent or permission is missing. If the two calls were swapped, location would
            // stay enabled without consent.
            ensureOptInSettings();

            setLocationIfAvailable(context);

            if (engineListener != null) {
                Engine.removeListener(engineListener);
            }

            // Observe Engine so that we can set changing parameters like age and gender directly to ad
            engineListener = new Engine.EngineListener() {
                @Override
                public void onAdKVChanged(String adKV) {
                    // This switches SDK location on again, so setLocationIfAvailable has to stay
                    // below it in this callback.
                    ensureOptInSettings();

                    latestRatasAdKeyValues = adKV;

                    // Refreshes the keywords, location and consent on the existing AdView and
                    // NativeAdRequest. No new load is started here.
                    addRatasValuesIfRequired();
                    addGlimrTagsIfRequired();
                    addKruxSegmentsIfRequired();

                    if (enableCustomMacro) {
                        // add values to custom macro (pt1 parameter)
                        addCustomMacroKeyValues();
                    }

                    setLocationIfAvailable(context);

                    try {
                        // Consent is re-applied on every Engine change.
                        setConsentString(context, FenravoKit.getInstance().getLatestIABConsentString());
                    } catch (InitializationException ex) {
                        SKLogger.log(ERROR, "Failed to get IAB Consent String from FenravoKit.");
                    }
                }
            };
            Engine.addListener(engineListener);
        } catch (Exception ex) {
            // Any failure, including an uninitialized Engine, leaves no listener registered. Ratas
            // values then stay as they were last stored.
            SKLogger.log(ERROR, "Engine must be initialized before Ratas can be used.", ex);
        }
    }

    /**
     * Sets the auto refresh interval in ad view.
     * @param autoRefreshInterval The interval of auto refresh in milliseconds.
     *                            Use <= 0 for no refresh.
     * @return SKAdProviderAppNexus.
     */
    public SKAdProviderAppNexus setAutoRefreshInterval(int autoRefreshInterval) {
        this.autoRefreshInterval = autoRefreshInterval;
        return this;
    }

    /**
     * Sets the type of advertisement to SKAdProviderAppNexus.
     * @param advertisementType Type of advertisement (BANNER, INTERSTITIAL)
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setAdvertisementType(AdvertisementType advertisementType) {
        this.advertisementType = advertisementType;
        return this;
    }

    /**
     * Sets the delay of close button display for interstitials.
     * @param interstitialCloseButtonDelay Delay in milliseconds.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setInterstitialCloseButtonDelay(int interstitialCloseButtonDelay) {
        this.interstitialCloseButtonDelay = interstitialCloseButtonDelay;
        return this;
    }

    /**
     * Sets whether to dismiss interstitial on click.
     * @param interstitialDismissOnClick true to hide interstitial on click, false to not to hide.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setInterstitialDismissOnClick(boolean interstitialDismissOnClick) {
        this.interstitialDismissOnClick = interstitialDismissOnClick;
        return this;
    }

    /**
     * Sets the automatic closure time of interstitial.
     * @param interstitialAutoCloseDelay Delay in milliseconds. Use -1 for no auto-close.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setInterstitialAutoCloseDelay(int interstitialAutoCloseDelay) {
        this.interstitialAutoCloseDelay = interstitialAutoCloseDelay;
        return this;
    }

    /**
     * Sets the background color of the interstitial.
     * @param interstitialBackgroundColor Sets background color of the interstitial.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setInterstitialBackgroundColor(int interstitialBackgroundColor) {
        this.interstitialBackgroundColor = interstitialBackgroundColor;
        return this;
    }

    /**
     * Sets the size of the ad displayed on the screen, before loading the ad.
     * @param width The width of the ad.
     * @param height The height of the ad.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setAdSize(int width, int height) {
        this.adWidth = width;
        this.adHeight = height;
        return this;
    }

    public SKAdProviderAppNexus setAdSizes(ArrayList<AdSize> adSizes) {
        this.adSizes = adSizes;
        return this;
    }

    /**
     * Sets if ad can be reloaded when app is back in foreground from background.
     * @param shouldReloadOnResume true to reload, false otherwise. Default is true.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setShouldReloadOnResume(boolean shouldReloadOnResume) {
        this.shouldReloadOnResume = shouldReloadOnResume;
        return this;
    }

    /**
     * @param opensInNativeBrowser Sets if landing page opens in native browser.
     * @deprecated Click through action can be set using
     * {@link #setClickThroughAction(ANClickThroughAction)} instead.
     * @return SKAdProviderAppNexus
     */
    @Deprecated
    public SKAdProviderAppNexus setOpensInNativeBrowser(boolean opensInNativeBrowser) {
        this.opensInNativeBrowser = opensInNativeBrowser;
        return this;
    }

    /**
     * Sets if the ad can be resized to fit container.
     * @param resizeToFitContainer true to resize, false otherwise.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setResizeToFitContainer(boolean resizeToFitContainer) {
        this.resizeToFitContainer = resizeToFitContainer;
        return this;
    }

    /**
     * Sets if banner should expand to full width of screen when shown rich media.
     * @param expandToFitScreenWidth true to expand to fit width of container.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setExpandToFitScreenWidth(boolean expandToFitScreenWidth) {
        this.expandToFitScreenWidth = expandToFitScreenWidth;
        return this;
    }

    /**
     * Sets if should serve public service ads.
     * @param shouldServePSAs true if should serve PSA ads. False otherwise.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setShouldServePSAs(boolean shouldServePSAs) {
        this.shouldServePSAs = shouldServePSAs;
        return this;
    }

    /**
     * Sets if ad should be loaded offscreen.
     * @param loadAdOffscreen true if should load ad offscreen.
     * @return SKAdProviderAppNexus
     *
     * @deprecated Add {@link #loadAd()} into ViewTreeObserver.OnGlobalLayoutListener
     * so that ad is loaded when UI layout is finished.
     */
    @Deprecated
    public SKAdProviderAppNexus setLoadAdOffscreen(boolean loadAdOffscreen) {
        this.loadAdOffscreen = loadAdOffscreen;
        return this;
    }

    /**
     * Sets if the custom macro ("pt1" parameter) should be used or not
     * @param enableCustomMacro true if this function of AppNexus should be used. false otherwise
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setEnableCustomMacro(boolean enableCustomMacro) {
        this.enableCustomMacro = enableCustomMacro;
        return this;
    }

    /**
     * Sets if should use Glimr or not
     * @param useGlimr true if Glimr should be used otherwise false
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setUseGlimr(boolean useGlimr) {
        this.useGlimr = useGlimr;
        if (useGlimr) {
            updateGlimrTags();
        }

        return this;
    }

    /**
     * Set if should use Krux or not
     * @param useKrux true if Krux should be used otherwise false.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setUseKrux(boolean useKrux) {
        this.useKrux = useKrux;
        if (useKrux) {
            updateKruxSegments();
        }
        return this;
    }

    private void updateGlimrTags() {
        try {
            Class.forName(GlimrManager.class.getName());
            glimrTags = GlimrManager.getMapOfTags();
        } catch (ClassNotFoundException ex) {
            SKLogger.log(ERROR, "Glimr cannot be found on path.", ex);
            // Glimr stays off for all later calls until setUseGlimr(true) is called again.
            useGlimr = false;
        }
    }

    private void updateKruxSegments() {
        try {
            Class.forName(Krux.class.getName());
        } catch (ClassNotFoundException ex) {
            SKLogger.log(ERROR, "Krux cannot be found.", ex);
            // Krux stays off for later calls until setUseKrux(true) is called again.
            useKrux = false;
        }

        if (!useKrux) {
            return;
        }

        try {
            Krux krux = (Krux) Engine.getInstance().getBackend(BackendType.KRUX);
            String[] segmentsArray = krux != null ? krux.getSegmentArray() : null;
            // A null or empty segment array returns without clearing kruxSegments, so segments
            // from an earlier read are still sent.
            if (segmentsArray == null || segmentsArray.length == 0) {
                return;
            }

            kruxSegments = new ArrayList<>(Arrays.asList(segmentsArray));
        } catch (Backend.BackEndInitializationException|NullPointerException ex) {
            SKLogger.log(ERROR, "Failed to update Krux segment in ad provider. Krux backend is not available", ex);
            useKrux = false;
        }
    }

    /**
     * Sets key-values to be added to ad.
     * @param customKeyValues List of key-values to be added to ad.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setCustomKeyValues(List<Pair<String, String>> customKeyValues) {
        // Values separated by "," are split into separate key-value pairs.
        if (customKeyValues != null && !customKeyValues.isEmpty()) {
            for (Pair<String, String> customKeyValue : customKeyValues) {
                if (TextUtils.isEmpty(customKeyValue.second)) {
                    continue;
                }

                // Example: ("k", "a,b") is stored as ("k", "a") and ("k", "b"). Pairs with an
                // empty value are skipped.
                addCustomKeyValues(customKeyValue.first, Arrays.asList(customKeyValue.second.split(",")));
            }

            return this;
        }

        // Only a null or empty list reaches this point, and it replaces (clears) everything
        // stored. A non-empty list returns above after appending through addCustomKeyValues, so
        // earlier pairs are kept rather than replaced.
        this.customKeyValues = customKeyValues;

        return this;
    }

    /**
     * Adds a single key with a list of values to be added to ad.
     * @param key Key for the value.
     * @param values List of values
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus addCustomKeyValues(String key, List<String> values) {
        // The list is created even when the arguments are rejected below, so after any call
        // customKeyValues is non-null.
        if (this.customKeyValues == null) {
            this.customKeyValues = new ArrayList<>();
        }

        if (TextUtils.isEmpty(key) || values == null || values.isEmpty()) {
            return this;
        }

        for (String value : values) {
            customKeyValues.add(new Pair<>(key, value));
        }

        return this;
    }

    /**
     * Sets key-values to be added to "pt1" custom macro parameter of the ad.
     * Please note that "pt1" value includes keys generated from Ratas too.
     * @param customMacroKeyValues List of key-values to be added to ad custom macro.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setCustomMacroKeyValues(List<Pair<String, String>> customMacroKeyValues) {
        this.customMacroKeyValues = customMacroKeyValues;
        return this;
    }

    /**
     * Sets if landing page should be loaded into background.
     * @param landingPageLoadsInBackground true if landing page will be loaded into background.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setLandingPageLoadsInBackground(boolean landingPageLoadsInBackground) {
        this.landingPageLoadsInBackground = landingPageLoadsInBackground;
        return this;
    }

    /**
     * Sets if the icon defined in ad should be loaded.
     * @param shouldLoadIcon True if icon should be loaded if defined.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setShouldLoadIcon(boolean shouldLoadIcon) {
        this.shouldLoadIcon = shouldLoadIcon;
        return this;
    }

    /**
     * Sets if image defined in ad should be loaded.
     * @param shouldLoadImage True if image should be loaded if defined.
     * @return SKAdProviderAppNexus.
     */
    public SKAdProviderAppNexus setShouldLoadImage(boolean shouldLoadImage) {
        this.shouldLoadImage = shouldLoadImage;
        return this;
    }

    /**
     * Sets the targeting mode for ad requests.
     * @param targetingMode Targeting mode for ad requests.
     * @return SKAdProviderAppNexus.
     */
    public SKAdProviderAppNexus setTargetingMode(TargetingMode targetingMode) {
        this.targetingMode = targetingMode;
        return this;
    }

    /**
     * Instructs ads to use https instead of http.
     */
    public SKAdProviderAppNexus useHttps() {
        SDKSettings.useHttps(true);
        return this;
    }

    /**
     * Sets the decimal digits number for location coordinates that are sent in ad requests' parameters.
     * Currently, the default is 3 for the size of several meters area (like 42.368, -84.012). To change this value use -1 for full precision (like 42.3677334, -84.0115814).
     * @param decimalDigitsNumber The decimal digits number. Use number 2, 3, 4 or -1.
     * @return SKAdProviderAppNexus.
     */
    public SKAdProviderAppNexus setLocationDecimalDigitsNumber(int decimalDigitsNumber) {
        // Values other than -1, 2, 3 and 4 are logged and ignored, and the previous setting
        // (default 3) stays.
        if (!allowedDecimalDigitNumbers.contains(decimalDigitsNumber)) {
            Log.e(TAG, "The given location decimal digits number is not allowed. Possible options: " + allowedDecimalDigitNumbers.toString());
            return this;
        }

        this.locationDecimalDigitsNumber = decimalDigitsNumber;

        return this;
    }

    /**
     * Disable collection of location data
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus disableLocationCollection() {
        locationCollectionDisabled = true;
        return this;
    }

    /**
     * Disable collection of device data
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus disableDeviceDataCollection() {
        deviceDataCollectionDisabled = true;
        return this;
    }

    /**
     * Sets the age of the user.
     * @param age Age of the user.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setAge(String age) {
        this.age = age;

        return this;
    }

    /**
     * Sets the gender of the user.
     * @param gender Either UNKNOWN (default), MALE or FEMALE.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setGender(AdView.GENDER gender) {
        this.gender = gender;
        return this;
    }

    /**
     * Sets the click through action of the created SDK provider.
     * @param clickThroughAction The click through action.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setClickThroughAction(ANClickThroughAction clickThroughAction) {
        this.clickThroughAction = clickThroughAction;
        return this;
    }

    /**
     * Sets external user ID if available.
     * @param externalUid User ID per Publisher/Reseller.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setExternalUid(String externalUid) {
        this.externalUid = externalUid;
        return this;
    }

    /**
     * Sets if loading indicator should be shown when ad is loading.
     * @param showLoadingIndicator true to show, otherwise false.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setShowLoadingIndicator(boolean showLoadingIndicator) {
        this.showLoadingIndicator = showLoadingIndicator;
        return this;
    }

    /**
     * Sets the transition animation type of banner.
     * @param transitionType Transition animation type of banner.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setTransitionType(TransitionType transitionType) {
        this.transitionType = transitionType;
        return this;
    }

    /**
     * Set the transition direction of banner.
     * @param transitionDirection Transition direction.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setTransitionDirection(TransitionDirection transitionDirection) {
        this.transitionDirection = transitionDirection;
        return this;
    }

    /**
     * Sets the transition duration of banner.
     * @param transitionDuration Duration in milliseconds.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setTransitionDuration(long transitionDuration) {
        this.transitionDuration = transitionDuration;
        return this;
    }

    /**
     * Sets the alignment of the ad in its parent layout.
     * @param alignment Alignment of the ad in its parent layout.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setAlignment(SKAdViewAlignment alignment) {
        this.alignment = alignment;
        return this;
    }

    /**
     * Sets whether native demand can be shown in the ad.
     * @param allowNativeDemand True if native demand can be shown in the ad.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setAllowNativeDemand(boolean allowNativeDemand) {
        this.allowNativeDemand = allowNativeDemand;
        return this;
    }

    /**
     * Sets the renderer ID used for native demand.
     * @param nativeDemandRendererId The renderer ID to show the native demand.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setNativeDemandRendererId(int nativeDemandRendererId) {
        this.nativeDemandRendererId = nativeDemandRendererId;
        return this;
    }

    /**
     * Sets if video demand can be shown in the ad.
     * @param allowVideoDemand True if video demand banner can be shown in the ad.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setAllowVideoDemand(boolean allowVideoDemand) {
        this.allowVideoDemand = allowVideoDemand;
        return this;
    }

    /**
     * Sets the max width of a rich media ad that may be presented by the ad server.
     * @param maxBannerWidth The maximum width of a rich media ad that may be presented by the ad server.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setMaxBannerWidth(int maxBannerWidth) {
        this.maxBannerWidth = maxBannerWidth;
        return this;
    }

    /**
     * Sets the max height of a rich media ad that may be presented by the ad server.
     * @param maxBannerHeight The maximum height of a rich media ad that may be presented by the ad server.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setMaxBannerHeight(int maxBannerHeight) {
        this.maxBannerHeight = maxBannerHeight;
        return this;
    }

    /**
     * Sets listener for Ad events by the creator of ad view.
     * @param adListener Listener for Ad events.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setAdListener(AdListener adListener) {
        this.adListener = adListener;
        return this;
    }

    /**
     * Sets listener for NativeAdRequest events by the creator of ad view.
     * @param nativeAdRequestListener The native ad request listener.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setNativeAdRequestListener(NativeAdRequestListener nativeAdRequestListener) {
        this.nativeAdRequestListener = nativeAdRequestListener;
        return this;
    }

    /**
     * Sets listener for custom messages sent by creative to running application.
     * @param appEventListener The listener for custom messages.
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setAppEventListener(AppEventListener appEventListener) {
        this.appEventListener = appEventListener;
        return this;
    }

    /**
     * Sets the IAB consent string for the request.
     * Following is from AppNexus documentation:
     * It should always be set after the user has completed the consent flow. Refer to documentation for Consent String Format
     * Use the value of an empty String to indicate that user has opted-out of consent
     *
     * @param consentString The consent string.
     * @param context the context
     * @return SKAdProviderAppNexus
     */
    public SKAdProviderAppNexus setConsentString(@NonNull Context context, String consentString) {
        boolean isUseIABConsent;
        try {
            // If FenravoKit is not initialized, IAB is treated as off, so the GDPR settings are
            // reset and consent is marked not required.
            isUseIABConsent = FenravoKit.getInstance().isUseIABConsent();
        } catch (InitializationException ex) {
            isUseIABConsent = false;
            SKLogger.log(ERROR, "FenravoKit not initialized when setting IAB consent string to AppNexus.");
        }

        if (isUseIABConsent) {
            // If IAB usage is on, consent is required and the given consent string is passed to AppNexus
            ANGDPRSettings.setConsentRequired(context, true);
            ANGDPRSettings.setConsentString(context, consentString);
        } else {
            // If IAB usage is off, we disable consent and reset the consent string
            ANGDPRSettings.reset(context);
            ANGDPRSettings.setConsentRequired(context, false);
        }

        return this;
    }

    /**
     * Use Ratas if Engine.USE_RATAS is true.
     * @param context Context of the caller
     */
    private void useRatas(Context context) {
        registerRatasReceiver(context);
    }

    /**
     * Creates NativeAdRequest if NATIVE ad is needed.
     * @return SKAdProviderAppNexus.
     */
    public SKAdProviderAppNexus createNativeAdRequest(Context context) throws SKAdException {
        // The type is switched to NATIVE before the identity check, so it stays NATIVE even if the
        // exception below is thrown. loadAd then goes through requestNativeAd, and getView no
        // longer sets a placement.
        this.advertisementType = AdvertisementType.NATIVE;

        // Same identity rule as for AdView: placementID first, then memberID with inventoryCode.
        if (!TextUtils.isEmpty(placementID)) {
            this.nativeAdRequest = new NativeAdRequest(context, placementID);
        } else if (memberID != -1 && !TextUtils.isEmpty(inventoryCode)) {
            this.nativeAdRequest = new NativeAdRequest(context, inventoryCode, memberID);
        } else {
            SKAdException ex = new SKAdException(EXCEPTION_MESSAGE_NOT_INITIALIZED);
            throw ex;
        }

        if (!TextUtils.isEmpty(this.age)) {
            this.nativeAdRequest.setAge(this.age);
        }

        if (!TextUtils.isEmpty(this.externalUid)) {
            this.nativeAdRequest.setExternalUid(this.externalUid);
        }

        if (this.clickThroughAction != null) {
            this.nativeAdRequest.setClickThroughAction(this.clickThroughAction);
        }

        // 0 means no renderer ID was given.
        if (this.nativeDemandRendererId != 0) {
            this.nativeAdRequest.setRendererId(this.nativeDemandRendererId);
        }

        this.nativeAdRequest.setGender(this.gender);
        this.nativeAdRequest.setOpensNativeBrowser(this.opensInNativeBrowser);
        this.nativeAdRequest.shouldLoadIcon(this.shouldLoadIcon);
        this.nativeAdRequest.shouldLoadImage(this.shouldLoadImage);
        // The listener is captured at creation, so a later setNativeAdRequestListener does not
        // reach this request.
        this.nativeAdRequest.setListener(new SKAppNexusNativeAdListener(nativeAdRequestListener));

        // nativeAdRequest must already be assigned here, because the keyword helpers write into
        // it.
        addAdditionalDataToRequest(context);

        return this;
    }

    @Override
    public View getView(@NonNull Context context) throws SKAdException {
        ensureOptInSettings();

        if (this.advertisementType == AdvertisementType.INTERSTITIAL) {
            adView = new InterstitialAdView(context);
        } else {
            adView = new BannerAdView(context);
        }

        initializeAdView();
        applyAdViewSettings();
        applyBannerAlignment();
        addAdditionalDataToRequest(context);

        // Unlike the app event wrapper, this captures this.adListener now. A later setAdListener
        // does not reach a view that has already been built.
        SKAppNexusAdListener adListener = new SKAppNexusAdListener(this.advertisementType, this.adListener, interstitialAutoCloseDelay);
        adView.setAdListener(adListener);
        adView.setAppEventListener(this.providerAppEventListener);

        return adView;
    }

    private void addAdditionalDataToRequest(Context context) {
        addCustomKeyValues();

        if (Engine.USE_RATAS) {
            // This has to run before addRatasValuesIfRequired, because it loads
            // latestRatasAdKeyValues from Engine. When Engine.USE_RATAS is false that field keeps
            // its earlier value, so on a fresh provider no Ratas keywords and no Ratas part of pt1
            // are sent.
            useRatas(context);
        }

        addRatasValuesIfRequired();

        addGlimrTagsIfRequired();

        addKruxSegmentsIfRequired();

        if (enableCustomMacro) {
            // add values to custom macro (pt1 parameter)
            addCustomMacroKeyValues();
        }

        // This must run after the ensureOptInSettings call in getView, which enables SDK location
        // unconditionally. Only this call disables it again when location data is not allowed.
        setLocationIfAvailable(context);

        try {
            setConsentString(context, FenravoKit.getInstance().getLatestIABConsentString());
        } catch (InitializationException ex) {
            SKLogger.log(ERROR, "Failed to get IAB Consent String from FenravoKit.");
        }
    }

    /**
     * Initialize AdView by providing PlacementID or MemberID with InventoryCode.
     * @throws SKAdException When SDKProvider is not initialized.
     */
    private void initializeAdView() throws SKAdException {
        // If the AdvertisementType is NATIVE, then the Advertisement will be initialized when requesting the native ad.
        if (advertisementType == AdvertisementType.NATIVE) {
            SKLogger.log(DEBUG, "Native ad request won't create AdView.");
            return;
        }

        // adView is assigned in getView just before this call, so this check only guards other
        // callers.
        if (adView == null) {
            throw new SKAdException("AdView is not available at initialization.");
        }

        // placementID takes precedence. Otherwise both a memberID other than -1 and a non-empty
        // inventoryCode are required, or the call throws.
        if (!TextUtils.isEmpty(placementID)) {
            adView.setPlacementID(placementID);
        } else if (memberID != -1 && !TextUtils.isEmpty(inventoryCode)) {
            adView.setInventoryCodeAndMemberID(memberID, inventoryCode);
        } else {
            SKAdException ex = new SKAdException(EXCEPTION_MESSAGE_NOT_INITIALIZED);
            throw ex;
        }
    }

    private void applyAdViewSettings() {
        if (adView == null) {
            return;
        }

        adView.setOpensNativeBrowser(opensInNativeBrowser);
        adView.setLoadsInBackground(landingPageLoadsInBackground);
        adView.setShouldServePSAs(shouldServePSAs);
        // SDKSettings is process-wide, so this digit count applies to every AppNexus request. The
        // native path never calls this method, so native requests use whatever value was set last.
        SDKSettings.setLocationDecimalDigits(locationDecimalDigitsNumber);

        if (!TextUtils.isEmpty(age)) {
            adView.setAge(age);
        }

        adView.setGender(gender);

        if (clickThroughAction != null) {
            adView.setClickThroughAction(clickThroughAction);
        }

        if (!TextUtils.isEmpty(externalUid)) {
            adView.setExternalUid(externalUid);
        }

        adView.setShowLoadingIndicator(showLoadingIndicator);

        if (advertisementType == AdvertisementType.INTERSTITIAL) {
            // A non-empty adSizes list wins. Otherwise the single adWidth x adHeight size is used,
            // 320x50 by default.
            if (adSizes != null && !adSizes.isEmpty()) {
                ((InterstitialAdView)adView).setAllowedSizes(adSizes);
            } else {
                ((InterstitialAdView)adView).setAllowedSizes(new ArrayList<>(Collections.singletonList(new AdSize(adWidth, adHeight))));
            }

            ((InterstitialAdView)adView).setCloseButtonDelay(interstitialCloseButtonDelay);
            ((InterstitialAdView) adView).setDismissOnClick(interstitialDismissOnClick);

            // 0 is treated as unset, so the SDK background stays. A color int of 0 can never be
            // applied this way.
            if (interstitialBackgroundColor != 0) {
                ((InterstitialAdView) adView).setBackgroundColor(interstitialBackgroundColor);
            }
        } else {
            ((BannerAdView)adView).setAutoRefreshInterval(autoRefreshInterval);
            // Same precedence as for interstitials: adSizes first, otherwise adWidth x adHeight.
            if (adSizes != null && !adSizes.isEmpty()) {
                ((BannerAdView)adView).setAdSizes(adSizes);
            } else {
                ((BannerAdView)adView).setAdSize(adWidth, adHeight);
            }

            // A max size is applied only when both dimensions are positive. The default 0 leaves
            // it unset.
            if (maxBannerWidth > 0 && maxBannerHeight > 0) {
                ((BannerAdView)adView).setMaxSize(maxBannerWidth, maxBannerHeight);
            }

            ((BannerAdView)adView).setAllowNativeDemand(allowNativeDemand, nativeDemandRendererId);
            ((BannerAdView)adView).setAllowVideoDemand(allowVideoDemand);
            ((BannerAdView) adView).setShouldReloadOnResume(shouldReloadOnResume);
            ((BannerAdView) adView).setResizeAdToFitContainer(resizeToFitContainer);
            ((BannerAdView) adView).setExpandsToFitScreenWidth(expandToFitScreenWidth);
            ((BannerAdView) adView).setTransitionType(transitionType);
            ((BannerAdView) adView).setTransitionDirection(transitionDirection);
            ((BannerAdView) adView).setTransitionDuration(transitionDuration);
        }
    }

    private void applyBannerAlignment() {
        // Alignment applies only to the BANNER type. Any other type returns without touching the
        // view.
        if (adView == null || advertisementType != AdvertisementType.BANNER) {
            return;
        }

        switch (alignment) {
            case TOP_LEFT:
                ((BannerAdView) adView).setAdAlignment(BannerAdView.AdAlignment.TOP_LEFT);
                break;

            case TOP_CENTER:
                ((BannerAdView) adView).setAdAlignment(BannerAdView.AdAlignment.TOP_CENTER);
                break;

            case TOP_RIGHT:
                ((BannerAdView) adView).setAdAlignment(BannerAdView.AdAlignment.TOP_RIGHT);
                break;

            case CENTER_LEFT:
                ((BannerAdView) adView).setAdAlignment(BannerAdView.AdAlignment.CENTER_LEFT);
                break;

            case CENTER_RIGHT:
                ((BannerAdView) adView).setAdAlignment(BannerAdView.AdAlignment.CENTER_RIGHT);
                break;

            case BOTTOM_LEFT:
                ((BannerAdView) adView).setAdAlignment(BannerAdView.AdAlignment.BOTTOM_LEFT);
                break;

            case BOTTOM_CENTER:
                ((BannerAdView) adView).setAdAlignment(BannerAdView.AdAlignment.BOTTOM_CENTER);
                break;

            case BOTTOM_RIGHT:
                ((BannerAdView) adView).setAdAlignment(BannerAdView.AdAlignment.BOTTOM_RIGHT);
                break;

            // CENTER, and any value not listed above, is centered.
            default:
                ((BannerAdView) adView).setAdAlignment(BannerAdView.AdAlignment.CENTER);
                break;
        }
    }

    private void addCustomKeyValues() {
        if (customKeyValues == null || customKeyValues.isEmpty()) {
            return;
        }

        // The targeting mode decides the keyword names. SEGMENT_TARGETING sends the raw key,
        // KEY_VALUE_TARGETING sends "kw_" + key, and BOTH sends both. Example: ("k", "v") under
        // BOTH adds k=v and kw_k=v.
        addCustomSegmentParameters(targetingMode == TargetingMode.SEGMENT_TARGETING || targetingMode == TargetingMode.BOTH);
        addCustomKeyValueParameters(targetingMode == TargetingMode.KEY_VALUE_TARGETING || targetingMode == TargetingMode.BOTH);
    }

    private void addCustomSegmentParameters(boolean enable) {
        if (!enable) {
            return;
        }

        for (Pair<String,String> keyValue : customKeyValues) {
            if (adView != null) {
                adView.addCustomKeywords(keyValue.first, keyValue.second);
            }

            if (nativeAdRequest != null) {
                nativeAdRequest.addCustomKeywords(keyValue.first, keyValue.second);
            }
        }
    }

    private void addCustomKeyValueParameters(boolean enable){
        if (!enable) {
            return;
        }

        for (Pair<String,String> keyValue : customKeyValues) {
            if (adView != null) {
                adView.addCustomKeywords(KEY_VALUE_CUSTOM_PARAMETER_KEY_PREFIX + keyValue.first, keyValue.second);
            }

            if (nativeAdRequest != null) {
                nativeAdRequest.addCustomKeywords(KEY_VALUE_CUSTOM_PARAMETER_KEY_PREFIX + keyValue.first, keyValue.second);
            }
        }
    }

    /**
     * Adds key-values for custom macro parameter of ad.
     */
    private void addCustomMacroKeyValues() {
        List<Pair<String, String>> allCustomMacroKeyValues = new ArrayList<>();

        // pt1 combines the Ratas pairs whose stripped key is in PT1_RATAS_KEYS with the caller's
        // customMacroKeyValues.
        Map<String, String> ratasMap = parseRatasKeyValues();
        parseRatasCustomMacroData(ratasMap, allCustomMacroKeyValues);

        if (this.customMacroKeyValues != null && !this.customMacroKeyValues.isEmpty()) {
            allCustomMacroKeyValues.addAll(this.customMacroKeyValues);
        }

        // Nothing is added to the request when there are neither Ratas pairs nor caller pairs.
        if (allCustomMacroKeyValues.isEmpty()) {
            return;
        }

        sortCustomMacroData(allCustomMacroKeyValues);

        List<String> additionalValues = new ArrayList<>();

        for (Pair<String,String> keyValue : allCustomMacroKeyValues) {
            // Pairs with an empty key or value are dropped after sorting, so they never appear in
            // the joined string.
            if (TextUtils.isEmpty(keyValue.first) || TextUtils.isEmpty(keyValue.second)) {
                continue;
            }

            // Each pair becomes "key:value", and the pairs are joined with ";", e.g.
            // "a001:x;a002:y;own:z".
            additionalValues.add(keyValue.first + ":" + keyValue.second);
        }

        if (additionalValues.isEmpty()) {
            return;
        }

        // The same pt1 string goes to whichever of AdView and NativeAdRequest exists.
        if (adView != null) {
            adView.addCustomKeywords(PT1_CUSTOM_PARAMETER_KEY, TextUtils.join(";", additionalValues));
        }

        if (nativeAdRequest != null) {
            nativeAdRequest.addCustomKeywords(PT1_CUSTOM_PARAMETER_KEY, TextUtils.join(";", additionalValues));
        }
    }

    private void parseRatasCustomMacroData(Map<String, String> ratasData, List<Pair<String, String>> customMacroData) {
        if (ratasData == null || ratasData.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> ratasEntry : ratasData.entrySet()) {
            String key = ratasEntry.getKey();
            if (TextUtils.isEmpty(key)) {
                continue;
            }

            if (key.startsWith(RATAS_KEY_PREFIX)) {
                key = key.replace(RATAS_KEY_PREFIX, "");
            }

            // Only keys listed in PT1_RATAS_KEYS enter pt1, e.g. "kva001" is kept as "a001". All
            // other keys are dropped.
            if (!PT1_RATAS_KEYS.contains(key)) {
                continue;
            }

            customMacroData.add(new Pair<>(key, ratasEntry.getValue()));
        }
    }

    private void sortCustomMacroData(List<Pair<String, String>> customMacroData) {
        if (customMacroData == null || customMacroData.isEmpty()) {
            return;
        }

        Collections.sort(customMacroData, new Comparator<Pair<String, String>>() {
            @Override
            public int compare(Pair<String, String> entry1, Pair<String, String> entry2) {
                int index1 = PT1_RATAS_KEYS.indexOf(entry1.first);
                int index2 = PT1_RATAS_KEYS.indexOf(entry2.first);
                // Keys not in PT1_RATAS_KEYS map to Integer.MAX_VALUE and sort after every known
                // Ratas key. Collections.sort is stable, so caller-supplied macro pairs keep the
                // order they were given in.
                index1 = index1 == -1 ? Integer.MAX_VALUE : index1;
                index2 = index2 == -1 ? Integer.MAX_VALUE : index2;
                if (index1 < index2) {
                    return -1;
                } else if (index1 == index2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
    }

    private void addRatasValuesIfRequired() {
        // Ratas keywords are sent only when device data may be sent.
        if (!canSendDeviceData()) {
            return;
        }

        Map<String, String> ratasKeyValuesMap = parseRatasKeyValues();
        if (ratasKeyValuesMap == null || ratasKeyValuesMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String,String> adKV : ratasKeyValuesMap.entrySet()) {
            String key = adKV.getKey();

            // Age and gender keys are matched on the full key, before "kv" is stripped. These
            // calls only update the age and gender fields. The current AdView or NativeAdRequest
            // has already had those fields applied, so Ratas age and gender reach the next getView
            // or createNativeAdRequest.
            if (RATAS_AGE_KEY.equals(key)) {
                setAgeFromRatas(adKV.getValue());
            }

            if (RATAS_GENDER_KEY.equals(key)) {
                setGenderFromRatas(adKV.getValue());
            }

            if (TextUtils.isEmpty(key)) {
                continue;
            }

            if (key.startsWith(RATAS_KEY_PREFIX)) {
                // Strips "kv" so Ratas keys match the unprefixed names, e.g. "kva301" is sent as
                // "a301".
                key = key.replace(RATAS_KEY_PREFIX,"");
            }

            addCustomKeywordsToAd(key, adKV.getValue());

            if (!useGlimr && RATAS_KEYS_FOR_GLIMR.contains(key)) {
                // With Glimr off, the keys in RATAS_KEYS_FOR_GLIMR are sent a second time with "g"
                // in place of the first letter, e.g. "a101" is also sent as "g101".
                addCustomKeywordsToAd(GLIMR_CUSTOM_PARAMETER_PREFIX + key.substring(1), adKV.getValue());
            }
        }
    }

    private void addGlimrTagsIfRequired() {
        // Glimr tags follow the same device data rule as Ratas values.
        if (!canSendDeviceData()) {
            return;
        }

        if (useGlimr) {
            updateGlimrTags();
        }

        // The tags are re-read on every call while Glimr is enabled. If updateGlimrTags cannot
        // find Glimr, useGlimr has become false and the tags are skipped.
        if (!useGlimr || glimrTags == null || glimrTags.isEmpty()) {
            return;
        }

        for (Map.Entry<String, ArrayList<String>> entry : glimrTags.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(RATAS_KEY_PREFIX)) {
                key = key.replace(RATAS_KEY_PREFIX,"");
            }

            addCustomKeywordsToAd(key, entry.getValue());
        }
    }

    private void addKruxSegmentsIfRequired() {
        // Krux segments follow the same device data rule as Ratas values.
        if (!canSendDeviceData()) {
            return;
        }

        if (useKrux) {
            updateKruxSegments();
        }

        if (!useKrux || kruxSegments == null || kruxSegments.isEmpty()) {
            return;
        }

        for (String segment: kruxSegments) {
            if (adView != null) {
                adView.addCustomKeywords(AD_CUSTOM_KEYWORDS_KRUX_SEGMENT_KEY, segment);
            }

            if (nativeAdRequest != null) {
                nativeAdRequest.addCustomKeywords(AD_CUSTOM_KEYWORDS_KRUX_SEGMENT_KEY, segment);
            }
        }
    }

    private void addCustomKeywordsToAd(String key, String value) {
        // Keywords need a target, so nothing is added before getView or createNativeAdRequest.
        if (adView == null && nativeAdRequest == null) {
            SKLogger.log(WARNING, "There is no available AdView and NativeAdRequest to add custom keywords.");
            return;
        }

        // Empty keys or values are dropped with a warning.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            SKLogger.log(WARNING, "There is no valid key or value for AdView or NativeAdRequest to add custom keywords.");
            return;
        }

        // Commas split the value, e.g. "a,b" becomes two keywords under the same key.
        addCustomKeywordsToAd(key, Arrays.asList(value.split(",")));
    }

    private void addCustomKeywordsToAd(String key, List<String> value) {
        if (adView == null && nativeAdRequest == null) {
            SKLogger.log(WARNING, "There is no available AdView and NativeAdRequest to add custom keywords.");
            return;
        }

        if (TextUtils.isEmpty(key) || value == null || value.isEmpty()) {
            SKLogger.log(WARNING, "There is no valid key or value for AdView or NativeAdRequest to add custom keywords.");
            return;
        }

        // Each value is sent once per enabled targeting mode, as raw key and/or "kw_" + key.
        for (String nextValue : value) {
            if (targetingMode == TargetingMode.SEGMENT_TARGETING || targetingMode == TargetingMode.BOTH) {
                addSegmentParametersToAd(key, nextValue);
            }

            if (targetingMode == TargetingMode.KEY_VALUE_TARGETING || targetingMode == TargetingMode.BOTH) {
                addKeyValueParametersToAd(key, nextValue);
            }
        }
    }

    private void addSegmentParametersToAd(String key, String value) {
        if (adView != null) {
            adView.addCustomKeywords(key, value);
        }

        if (nativeAdRequest != null) {
            nativeAdRequest.addCustomKeywords(key, value);
        }
    }

    private void addKeyValueParametersToAd(String key, String value) {
        if (adView != null) {
            adView.addCustomKeywords(KEY_VALUE_CUSTOM_PARAMETER_KEY_PREFIX + key, value);
        }

        if (nativeAdRequest != null) {
            nativeAdRequest.addCustomKeywords(KEY_VALUE_CUSTOM_PARAMETER_KEY_PREFIX + key, value);
        }
    }

    /**
     * An unrecognized Ratas value leaves the current age unchanged.
     */
    private void setAgeFromRatas(String ageGroupRatasValue) {
        if (TextUtils.isEmpty(ageGroupRatasValue)) {
            return;
        }

        RatasAge ratasAge = RatasAge.fromRatasValue(ageGroupRatasValue);
        if (ratasAge == null) {
            return;
        }

        setAge(ratasAge.getAge());
    }

    /**
     * An unrecognized Ratas value leaves the current gender unchanged.
     */
    private void setGenderFromRatas(String genderRatasValue) {
        if (TextUtils.isEmpty(genderRatasValue)) {
            return;
        }

        RatasGender ratasGender = RatasGender.fromRatasValue(genderRatasValue);

        if (ratasGender == null) {
            return;
        }

        setGender(ratasGender.getGender());
    }

    @Override
    public boolean loadAd() {
        if (this.advertisementType == AdvertisementType.NATIVE) {
            requestNativeAd();
            // Returns false for native loads even though the request has been sent.
            return false;
        }

        if (adView == null) {
            SKAdException e = new SKAdException(EXCEPTION_MESSAGE_NOT_INITIALIZED);
            SKLogger.log(ERROR, "Failed to load ad.", e);
            return false;
        }

        if (loadAdOffscreen) {
            adView.loadAdOffscreen();
            // Offscreen loading also returns false whatever the outcome.
            return false;
        }

        if (autoRefreshInterval <= 0) {
            // new Handler() binds to the calling thread's Looper, so this path needs a thread that
            // has one. The returned true only means the load was posted, not that it succeeded.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // This reads the adView field when the runnable runs, not when it was posted.
                    adView.loadAd();
                }
            });

            return true;
        } else {
            // With auto refresh on, the SDK's own result is returned.
            return adView.loadAd();
        }
    }

    private void requestNativeAd() {
        if (nativeAdRequest == null) {
            SKAdException e = new SKAdException(EXCEPTION_MESSAGE_NOT_INITIALIZED);
            SKLogger.log(ERROR, "Failed to load ad.", e);
            return;
        }

        nativeAdRequest.loadAd();
    }

    /**
     * Returns null rather than an empty map when no Ratas string is stored, so callers check for
     * both.
     */
    private Map<String, String> parseRatasKeyValues() {
        if (TextUtils.isEmpty(latestRatasAdKeyValues)) {
            return null;
        }

        String[] keyValues = latestRatasAdKeyValues.split(";");
        Map<String, String> keyValueMap = new HashMap<>();

        for (String keyValue : keyValues) {
            String[] segments = keyValue.split("=");
            String key = segments[0];
            // Only exact "key=value" pieces count. "k" and "k=" split into one segment and "k=v=w"
            // into three, so all of these are dropped. Example: "kva001=x;kva002=y;bad" gives
            // {kva001=x, kva002=y}. A repeated key overwrites the earlier value.
            String value = segments.length == 2 ? segments[1] : null;
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }

            keyValueMap.put(key, value);
        }

        return keyValueMap;
    }

    /**
     * Utility method to check locationPermission
     * @param context Context of the app
     */
    private boolean isLocationPermissionGranted(Context context) {
        // Either fine or coarse location permission is enough.
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) || (
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true if location data sending to ad partners is allowed
     * by the user.
     * @return True if location data sending is allowed, otherwise false.
     */
    private boolean canSendLocationData() {
        Engine engine = Engine.getInstance();
        // Without an Engine only the local switch decides. With one, the user's location opt-in
        // must also be true.
        if (engine == null) {
            return !locationCollectionDisabled;
        }

        return !locationCollectionDisabled && Engine.getInstance().isOptedInLocation();
    }

    /**
     * Returns true if device data sending to ad partners is allowed
     * by the user.
     * @return True if device data sending is allowed, otherwise false.
     */
    private boolean canSendDeviceData() {
        Engine engine = Engine.getInstance();
        // Without an Engine only the local switch decides. With one, the device ID opt-in must
        // also be true.
        if (engine == null) {
            return !deviceDataCollectionDisabled;
        }

        return !deviceDataCollectionDisabled && Engine.getInstance().isOptedInDeviceId();
    }

    private void setLocationIfAvailable(Context context) {
        if (!canSendLocationData() || !isLocationPermissionGranted(context)) {
            // Disable location when sending it is not allowed or the permission is missing
            SDKSettings.setLocationEnabled(false);
            return;
        }

        SDKSettings.setLocationEnabled(true);

        try {
            Location location = LocationCollector.instance().getLocation();
            // A null location returns without clearing anything, so a location passed to
            // SDKSettings earlier stays in place.
            if (location == null) {
                return;
            }

            SDKSettings.setLocation(location);
        } catch (LocationCollector.LocationCollectorInitializationException ex) {
            SKLogger.log(ERROR, "Failed to set location for AppNexus.", ex);
        }
    }

    @Override
    public void onConsentUseChanged(boolean isConsentUsed) {
        try {
            String consentString = FenravoKit.getInstance().getLatestIABConsentString();
            onConsentStringChanged(consentString);
        } catch (InitializationException ex) {
            SKLogger.log(ERROR, "Failed to update consent change in AdProvider", ex);
        }
    }

    @Override
    public void onConsentStringChanged(String consentString) {
        try {
            setConsentString(FenravoKit.getInstance().getContext(), consentString);
        } catch (InitializationException ex) {
            SKLogger.log(ERROR, "Failed to get context from FenravoKit", ex);
        }
    }

    @Override
    public void onActivityResume() {
        // Lifecycle calls do nothing until getView has created a view. Native requests receive
        // none of them.
        if (adView == null) {
            return;
        }

        adView.activityOnResume();
    }

    @Override
    public void onActivityPause() {
        if (adView == null) {
            return;
        }

        adView.activityOnPause();
    }

    private void registerConsentListener() {
        try {
            FenravoKit.getInstance().registerConsentChangedListener(this);
        } catch (InitializationException ex) {
            SKLogger.log(ERROR, "Failed to register AdProvider in FenravoKit to receiver consent change", ex);
        }
    }

    private void unregisterConsentListener() {
        try {
            FenravoKit.getInstance().unregisterConsentChangedListener(this);
        } catch (InitializationException ex) {
            SKLogger.log(ERROR, "Failed to unregister AdProvider in FenravoKit", ex);
        }
    }

    @Override
    public void onActivityDestroy() {
        if (adView == null) {
            return;
        }

        adView.activityOnDestroy();
    }

    @Override
    public void destroy() {
        // Unregistering first stops consent callbacks from reaching a destroyed provider.
        unregisterConsentListener();

        // The engine listener is no longer needed when the provider is destroyed.
        if (engineListener != null) {
            Engine.removeListener(engineListener);
            engineListener = null;
        }

        // A native-only provider has no view, so only its listeners are released.
        if (adView == null) {
            return;
        }

        adView.destroy();
    }

    /**
     * Selects which keyword names are sent: raw keys, "kw_"-prefixed keys, or both.
     */
    public enum TargetingMode {
        KEY_VALUE_TARGETING,
        SEGMENT_TARGETING,
        BOTH
    }
}
