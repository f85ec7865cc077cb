/*
 * Wraps an SDK AdListener and forwards every callback to an optional delegate, dropping callbacks
 * while the delegate is null. For interstitials it also shows the ad as soon as it loads, using
 * the auto-dismiss delay given at construction, before the delegate hears of the load. The
 * delegate can be replaced at any time through setAdListener, but the ad type and delay are fixed.
 */
package fi.fenravo.kit.sanomakit_advertisement;

import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.InterstitialAdView;
import com.appnexus.opensdk.NativeAdResponse;
import com.appnexus.opensdk.ResultCode;

public class SKAppNexusAdListener implements AdListener {

    private AdListener adListener;
    private AdvertisementType advertisementType;
    /**
     * Passed unchanged to showWithAutoDismissDelay, so its unit is whatever that SDK method
     * expects.
     */
    private int interstitialAutoCloseDelay;

    public SKAppNexusAdListener(AdvertisementType advertisementType, AdListener adListener,
                                int interstitialAutoCloseDelay) {
        this.advertisementType = advertisementType;
        this.adListener = adListener;
        this.interstitialAutoCloseDelay = interstitialAutoCloseDelay;
    }

    /**
     * Takes effect for the next callback; passing null silences forwarding without detaching this
     * listener.
     */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void onAdLoaded(AdView adView) {
        if (advertisementType == AdvertisementType.INTERSTITIAL) {
            // Assumes an INTERSTITIAL listener only receives InterstitialAdView instances; any
            // other view here throws ClassCastException.
            InterstitialAdView interstitialAdView = (InterstitialAdView) adView;
            interstitialAdView.showWithAutoDismissDelay(interstitialAutoCloseDelay);
        }

        // The interstitial is shown even when no delegate is set.
        if (adListener == null) {
            return;
        }

        adListener.onAdLoaded(adView);
    }

    @Override
    public void onAdLoaded(NativeAdResponse nativeAdResponse) {
        if (adListener == null) {
            return;
        }

        adListener.onAdLoaded(nativeAdResponse);
    }

    @Override
    public void onAdRequestFailed(AdView adView, ResultCode resultCode) {
        if (adListener == null) {
            return;
        }

        adListener.onAdRequestFailed(adView, resultCode);
    }

    @Override
    public void onAdExpanded(AdView adView) {
        if (adListener == null) {
            return;
        }

        adListener.onAdExpanded(adView);
    }

    @Override
    public void onAdCollapsed(AdView adView) {
        if (adListener == null) {
            return;
        }

        adListener.onAdCollapsed(adView);
    }

    @Override
    public void onAdClicked(AdView adView) {
        if (adListener == null) {
            return;
        }

        adListener.onAdClicked(adView);
    }

    @Override
    public void onAdClicked(AdView adView, String s) {
        if (adListener == null) {
            return;
        }

        adListener.onAdClicked(adView, s);
    }
}
