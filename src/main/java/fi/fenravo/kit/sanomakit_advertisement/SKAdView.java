/*
 * Hosts one ad provider's view and reports appear and disappear analytics events as the view
 * enters and leaves the screen. Layout, focus, animation, scroll, global layout and global focus
 * callbacks all go through handleVisibilityChange, which compares the on-screen check with
 * startTime. A startTime of 0 means no appear is outstanding; a positive value is when the last
 * appear was sent. A disappear also needs the view to have been drawn since then, tracked by
 * drawnAtLeastOnce. Screen size and status bar height are captured on attach and used by every
 * on-screen check, and the lifecycle methods forward to the provider only while one is loaded.
 */
package fi.fenravo.kit.sanomakit_advertisement;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import fi.fenravo.kit.sanomakit_analytics_base.Engine;
import fi.fenravo.kit.sanomakit_analytics_base.events.AdView;
import fi.fenravo.kit.sanomakit_analytics_base.events.ContentView;
import fi.fenravo.kit.sanomakit_base.util.DeviceUtil;
import fi.fenravo.kit.sanomakit_base.util.ViewUtils;

/**
 * Base class for shared views that contain ads. This class is responsible for sending analytics
 * events.
 */
@SuppressWarnings("ALL")
public class SKAdView extends FrameLayout {

    /**
     * Tag for the Log calls that announce each event.
     */
    private static final String TAG = "fi.fenravo.kit.sanomakit_advertisement.SKAdView";

    /**
     * Sent with every analytics event; stays null unless setContentId is called.
     */
    private String contentId;
    /**
     * Wall-clock milliseconds of the last appear event, or 0 when none is outstanding, so each
     * appear is matched by at most one disappear.
     */
    private long startTime = 0;
    /**
     * Set by onDraw and cleared on attach, on detach and after each disappear; disappear events
     * are sent only while it is true.
     */
    private boolean drawnAtLeastOnce = false;
    /**
     * These three are filled in onAttachedToWindow and stay 0 before the first attach.
     */
    private int statusBarHeight = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Sent with each event; empty until setSectionHierarchy is called.
     */
    private String[] sectionHierarchy = new String[0];

    /**
     * Null before the first load and again after destroy, which turns the lifecycle methods into
     * no-ops.
     */
    private SKAdProvider skAdProvider;

    public SKAdView(Context context) {
        this(context, null);
    }

