/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * A full-screen ad. The stand-in has no full-screen screen of its own: a loaded ad is only logged
 * when shown.
 */
public class InterstitialAdView extends AdView {

    private static final String LOG_TAG = "AppNexusStandIn";

    private ArrayList<AdSize> allowedSizes = new ArrayList<>();
    private int closeButtonDelay;
    private boolean dismissOnClick;
    private boolean adLoaded;

    public InterstitialAdView(Context context) {
        super(context);
    }

    public void setAllowedSizes(ArrayList<AdSize> allowedSizes) {
        this.allowedSizes = new ArrayList<>(allowedSizes);
    }

    /**
     * @param closeButtonDelay milliseconds before the close button shows
     */
    public void setCloseButtonDelay(int closeButtonDelay) {
        this.closeButtonDelay = closeButtonDelay;
    }

    public void setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }

    @Override
    protected void showAd() {
        adLoaded = true;
    }

    /**
     * @param autoDismissDelay milliseconds before the ad closes itself, -1 for never
     * @return false when no ad has loaded
     */
    public boolean showWithAutoDismissDelay(int autoDismissDelay) {
        if (!adLoaded) {
            return false;
        }
        Log.i(LOG_TAG, "Interstitial shown, sizes=" + allowedSizes.size() + " closeButtonDelay="
                + closeButtonDelay + " autoDismissDelay=" + autoDismissDelay);
        adLoaded = false;
        return true;
    }
}
