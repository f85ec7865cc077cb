/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk;

/**
 * The assets of a loaded native ad. The stand-in loads no native ads, so it has none.
 */
public interface NativeAdResponse {
}
