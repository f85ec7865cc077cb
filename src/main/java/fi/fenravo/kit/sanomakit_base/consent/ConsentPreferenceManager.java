/*
 * Persists consent settings in the default SharedPreferences and relays changes to registered
 * listeners. Setters write with apply, so getters see the new value at once while the disk write
 * finishes later. Because the object registers itself as a change listener on the same
 * preferences, every write of the IAB-use flag or the consent string, whether through these
 * setters or from elsewhere, reaches listeners with the value read back from the preferences.
 */
package fi.fenravo.kit.sanomakit_base.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import fi.fenravo.kit.sanomakit_base.OnConsentChangedListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ConsentPreferenceManager
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String PREF_USE_IAB = "SKit_Consent_USE_IAB";
    private static final String PREF_LAST_UPDATE_TIME = "SKit_Consent_LAST_UPDATE_TIME";
    private static final String PREF_USER_UNDER_CONSENT = "SKit_Consent_USER_UNDER_CONSENT";
    private static final String PREF_CONSENT_STRING = "IABConsent_ConsentString";
    private static final String PREF_IS_CMP_PRESENT = "IABConsent_CMPPresent";
    private static final String PREF_SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR ";

    private SharedPreferences preferences;
    private List<OnConsentChangedListener> consentChangedListeners = new ArrayList<>();

    ConsentPreferenceManager(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // SharedPreferences keeps change listeners only weakly, so notifications continue only
        // while this object stays referenced.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    boolean isUseIAB() {
        return preferences.getBoolean(PREF_USE_IAB, false);
    }

    void setUseIAB(boolean b) {
        preferences.edit().putBoolean(PREF_USE_IAB, b).apply();
    }

    /**
     * Returns null when no time is stored or the stored value is zero or negative; for example, a
     * stored 1000 gives a Date 1000 ms after the epoch.
     */
    @Nullable
    Date getLastUpdateTime() {
        long updateTime = preferences.getLong(PREF_LAST_UPDATE_TIME, 0);
        return updateTime > 0 ? new Date(updateTime) : null;
    }

    /**
     * Passing null removes the key, after which getLastUpdateTime returns null.
     */
    void setLastUpdateTime(@Nullable Date time) {
        SharedPreferences.Editor editor = preferences.edit();
        if (time != null) {
            editor.putLong(PREF_LAST_UPDATE_TIME, time.getTime());
        } else {
            editor.remove(PREF_LAST_UPDATE_TIME);
        }

        editor.apply();
    }

    boolean isCMPPresent() {
        return preferences.getBoolean(PREF_IS_CMP_PRESENT, false);
    }

    void setCMPPresent(boolean b) {
        preferences.edit().putBoolean(PREF_IS_CMP_PRESENT, b).apply();
    }

    /**
     * Defaults to true when the key has never been written.
     */
    boolean isUserUnderConsent() {
        return preferences.getBoolean(PREF_USER_UNDER_CONSENT, true);
    }

    void setUserUnderConsent(boolean b) {
        preferences.edit().putBoolean(PREF_USER_UNDER_CONSENT, b).apply();
    }

    /**
     * Returns an empty string when nothing is stored, including after setConsentString with null
     * or empty input.
     */
    String getConsentString(){
        return preferences.getString(PREF_CONSENT_STRING, "");
    }

    /**
     * Null or empty input removes the key instead of storing an empty value; the removal still
     * notifies listeners, who then receive an empty string.
     */
    void setConsentString(@Nullable String consent) {
        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(consent)) {
            editor.remove(PREF_CONSENT_STRING);
        } else {
            editor.putString(PREF_CONSENT_STRING, consent);
        }

        editor.apply();
    }

     /**
      * Returns the stored string as is, or Nil when nothing has been written.
      */
     String isSubjectToGdpr() {
        return preferences.getString(PREF_SUBJECT_TO_GDPR, "Nil");
    }

    void setSubjectToGdpr(@NonNull String consent) {
        SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_SUBJECT_TO_GDPR, consent);


        editor.apply();
    }


    /**
     * Returns false and adds nothing when an equal listener is already registered, so each
     * listener is called once per change.
     */
    boolean registerConsentChangedListener(OnConsentChangedListener consentChangedListener) {
        if(consentChangedListeners.contains(consentChangedListener)) {
            return false;
        }

        return consentChangedListeners.add(consentChangedListener);
    }

    /**
     * Returns false when the listener was not registered.
     */
    boolean unregisterConsentChangedListener(OnConsentChangedListener consentChangedListener) {
        if(!consentChangedListeners.contains(consentChangedListener)) {
            return false;
        }

        return consentChangedListeners.remove(consentChangedListener);
    }

    /**
     * Runs for any key written in the default preferences but forwards only the IAB-use flag and
     * the consent string; changes to the update time or the user-under-consent flag reach no
     * listener.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(consentChangedListeners == null || consentChangedListeners.isEmpty()) {
            return;
        }

        for(OnConsentChangedListener consentChangedListener : consentChangedListeners) {
            if(PREF_USE_IAB.equals(key)) {
                consentChangedListener.onConsentUseChanged(sharedPreferences.getBoolean(PREF_USE_IAB, false));
            } else if(PREF_CONSENT_STRING.equals(key)) {
                consentChangedListener.onConsentStringChanged(sharedPreferences.getString(PREF_CONSENT_STRING, ""));
            }
        }
    }
}
