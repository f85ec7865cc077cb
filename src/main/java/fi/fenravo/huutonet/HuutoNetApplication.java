package fi.fenravo.huutonet;

import android.app.Application;

import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.controller.ConfigController;
import fi.fenravo.huutonet.controller.ItemController;
import fi.fenravo.huutonet.controller.LoginController;
import fi.fenravo.huutonet.controller.ProfileController;
import fi.fenravo.huutonet.controller.SearchController;
import fi.fenravo.huutonet.network.HttpManager;
import fi.fenravo.kit.sanomakit_base.FenravoKit;

/**
 * Starts the kits, analytics and the data layer once per process, loads the server's categories
 * and regions, and restores the user of a stored session.
 */
public class HuutoNetApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        FenravoKit.init(this, null);
        Analytics.init(this);

        // HttpManager first: the controllers and UserManager send through it.
        HttpManager.initInstance(this);
        UserManager.initInstance(this);
        LoginController.initInstance(this);
        ProfileController.initInstance(this);
        ItemController.initInstance(this);
        SearchController.initInstance(this);
        ConfigController.initInstance(this);

        ServerConfigManager.getInstance().loadConfig();
        UserManager.getInstance().getUserData();
    }
}
