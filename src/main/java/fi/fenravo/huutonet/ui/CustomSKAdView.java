package fi.fenravo.huutonet.ui;

import android.content.Context;
import android.util.AttributeSet;

import fi.fenravo.kit.sanomakit_advertisement.SKAdView;

/**
 * The item page's ad slot (fragment_item, id ad_view): the kit's SKAdView, which hosts the ad
 * provider's view and reports the ad's visibility to analytics, placed from a layout.
 */
public class CustomSKAdView extends SKAdView {

    public CustomSKAdView(Context context) {
        super(context);
    }

    public CustomSKAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSKAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
