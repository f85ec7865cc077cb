/*
 * Stand-in for the Krux ad-data SDK (com.krux.androidsdk.aggregator), which no registry serves.
 * Only the members that the kit calls; no Krux server is contacted.
 */
package com.krux.androidsdk.aggregator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Entry point of the Krux SDK. The stand-in logs every call and keeps the tracked page views in
 * memory; the user belongs to no segments.
 */
public class SKKruxEventAggregator {

    private static final String LOG_TAG = "KruxStandIn";

    private static final List<String> trackedPageViews = new ArrayList<>();

    private static String configId;
    private static boolean debug;
    private static KruxConsentCallback consentCallback;

    private SKKruxEventAggregator() {
    }

    /**
     * Starts the SDK for the config id and reports the user's segments, none, to the callback.
     */
    public static void initialize(Context context, String newConfigId, KruxSegments segmentsCallback,
                                  boolean debugEnabled, KruxConsentCallback kruxConsentCallback) {
        consentCallback = kruxConsentCallback;
        initialize(context, newConfigId, segmentsCallback, debugEnabled);
    }

    public static void initialize(Context context, String newConfigId, KruxSegments segmentsCallback,
                                  boolean debugEnabled) {
        configId = newConfigId;
        debug = debugEnabled;
        Log.i(LOG_TAG, "initialize configId=" + configId + " debug=" + debug);
        if (segmentsCallback != null) {
            segmentsCallback.getSegments("");
        }
    }

    public static void setConsentRequest(Bundle consentAttributes) {
        Log.i(LOG_TAG, "setConsentRequest " + consentAttributes);
    }

    public static void getConsentRequest(Bundle idAttributes) {
        Log.i(LOG_TAG, "getConsentRequest " + idAttributes);
    }

    public static void removeConsumerRequest(Bundle idAttributes) {
        Log.i(LOG_TAG, "removeConsumerRequest " + idAttributes);
    }

    public static void portabilityConsumerRequest(Bundle idAttributes) {
        Log.i(LOG_TAG, "portabilityConsumerRequest " + idAttributes);
    }

    public static void trackPageView(String pageName, Bundle pageAttributes, Bundle userAttributes) {
        String pageView = pageName + " page=" + pageAttributes + " user=" + userAttributes;
        synchronized (trackedPageViews) {
            trackedPageViews.add(pageView);
        }
        Log.i(LOG_TAG, "trackPageView " + pageView);
    }

    /**
     * @return the page views tracked so far, oldest first, each as "name page=.. user=.."
     */
    public static List<String> getTrackedPageViews() {
        synchronized (trackedPageViews) {
            return Collections.unmodifiableList(new ArrayList<>(trackedPageViews));
        }
    }
}
