/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk.utils;

/**
 * State of the SDK shared by its parts.
 */
public class Settings {

    private static Settings settings;

    /**
     * True when the user has asked apps not to use the advertising id for targeting.
     */
    public boolean limitTrackingEnabled = false;

    private Settings() {
    }

    public static synchronized Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
        }
        return settings;
    }
}
