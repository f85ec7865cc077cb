package fi.fenravo.kit.sanomakit_base;

/**
 * Told when the stored IAB consent settings change. Called on the thread that wrote the change.
 */
public interface OnConsentChangedListener {

    /**
     * @param isConsentUsed the new value of the "use IAB consent" setting
     */
    void onConsentUseChanged(boolean isConsentUsed);

    /**
     * @param consentString the new IAB consent string, "" when it was removed
     */
    void onConsentStringChanged(String consentString);
}
