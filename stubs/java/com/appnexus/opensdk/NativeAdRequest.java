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

import java.util.ArrayList;
import java.util.List;

/**
 * A request for a native ad, whose assets the app lays out itself. The stand-in has no native ads:
 * every load ends in UNABLE_TO_FILL on the main thread.
 */
public class NativeAdRequest {

    private static final String LOG_TAG = "AppNexusStandIn";

    private final List<Pair<String, String>> customKeywords = new ArrayList<>();
    private String placementId;
    private String inventoryCode;
    private int memberId = -1;
    private String age;
    private String externalUid;
    private ANClickThroughAction clickThroughAction;
    private int rendererId;
    private AdView.GENDER gender = AdView.GENDER.UNKNOWN;
    private boolean opensNativeBrowser;
    private boolean loadIcon;
    private boolean loadImage;
    private NativeAdRequestListener listener;

    public NativeAdRequest(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeAdRequest(Context context, String inventoryCode, int memberId) {
        this.inventoryCode = inventoryCode;
        this.memberId = memberId;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setExternalUid(String externalUid) {
        this.externalUid = externalUid;
    }

    public void setClickThroughAction(ANClickThroughAction clickThroughAction) {
        this.clickThroughAction = clickThroughAction;
    }

    public void setRendererId(int rendererId) {
        this.rendererId = rendererId;
    }

    public void setGender(AdView.GENDER gender) {
        this.gender = gender;
    }

    public void setOpensNativeBrowser(boolean opensNativeBrowser) {
        this.opensNativeBrowser = opensNativeBrowser;
    }

    public void shouldLoadIcon(boolean loadIcon) {
        this.loadIcon = loadIcon;
    }

    public void shouldLoadImage(boolean loadImage) {
        this.loadImage = loadImage;
    }

    public void setListener(NativeAdRequestListener listener) {
        this.listener = listener;
    }

    public void addCustomKeywords(String key, String value) {
        customKeywords.add(new Pair<>(key, value));
    }

    /**
     * @return true when the request was started
     */
    public boolean loadAd() {
        Log.i(LOG_TAG, "Native ad request: placement=" + placementId + " member=" + memberId
                + " code=" + inventoryCode + " keywords=" + customKeywords.size() + " " + SDKSettings.describe());

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailed(ResultCode.UNABLE_TO_FILL);
                }
            }
        });
        return true;
    }
}
