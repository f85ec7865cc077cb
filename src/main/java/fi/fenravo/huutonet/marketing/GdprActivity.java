/*
 * Presents a portrait-only consent screen built on the kit's fragmented first-use flow, with
 * animation switched off by zero delays, zero intervals and an empty apply method. The action
 * listener it supplies records consent and targeting when the action button is pressed. Its other
 * callbacks either return true or do nothing.
 */
package fi.fenravo.huutonet.marketing;

import android.app.Activity;
import android.view.View;

import fi.fenravo.kit.sanomakit_base.InitializationException;
import fi.fenravo.kit.sanomakit_base.FenravoKit;
import fi.fenravo.kit.sanomakit_controlcenter.utils.PrivacyPreferenceUtil;
import fi.fenravo.kit.sanomakit_fue_v2.FueActionListener;
import fi.fenravo.kit.sanomakit_fue_v2.model.OptionItem;
import fi.fenravo.kit.sanomakit_fue_v2.model.PermissionResult;
import fi.fenravo.kit.sanomakit_fue_v2.model.ScreenOrientation;
import fi.fenravo.kit.sanomakit_fue_v2.screen.FragmentedFueScreen;

import java.util.List;

public class GdprActivity extends FragmentedFueScreen {

    @Override
    protected ScreenOrientation getSupportedScreenOrientation() {
        return ScreenOrientation.PORTRAIT;
    }

    @Override
    public long getAnimationDelay(String fragmentTag, boolean visible) {
        return 0;
    }

    @Override
    public long getAnimationInterval(String fragmentTag, boolean visible) {
        return 0;
    }

    @Override
    public void applyAnimationForView(String fragmentTag, View view, long delay, boolean visible) {

    }

    /**
     * Builds a new listener on each call; the listener holds no state, so separate instances
     * behave alike.
     */
    @Override
    public FueActionListener getActionListener() {
        return new FueActionListener() {
            // Both navigation buttons return true without doing any work of their own.
            @Override
            public boolean onRightButtonClicked(Activity activity, String fragmentTag) {
                return true;
            }

            @Override
            public boolean onLeftButtonClicked(Activity activity, String fragmentTag) {
                return true;
            }

            // Records consent in FenravoKit first, then saves targeting. If FenravoKit throws
            // InitializationException, targeting is not saved, yet the method still returns true.
            @Override
            public boolean onActionButtonClicked(Activity activity, PermissionResult result) {
                try {
                    FenravoKit.getInstance().setUserUnderConsent(true);
                    PrivacyPreferenceUtil.saveTargeting(activity, true);
                } catch (InitializationException e) {
                    // The exception is only printed to the standard error stream; nothing is shown
                    // to the user.
                    e.printStackTrace();
                }

                return true;
            }

            // The extra button, the end of the flow and option toggles are left without handling.
            @Override
            public void onExtraButtonClicked(Activity activity, String fragmentTag) {

            }

            @Override
            public void onFueFinished(Activity activity, boolean userAgreedToPermissions) {

            }

            @Override
            public void onOptionItemCheckedChanged(View optionItemView, OptionItem optionItem, List<OptionItem> optionItemList) {

            }
        };
    }
}
