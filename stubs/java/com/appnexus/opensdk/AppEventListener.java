/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk;

/**
 * Told about the custom messages that an ad creative sends to the app.
 */
public interface AppEventListener {

    void onAppEvent(AdView adView, String name, String data);
}
