/*
 * Stand-in for the AppNexus mobile ad SDK (com.appnexus.opensdk), which no registry serves. Only
 * the members that the kit and the app call; no ad server is contacted.
 */
package com.appnexus.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the views that show an ad. A load logs the request and, on the main thread, shows the
 * ad and tells the ad listener that it loaded.
 */
public abstract class AdView extends FrameLayout {

    private static final String LOG_TAG = "AppNexusStandIn";

    /**
     * The user's gender for targeting.
     */
    public enum GENDER {
        UNKNOWN,
        MALE,
        FEMALE
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Pair<String, String>> customKeywords = new ArrayList<>();

    private String placementID;
    private int memberID = -1;
    private String inventoryCode;
    private boolean opensNativeBrowser;
    private boolean loadsInBackground;
    private boolean shouldServePSAs;
    private boolean showLoadingIndicator;
    private String age;
    private GENDER gender = GENDER.UNKNOWN;
    private ANClickThroughAction clickThroughAction;
    private String externalUid;
    private AdListener adListener;
    private AppEventListener appEventListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setPlacementID(String placementID) {
        this.placementID = placementID;
    }

    public void setInventoryCodeAndMemberID(int memberID, String inventoryCode) {
        this.memberID = memberID;
        this.inventoryCode = inventoryCode;
    }

    public void setOpensNativeBrowser(boolean opensNativeBrowser) {
        this.opensNativeBrowser = opensNativeBrowser;
    }

    public void setLoadsInBackground(boolean loadsInBackground) {
        this.loadsInBackground = loadsInBackground;
    }

    public void setShouldServePSAs(boolean shouldServePSAs) {
        this.shouldServePSAs = shouldServePSAs;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setGender(GENDER gender) {
        this.gender = gender;
    }

    public void setClickThroughAction(ANClickThroughAction clickThroughAction) {
        this.clickThroughAction = clickThroughAction;
    }

    public void setExternalUid(String externalUid) {
        this.externalUid = externalUid;
    }

    public void setShowLoadingIndicator(boolean showLoadingIndicator) {
        this.showLoadingIndicator = showLoadingIndicator;
    }

    /**
     * Adds a targeting keyword. A key may have several values, and every call adds one.
     */
    public void addCustomKeywords(String key, String value) {
        customKeywords.add(new Pair<>(key, value));
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAppEventListener(AppEventListener appEventListener) {
        this.appEventListener = appEventListener;
    }

    /**
     * @return false when the view has been destroyed, true when the load was started
     */
    public boolean loadAd() {
        if (destroyed) {
            return false;
        }

        Log.i(LOG_TAG, "Ad request: placement=" + placementID + " member=" + memberID
                + " code=" + inventoryCode + " age=" + age + " gender=" + gender
                + " keywords=" + keywordsAsText() + " " + SDKSettings.describe());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                showAd();
                if (adListener != null) {
                    adListener.onAdLoaded(AdView.this);
                }
            }
        });
        return true;
    }

    /**
     * Loads the same way as loadAd; the stand-in does not care whether the view is on screen.
     */
    public boolean loadAdOffscreen() {
        return loadAd();
    }

    /**
     * Puts the loaded ad into this view.
     */
    protected abstract void showAd();

    public void activityOnResume() {
        // Nothing runs in the background, so there is nothing to resume.
    }

    public void activityOnPause() {
        // Nothing runs in the background, so there is nothing to pause.
    }

    public void activityOnDestroy() {
        destroy();
    }

    /**
     * Drops the ad, the listeners and any pending load result.
     */
    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
        adListener = null;
        appEventListener = null;
    }

    private String keywordsAsText() {
        StringBuilder builder = new StringBuilder();
        for (Pair<String, String> keyword : customKeywords) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(keyword.first).append('=').append(keyword.second);
        }
        return builder.toString();
    }
}
