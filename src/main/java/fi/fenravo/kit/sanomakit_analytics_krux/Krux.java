/*
 * Connects the analytics base to the Krux SDK's event aggregator. Initialization runs either
 * through the Builder or from a properties file. It stores the context and config id, prepares the
 * preference helper and a map from event class to transformer, then initializes the static
 * aggregator with a segments callback. sendData finds the transformer for an event's exact runtime
 * class, stamps the current user and ad ids on it, transforms the event and reports it as a page
 * view. Segments from the SDK are cached in a field and persisted, and getSegmentArray falls back
 * to the persisted copy when the cache is empty.
 */
package fi.fenravo.kit.sanomakit_analytics_krux;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.krux.androidsdk.aggregator.KruxConsentCallback;
import com.krux.androidsdk.aggregator.KruxSegments;
import com.krux.androidsdk.aggregator.SKKruxEventAggregator;

import fi.fenravo.kit.sanomakit_analytics_base.backend.Backend;
import fi.fenravo.kit.sanomakit_analytics_base.backend.BackendBase;
import fi.fenravo.kit.sanomakit_analytics_base.backend.BackendType;
import fi.fenravo.kit.sanomakit_analytics_base.events.ApplyJobEvent;
import fi.fenravo.kit.sanomakit_analytics_base.events.ArticleView;
import fi.fenravo.kit.sanomakit_analytics_base.events.ContactSellerEvent;
import fi.fenravo.kit.sanomakit_analytics_base.events.Event;
import fi.fenravo.kit.sanomakit_analytics_base.events.SearchView;
import fi.fenravo.kit.sanomakit_analytics_base.events.SectionView;
import fi.fenravo.kit.sanomakit_base.SKLogger;
import fi.fenravo.kit.sanomakit_base.FenravoKit;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;

/**
 * Integration for supporting Krux analytics.
 */
public class Krux extends BackendBase implements Backend {

    private static final String LOG_TAG = "KIT.Krux";

    /**
     * Keyed by exact event class, because sendData looks up event.getClass(); a subclass of a
     * listed event finds no transformer.
     */
    private Map<Class<? extends Event>, KruxEventTransformer<? extends Event>> eventTransformers;
    private Context context;

    /**
     * Cache filled by the segments callback or lazily from preferences by getSegmentArray.
     */
    private String[] segments;
    private String configId;

    private KruxSegments kruxSegmentsCallback;

    /**
     * Leaves context, config id and transformers unset until initializeFromConfigFile runs, so
     * events cannot be sent before that.
     */
    public Krux() {
        super(BackendType.KRUX.getDefaultPropertyName());
    }

    /**
     * Private constructor used by Builder.
     *
     * @param context Android context
     */
    private Krux(Context context, String configId, KruxConsentCallback kruxConsentCallback, boolean strictMode) {
        super(BackendType.KRUX.getDefaultPropertyName());
        initializeSelf(context, configId, kruxConsentCallback, strictMode);
    }

    @Override
    public BackendType getBackendType() {
        return BackendType.KRUX;
    }

    /**
     * The preference helper is initialized before the aggregator so that a segments callback
     * arriving after initialize can persist; setSegments drops data while preferences are unset.
     */
    private void initializeSelf(Context context, String configId, KruxConsentCallback kruxConsentCallback, boolean strictMode) {
        this.context = context;
        this.configId = configId;

        KruxPreferenceHelper.getInstance().init(context);
        // sendData reads this map, so it must exist before any event is sent; the same strict flag
        // goes to every transformer and, below, to the base class.
        prepareEventTransformers(strictMode);

        kruxSegmentsCallback = new KruxSegmentsCallbackImpl();

        SKKruxEventAggregator.initialize(context, configId, kruxSegmentsCallback,
                FenravoKit.DEBUG, kruxConsentCallback);

        setStrictMode(strictMode);

        log(LOG_TAG, "Krux initialized successfully with:");
        log(LOG_TAG, "\tConfigId: " + configId);
        log(LOG_TAG, "\tStrict mode: " + strictMode);
    }

    private void prepareEventTransformers(boolean strictMode) {
        eventTransformers = new HashMap<>();
        eventTransformers.put(ArticleView.class, new KruxArticleEventTransformer(strictMode));
        eventTransformers.put(SectionView.class, new KruxSectionEventTransformer(strictMode));
        eventTransformers.put(SearchView.class, new KruxSearchEventTransformer(strictMode));
        eventTransformers.put(ContactSellerEvent.class, new KruxContactSellerEventTransformer(strictMode));
        eventTransformers.put(ApplyJobEvent.class, new KruxApplyJobEventTransformer(strictMode));
    }

