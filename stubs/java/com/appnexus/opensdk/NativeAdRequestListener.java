/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk;

/**
 * Told how a native ad request ended.
 */
public interface NativeAdRequestListener {

    void onAdLoaded(NativeAdResponse nativeAdResponse);

    void onAdFailed(ResultCode resultCode);
}
