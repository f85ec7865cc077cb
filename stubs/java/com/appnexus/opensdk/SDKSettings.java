/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk;

import android.location.Location;

/**
 * Process-wide settings of the SDK, kept for the ad requests.
 */
public class SDKSettings {

    private static boolean locationEnabled = true;
    private static String aaid;
    private static boolean limitTrackingEnabled;
    private static boolean useHttps;
    private static int locationDecimalDigits = -1;
    private static Location location;

    private SDKSettings() {
    }

    public static void setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
    }

    /**
     * @param advertisingId the device's advertising id
     * @param limitTracking true when the user limits ad tracking
     */
    public static void setAAID(String advertisingId, boolean limitTracking) {
        aaid = advertisingId;
        limitTrackingEnabled = limitTracking;
    }

    public static void useHttps(boolean https) {
        useHttps = https;
    }

    /**
     * @param digits decimal digits of the coordinates sent, -1 for full precision
     */
    public static void setLocationDecimalDigits(int digits) {
        locationDecimalDigits = digits;
    }

    public static void setLocation(Location newLocation) {
        location = newLocation;
    }

    /**
     * @return the settings that go with an ad request, for the request log
     */
    static String describe() {
        String shownLocation = null;
        if (locationEnabled && location != null) {
            shownLocation = locationDecimalDigits < 0 ? location.getLatitude() + "," + location.getLongitude()
                    : String.format(java.util.Locale.US, "%." + locationDecimalDigits + "f,%." + locationDecimalDigits + "f",
                    location.getLatitude(), location.getLongitude());
        }
        return "aaid=" + (limitTrackingEnabled ? "(limited)" : aaid) + " location=" + shownLocation
                + " https=" + useHttps;
    }
}