    /**
     * Fails with BackEndInitializationException when the properties are missing or lack a
     * non-empty configId; otherwise initializes with no consent callback and strict mode off.
     */
    @Override
    public Backend initializeFromConfigFile(Context context) throws BackEndInitializationException {
        this.context = context;

        Properties properties = getProperties(context);

        if (properties == null) {
            throw new BackEndInitializationException(
                    propertiesFileName + " could not be found.");
        }

        final String configId = properties.getProperty("configId");

        if (TextUtils.isEmpty(configId)) {
            // Basic configuration not done, so no point in trying to go further
            throw new BackEndInitializationException(
                    "configId not set in assets/krux.properties");
        }

        initializeSelf(context, configId, null, false);

        return this;
    }

    /**
     * Never returns null: the helper returns an empty array when nothing is stored, and an empty
     * result makes the next call read preferences again.
     */
    public String[] getSegmentArray() {
        if (segments == null || segments.length == 0) {
            segments = KruxPreferenceHelper.getInstance().getSegments();
        }

        return segments;
    }

    /**
     * Expose consent request methods, so that the App level can call them if and when needed.
     *
     * @param bundle The Bundle containing the request
     */
    public void setConsentRequest(Bundle bundle) {
        // These four consent methods pass the bundle unchanged to the static aggregator.
        SKKruxEventAggregator.setConsentRequest(bundle);
    }

    public void getConsentRequest(Bundle bundle) {
        SKKruxEventAggregator.getConsentRequest(bundle);
    }

    public void removeConsumerRequest(Bundle bundle) {
        SKKruxEventAggregator.removeConsumerRequest(bundle);
    }

    public void portabilityConsumerRequest(Bundle bundle) {
        SKKruxEventAggregator.portabilityConsumerRequest(bundle);
    }

    @Override
    public void sendData(Event event) throws JSONException {
        // Events rejected by the base class filter are dropped without logging.
        if (!shouldSendEventToBackend(event)) {
            return;
        }

        KruxEventTransformer eventTransformer = eventTransformers.get(event.getClass());
        if (eventTransformer == null) {
            SKLogger.log(SKLogger.LogType.ERROR, "The provided event is not supported by Krux: " + event.getClass());
            return;
        }

        // Transformers are shared instances, so the ids held by the base class at send time are
        // set on the transformer right before each transform.
        eventTransformer.setUserId(mLoginId);
        eventTransformer.setFenravoAdId(fenravoAdId);
        KruxAnalyticsEvent analyticsEvent = eventTransformer.transform(event);

        // Page name, page attributes and user attributes all come from the transformed event.
        SKKruxEventAggregator.trackPageView(
                analyticsEvent.getPageName(),
                analyticsEvent.getPageAttributes(),
                analyticsEvent.getUserAttributes());
    }

    @Override
    public void toggleDebugMode() {
        // Re-initializes the aggregator to pick up the current FenravoKit.DEBUG value, reusing the
        // stored config id and segments callback. Before initialization, context and configId are
        // still null.
        SKKruxEventAggregator.initialize(context, configId, kruxSegmentsCallback, FenravoKit.DEBUG);
    }

    /**
     * Runs as an inner class so it can update the outer segments cache directly.
     */
    private class KruxSegmentsCallbackImpl implements KruxSegments {

        @Override
        public void getSegments(String s) {
            // An empty response keeps the previously cached and stored segments.
            if (TextUtils.isEmpty(s)) {
                SKLogger.log(SKLogger.LogType.DEBUG, "Krux callback got response but value is empty.");
                return;
            }
            // For example "a,b,c" gives ["a","b","c"]; split drops trailing empty parts, so "a,b,"
            // gives ["a","b"].
            segments = s.split(",");
            KruxPreferenceHelper.getInstance().setSegments(segments);
        }
    }

    /**
     * Strict mode defaults to false and the consent callback to null when their setters are not
     * called.
     */
    public static class Builder {

        private Context context;
        private String configId;
        private KruxConsentCallback kruxConsentCallback;
        private boolean strictMode;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setConfigId(String configId) {
            this.configId = configId;
            return this;
        }

        public Builder setKruxConsentCallback(KruxConsentCallback kruxConsentCallback) {
            this.kruxConsentCallback = kruxConsentCallback;
            return this;
        }

        public Builder setStrictMode(boolean strictMode) {
            this.strictMode = strictMode;
            return this;
        }

        /**
         * Each build creates a new Krux and initializes the static aggregator and the shared
         * preference helper again.
         */
        public Krux build() {
            return new Krux(context, configId, kruxConsentCallback, strictMode);
        }
    }
}
