/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.appnexus.opensdk.transitionanimation.TransitionDirection;
import com.appnexus.opensdk.transitionanimation.TransitionType;

import java.util.ArrayList;

/**
 * A banner ad view. A loaded ad is a plain block of one colour, the size of the first requested ad
 * size, placed by the ad alignment.
 */
public class BannerAdView extends AdView {

    /**
     * Colour of the loaded ad block.
     */
    private static final int AD_COLOR = 0xFFB0BEC5;

    /**
     * Where the ad sits inside the banner view.
     */
    public enum AdAlignment {
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        CENTER_LEFT,
        CENTER,
        CENTER_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_CENTER,
        BOTTOM_RIGHT
    }

    private int autoRefreshInterval;
    private ArrayList<AdSize> adSizes = new ArrayList<>();
    private int maxWidth;
    private int maxHeight;
    private boolean allowNativeDemand;
    private int nativeRendererId;
    private boolean allowVideoDemand;
    private boolean shouldReloadOnResume;
    private boolean resizeAdToFitContainer;
    private boolean expandsToFitScreenWidth;
    private TransitionType transitionType = TransitionType.NONE;
    private TransitionDirection transitionDirection = TransitionDirection.UP;
    private long transitionDuration;
    private AdAlignment adAlignment = AdAlignment.CENTER;

    public BannerAdView(Context context) {
        super(context);
    }

    /**
     * @param autoRefreshInterval milliseconds between ads; the stand-in loads only on request
     */
    public void setAutoRefreshInterval(int autoRefreshInterval) {
        this.autoRefreshInterval = autoRefreshInterval;
    }

    public void setAdSizes(ArrayList<AdSize> adSizes) {
        this.adSizes = new ArrayList<>(adSizes);
    }

    public void setAdSize(int width, int height) {
        adSizes = new ArrayList<>();
        adSizes.add(new AdSize(width, height));
    }

    public void setMaxSize(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public void setAllowNativeDemand(boolean allowNativeDemand, int rendererId) {
        this.allowNativeDemand = allowNativeDemand;
        this.nativeRendererId = rendererId;
    }

    public void setAllowVideoDemand(boolean allowVideoDemand) {
        this.allowVideoDemand = allowVideoDemand;
    }

    public void setShouldReloadOnResume(boolean shouldReloadOnResume) {
        this.shouldReloadOnResume = shouldReloadOnResume;
    }

    public void setResizeAdToFitContainer(boolean resizeAdToFitContainer) {
        this.resizeAdToFitContainer = resizeAdToFitContainer;
    }

    public void setExpandsToFitScreenWidth(boolean expandsToFitScreenWidth) {
        this.expandsToFitScreenWidth = expandsToFitScreenWidth;
    }

    public void setTransitionType(TransitionType transitionType) {
        this.transitionType = transitionType;
    }

    public void setTransitionDirection(TransitionDirection transitionDirection) {
        this.transitionDirection = transitionDirection;
    }

    public void setTransitionDuration(long transitionDuration) {
        this.transitionDuration = transitionDuration;
    }

    public void setAdAlignment(AdAlignment adAlignment) {
        this.adAlignment = adAlignment;
    }

    /**
     * Replaces any earlier ad with a block of the first ad size (320x50 when none was given).
     */
    @Override
    protected void showAd() {
        removeAllViews();

        AdSize size = adSizes.isEmpty() ? new AdSize(320, 50) : adSizes.get(0);
        View ad = new View(getContext());
        ad.setBackgroundColor(AD_COLOR);
        LayoutParams layoutParams = new LayoutParams(dpToPx(size.width), dpToPx(size.height), gravityOf(adAlignment));
        addView(ad, layoutParams);
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private static int gravityOf(AdAlignment alignment) {
        switch (alignment) {
            case TOP_LEFT:
                return Gravity.TOP | Gravity.LEFT;
            case TOP_CENTER:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case TOP_RIGHT:
                return Gravity.TOP | Gravity.RIGHT;
            case CENTER_LEFT:
                return Gravity.CENTER_VERTICAL | Gravity.LEFT;
            case CENTER_RIGHT:
                return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            case BOTTOM_LEFT:
                return Gravity.BOTTOM | Gravity.LEFT;
            case BOTTOM_CENTER:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case BOTTOM_RIGHT:
                return Gravity.BOTTOM | Gravity.RIGHT;
            default:
                return Gravity.CENTER;
        }
    }
}
