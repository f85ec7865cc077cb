/*
 * Lists the rows of the privacy settings menu, two of them section headers, each with a string
 * resource for its title. Ordinals travel in intents and saved state, so reordering constants
 * changes what those stored numbers mean.
 */
package fi.fenravo.kit.sanomakit_controlcenter.model;

import fi.fenravo.kit.sanomakit_controlcenter.R;

public enum PrivacyOption {
    PRIVACY_SETTINGS_HEADER(R.string.privacy_settings_header),
    LOCATION(R.string.privacy_location_option),
    TARGETING(R.string.privacy_targeting_option),
    ABOUT_HEADER(R.string.privacy_about_header),
    TERMS_AND_CONDITION(R.string.privacy_terms_and_condition),
    PRIVACY_POLICY(R.string.privacy_privacy_policy);

    int title;

    PrivacyOption(int title) {
        this.title = title;
    }

    public int getTitle() {
        return title;
    }
}
