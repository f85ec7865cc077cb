/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk;

/**
 * Told about the ad requests and the user's actions on an ad view.
 */
public interface AdListener {

    void onAdLoaded(AdView adView);

    void onAdLoaded(NativeAdResponse nativeAdResponse);

    void onAdRequestFailed(AdView adView, ResultCode resultCode);

    void onAdExpanded(AdView adView);

    void onAdCollapsed(AdView adView);

    void onAdClicked(AdView adView);

    void onAdClicked(AdView adView, String clickUrl);
}
