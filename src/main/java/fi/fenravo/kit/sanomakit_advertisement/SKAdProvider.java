package fi.fenravo.kit.sanomakit_advertisement;

import android.content.Context;
import android.view.View;

/**
 * Source of the ad that an {@link SKAdView} shows: it builds the SDK's view, loads the ad into it
 * and follows the host activity's lifecycle.
 */
public interface SKAdProvider {

    /**
     * @return the view that shows the ad, to be added to the SKAdView
     * @throws SKAdException when the provider lacks what the SDK needs to build the view
     */
    View getView(Context context) throws SKAdException;

    /**
     * @return true when the load was started
     */
    boolean loadAd();

    void onActivityResume();

    void onActivityPause();

    void onActivityDestroy();

    /**
     * Releases the view and the listeners; the provider is not used afterwards.
     */
    void destroy();
}
