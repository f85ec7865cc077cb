/*
 * Binds OptionSettingsScreen to location: LOCATION titles the screen when the intent names no
 * option, and the fragment gets the parsed PrivacyContent.
 */
package fi.fenravo.kit.sanomakit_controlcenter.screen;

import android.support.v4.app.Fragment;

import fi.fenravo.kit.sanomakit_controlcenter.fragment.LocationFragment;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyContent;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyOption;

/**
 * Settings screen for the location option, hosting a LocationFragment.
 */
public class LocationSettingsScreen extends OptionSettingsScreen {

    @Override
    protected PrivacyOption getDefaultOption() {
        return PrivacyOption.LOCATION;
    }

    /**
     * Called only on first creation; privacyContent is null when the extra was missing or empty.
     */
    @Override
    protected Fragment createFragment(PrivacyContent privacyContent) {
        return LocationFragment.getInstance(privacyContent);
    }
}
