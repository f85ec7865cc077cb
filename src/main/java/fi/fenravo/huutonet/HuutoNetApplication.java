/*
 * Starts the app's process-wide services in a fixed order in onCreate. The kit and analytics come
 * first, then the network layer, the user manager and the controllers as singletons. After that
 * come the calls that use them: the config load and the user restore. The privacy control center
 * is built last from string resources and kept in a static field, which getPrivacyControlCenter
 * hands to screens. Every callback of its listener is empty, except onActionButtonClicked, which
 * returns false.
 */
package fi.fenravo.huutonet;

import android.app.Application;
import android.content.Context;

import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.controller.ConfigController;
import fi.fenravo.huutonet.controller.ItemController;
import fi.fenravo.huutonet.controller.LoginController;
import fi.fenravo.huutonet.controller.ProfileController;
import fi.fenravo.huutonet.controller.SearchController;
import fi.fenravo.huutonet.network.HttpManager;
import fi.fenravo.kit.sanomakit_base.FenravoKit;
import fi.fenravo.kit.sanomakit_controlcenter.PrivacyControlCenter;
import fi.fenravo.kit.sanomakit_controlcenter.model.LocationAccessMode;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyOption;

import java.util.Arrays;

/**
 * Starts the kits, analytics and the data layer once per process, loads the server's categories
 * and regions, and restores the user of a stored session.
 */
public class HuutoNetApplication extends Application {

    /**
     * Static, so screens reach it without the Application instance; it is assigned only in
     * onCreate.
     */
    private static PrivacyControlCenter privacyControlCenter;

    @Override
    public void onCreate() {
        super.onCreate();

        FenravoKit.init(this, null);
        Analytics.init(this);

        // HttpManager first: the controllers and UserManager send through it.
        HttpManager.initInstance(this);
        // Each singleton is given the Application context rather than a screen's, so the instance
        // may outlive any activity.
        UserManager.initInstance(this);
        LoginController.initInstance(this);
        ProfileController.initInstance(this);
        ItemController.initInstance(this);
        SearchController.initInstance(this);
        ConfigController.initInstance(this);

        // Needs ConfigController and HttpManager from above; the lists arrive later on the main
        // thread, so screens opened before then see empty lists.
        ServerConfigManager.getInstance().loadConfig();
        // Placed after every initInstance call, so the singletons the restore may use already
        // exist.
        UserManager.getInstance().getUserData();
        // Built in onCreate rather than in a field initializer, since getString and getResources
        // need the Application to be created.
        privacyControlCenter = buildPrivacyControlCenter();
    }

    /**
     * The privacy control center, opened from the search hub's menu.
     */
    public static PrivacyControlCenter getPrivacyControlCenter() {
        // Null if read before onCreate has run.
        return privacyControlCenter;
    }

    private PrivacyControlCenter buildPrivacyControlCenter() {
        return new PrivacyControlCenter.Builder()
                .addLocationOption(getString(R.string.privacy_location_title),
                        Arrays.asList(getResources().getStringArray(R.array.privacy_location_descriptions)),
                        null, null, getString(R.string.privacy_location_disabled))
                .addTargetingOption(getString(R.string.privacy_targeting_title),
                        getString(R.string.privacy_targeting_on), getString(R.string.privacy_targeting_off), false)
                .addTermsAndConditionOption(getString(R.string.privacy_terms_title),
                        Arrays.asList(getString(R.string.privacy_terms_description)),
                        getString(R.string.privacy_terms_action), getString(R.string.privacy_terms_url))
                .addPrivacyPolicyOption(getString(R.string.privacy_policy_title),
                        Arrays.asList(getString(R.string.privacy_policy_description)),
                        getString(R.string.privacy_policy_action), getString(R.string.privacy_policy_url))
                .setPrivacyControlListener(new PrivacyControlCenter.PrivacyControlListener() {
                    // The kit stores the choices and passes them to the Engine; the app only lets
                    // the action buttons open their pages in the kit's web view.
                    @Override
                    public boolean onActionButtonClicked(Context context, PrivacyOption privacyOption) {
                        return false;
                    }

                    @Override
                    public void onLocationAccessChanged(LocationAccessMode locationAccessMode) {
                    }

                    @Override
                    public void onTargetingPreferenceChanged(boolean isTargetingEnabled) {
                    }

                    @Override
                    public void onFenravoLoginRequested() {
                    }
                })
                .build();
    }
}
