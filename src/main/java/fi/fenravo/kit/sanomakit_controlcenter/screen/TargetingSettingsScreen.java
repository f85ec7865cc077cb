/*
 * Binds OptionSettingsScreen to targeting: with no "privacyOption" extra the title comes from
 * TARGETING, and TargetingFragment shows the parsed content.
 */
package fi.fenravo.kit.sanomakit_controlcenter.screen;

import android.support.v4.app.Fragment;

import fi.fenravo.kit.sanomakit_controlcenter.fragment.TargetingFragment;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyContent;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyOption;

/**
 * Settings screen for the targeting option, hosting a TargetingFragment.
 */
public class TargetingSettingsScreen extends OptionSettingsScreen {

    @Override
    protected PrivacyOption getDefaultOption() {
        return PrivacyOption.TARGETING;
    }

    /**
     * Runs only when savedInstanceState is null; a missing or empty "privacyContent" extra passes
     * null here.
     */
    @Override
    protected Fragment createFragment(PrivacyContent privacyContent) {
        return TargetingFragment.getInstance(privacyContent);
    }
}
