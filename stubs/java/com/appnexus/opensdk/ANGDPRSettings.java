/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk;

import android.content.Context;

/**
 * The user's GDPR consent for ad requests, kept in the SDK's own SharedPreferences.
 */
public class ANGDPRSettings {

    private static final String PREFERENCES_NAME = "ANGDPRSettings";
    private static final String KEY_CONSENT_REQUIRED = "ANGDPR_ConsentRequired";
    private static final String KEY_CONSENT_STRING = "ANGDPR_ConsentString";

    private ANGDPRSettings() {
    }

    public static void setConsentRequired(Context context, boolean required) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_CONSENT_REQUIRED, required).apply();
    }

    /**
     * @param consentString the IAB consent string; "" when the user has not consented
     */
    public static void setConsentString(Context context, String consentString) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_CONSENT_STRING, consentString).apply();
    }

    /**
     * Forgets both the consent string and whether consent is required.
     */
    public static void reset(Context context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
