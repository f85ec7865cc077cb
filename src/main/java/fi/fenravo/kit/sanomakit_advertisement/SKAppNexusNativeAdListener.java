/*
 * Logs the outcome of a native ad request through SKLogger, as debug on success and as an error
 * with the result code on failure, and then forwards it to an optional delegate. Logging happens
 * even when the delegate is null.
 */
package fi.fenravo.kit.sanomakit_advertisement;

import android.support.annotation.Nullable;

import com.appnexus.opensdk.NativeAdRequestListener;
import com.appnexus.opensdk.NativeAdResponse;
import com.appnexus.opensdk.ResultCode;

import fi.fenravo.kit.sanomakit_base.SKLogger;

public class SKAppNexusNativeAdListener implements NativeAdRequestListener {

    /**
     * Fixed at construction; there is no setter, so a null delegate stays null.
     */
    @Nullable private NativeAdRequestListener adListener;

    public SKAppNexusNativeAdListener(@Nullable NativeAdRequestListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void onAdLoaded(NativeAdResponse nativeAdResponse) {
        SKLogger.log(SKLogger.LogType.DEBUG, "Native ad request finished with success.");

        if (adListener == null) {
            return;
        }

        adListener.onAdLoaded(nativeAdResponse);
    }

    @Override
    public void onAdFailed(ResultCode resultCode) {
        SKLogger.log(SKLogger.LogType.ERROR, "Failed to load ad. Result code: " + resultCode);

        if (adListener == null) {
            return;
        }

        adListener.onAdFailed(resultCode);
    }
}