    public SKAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SKAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(21)
    public SKAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // A FrameLayout normally skips onDraw, which would leave drawnAtLeastOnce false and block
        // every disappear event.
        setWillNotDraw(false);
    }

    /**
     * Load ad using a given ad provider
     *
     * @param skAdProvider Instance of {@link SKAdProvider}
     * @param <T>          Generic type for ad provider
     * @throws SKAdException Exception that can be thrown if anything goes wrong while loading an ad
     */
    public <T extends SKAdProvider> void loadAdWithAdProvider(T skAdProvider) throws SKAdException {
        // A null provider is ignored and the current ad is kept.
        if (skAdProvider == null) {
            return;
        }

        // The previous provider and its view are released, so loading again replaces the ad.
        destroy();
        removeAllViews();

        this.skAdProvider = skAdProvider;

        // The provider's view fills the whole container.
        View sdkView = skAdProvider.getView(getContext());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );

        addView(sdkView, layoutParams);
        // Loading starts only after the provider's view is in the hierarchy.
        skAdProvider.loadAd();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each of these overrides only re-runs the visibility check after the framework's own
        // handling.
        handleVisibilityChange();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        handleVisibilityChange();
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        handleVisibilityChange();
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        handleVisibilityChange();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A fresh attach must be drawn again before it can report a disappear.
        drawnAtLeastOnce = false;

        // getIdentifier returns 0 when the platform has no such dimension, and statusBarHeight
        // then keeps its previous value.
        int statusId = getResources()
                .getIdentifier("status_bar_height", "dimen", "android");

        if (statusId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(statusId);
        }

        // Screen size is read again on each attach, so a size change between attaches is picked
        // up.
        Point screenSizePixels = DeviceUtil.getScreenSizePixels(getContext());

        screenWidth = screenSizePixels.x;
        screenHeight = screenSizePixels.y;

        // Registered on every attach and removed in onDetachedFromWindow, so the listeners live
        // only while the view is attached.
        getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        getViewTreeObserver().addOnGlobalFocusChangeListener(globalFocusChangeListener);

        boolean onScreen = ViewUtils.isOnScreen(this, statusBarHeight, screenWidth, screenHeight);

        // A view that is already on screen when attached reports its appear at once, without
        // waiting for a scroll or layout pass.
        if (startTime == 0 && onScreen) {
            handleBannerAppear();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        // removeOnGlobalLayoutListener exists from API 16; older releases only have
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= 16) {
            getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        } else {
            getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        }
        getViewTreeObserver().removeOnGlobalFocusChangeListener(globalFocusChangeListener);

        // Detaching closes an outstanding appear, but only if the view was drawn since it.
        if (startTime > 0 && drawnAtLeastOnce) {
            sendDisappear();
        }

        // Resetting lets a later attach send a fresh appear.
        startTime = 0;
        drawnAtLeastOnce = false;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String[] getSectionHierarchy() {
        return sectionHierarchy;
    }

    public void setSectionHierarchy(String[] sectionHierarchy) {
        this.sectionHierarchy = sectionHierarchy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawnAtLeastOnce = true;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        boolean onScreen = ViewUtils.isOnScreen(this, statusBarHeight, screenWidth, screenHeight);

        // When hidden, a disappear is sent only if an appear is outstanding, the geometry check
        // still passes and the view has been drawn.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            if (startTime > 0 && (onScreen && drawnAtLeastOnce)) {
                handleBannerDisappear();
            }
        } else if (visibility == View.VISIBLE) {
            // Becoming visible sends an appear only if none is outstanding and the view is on
            // screen.
            if (startTime == 0 && onScreen) {
                handleBannerAppear();
            }
        }
    }

    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {

        @Override
        public void onScrollChanged() {
            handleVisibilityChange();
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            handleVisibilityChange();
        }
    };

    private ViewTreeObserver.OnGlobalFocusChangeListener globalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {

        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            handleVisibilityChange();
        }
    };

    /**
     * Example: startTime 0 and on screen sends an appear; after scrolling off with startTime > 0
     * and a draw done, a disappear follows. If the view scrolls off before any onDraw, nothing is
     * sent and the appear stays open.
     */
    private void handleVisibilityChange() {
        boolean onScreen = ViewUtils.isOnScreen(this, statusBarHeight, screenWidth, screenHeight);
        boolean shouldSendAppear = startTime == 0 && onScreen;
        boolean shouldSendDisappear = startTime > 0 && !onScreen && drawnAtLeastOnce;

        if (shouldSendAppear) {
            handleBannerAppear();
        } else if (shouldSendDisappear) {
            handleBannerDisappear();
        }
    }

    private void handleBannerAppear() {
        // startTime is set before sending, since a positive value is what blocks a second appear.
        startTime = System.currentTimeMillis();
        sendAppear();
    }

    private void handleBannerDisappear() {
        // The event is sent before startTime is cleared because sendAnalyticsEvent computes the
        // visible time from it.
        sendDisappear();

        startTime = 0;
        drawnAtLeastOnce = false;

        // Requests a redraw, so onDraw can set drawnAtLeastOnce again for the next appear.
        invalidate();
    }

    private void sendAppear() {
        Log.i(TAG, "Send appear AdView event to registered backends...");
        sendAnalyticsEvent(true);
    }

    private void sendDisappear() {
        Log.i(TAG, "Send disappear AdView event to registered backends...");
        sendAnalyticsEvent(false);
    }

    private void sendAnalyticsEvent(boolean isAppear) {
        // Size comes from the last measure pass, so it is 0 x 0 if the view was never measured.
        AdView.AdInfo adInfo = new AdView.AdInfo();
        adInfo.height = getMeasuredHeight();
        adInfo.width = getMeasuredWidth();

        // Integer division truncates: an appear at 10,000 ms and a disappear at 13,750 ms give 3
        // seconds.
        long visibleTimeInSeconds = (System.currentTimeMillis() - startTime) / 1000;

        // Appear events always report 0 seconds; only disappear events carry the measured
        // duration.
        Engine.send(new AdView(adInfo, contentId, null, null, null,
                isAppear ? 0 : visibleTimeInSeconds, isAppear ? ContentView.ViewEventType.Appear :
                ContentView.ViewEventType.Disappear, sectionHierarchy));
    }

    /**
     * This function should be called from an activity when the activity has resumed
     */
    public void onActivityResume() {
        // Each lifecycle call is dropped when no provider is loaded.
        if (skAdProvider == null) {
            return;
        }

        skAdProvider.onActivityResume();
    }

    /**
     * This function should be called from an activity when the activity is paused
     */
    public void onActivityPause() {
        if (skAdProvider == null) {
            return;
        }

        skAdProvider.onActivityPause();
    }

    /**
     * This function should be called from an activity when the activity has been destroyed
     */
    public void onActivityDestroy() {
        if (skAdProvider == null) {
            return;
        }

        skAdProvider.onActivityDestroy();
    }

    /**
     * This function should be called when the ad view is destroyed
     */
    public void destroy() {
        if (skAdProvider == null) {
            return;
        }

        // The provider is released and the field cleared, so a second destroy does nothing.
        skAdProvider.destroy();
        skAdProvider = null;
    }
}
