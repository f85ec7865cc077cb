/*
 * Implements every AppNexus AdListener callback with an empty body, so an instance ignores all ad
 * events and a subclass can override only the callbacks it needs.
 */
package fi.fenravo.huutonet.utils;

import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.NativeAdResponse;
import com.appnexus.opensdk.ResultCode;

public class SimpleAdListener implements AdListener
{
    @Override
    public void onAdRequestFailed(AdView adView, ResultCode resultCode)
    {
    }

    @Override
    public void onAdLoaded(AdView adView)
    {
    }

    @Override
    public void onAdLoaded(NativeAdResponse nativeAdResponse)
    {
    }

    @Override
    public void onAdExpanded(AdView adView)
    {
    }

    @Override
    public void onAdCollapsed(AdView adView)
    {
    }

    @Override
    public void onAdClicked(AdView adView)
    {
    }

    @Override
    public void onAdClicked(AdView adView, String s)
    {
    }
}
