package fi.fenravo.kit.sanomakit_base.consent;

import android.content.Context;

import fi.fenravo.kit.sanomakit_base.OnConsentChangedListener;

/**
 * Process-wide access to the consent settings, which {@link ConsentPreferenceManager} keeps in the
 * default SharedPreferences. initialize must run before any other method.
 */
public class ConsentManager {

    private static ConsentManager instance;

    /**
     * Held strongly here, because SharedPreferences keeps its change listener only weakly.
     */
    private ConsentPreferenceManager consentPreferenceManager;

    private ConsentManager() {
    }

    public static synchronized ConsentManager getInstance() {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    /**
     * Only the first call creates the preference manager, so listeners registered earlier keep
     * receiving changes after a repeated init.
     */
    public synchronized void initialize(Context context) {
        if (consentPreferenceManager == null) {
            consentPreferenceManager = new ConsentPreferenceManager(context);
        }
    }

    public boolean isUseIABConsent() {
        return consentPreferenceManager.isUseIAB();
    }

    public void setUseIABConsent(boolean useIABConsent) {
        consentPreferenceManager.setUseIAB(useIABConsent);
    }

    public boolean isUserUnderConsent() {
        return consentPreferenceManager.isUserUnderConsent();
    }

    public void setUserUnderConsent(boolean userUnderConsent) {
        consentPreferenceManager.setUserUnderConsent(userUnderConsent);
    }

    /**
     * @return the stored IAB consent string, "" when none is stored
     */
    public String getLatestIABConsentString() {
        return consentPreferenceManager.getConsentString();
    }

    /**
     * @return false when the listener was already registered
     */
    public boolean registerConsentChangedListener(OnConsentChangedListener consentChangedListener) {
        return consentPreferenceManager.registerConsentChangedListener(consentChangedListener);
    }

    /**
     * @return false when the listener was not registered
     */
    public boolean unregisterConsentChangedListener(OnConsentChangedListener consentChangedListener) {
        return consentPreferenceManager.unregisterConsentChangedListener(consentChangedListener);
    }
}
