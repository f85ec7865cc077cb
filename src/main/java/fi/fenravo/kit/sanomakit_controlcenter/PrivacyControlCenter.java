/*
 * Collects the content for each privacy option into a map ordered by PrivacyOption declaration
 * order, serializes it to JSON with Gson, and launches PrivacySettingScreen with it. The nested
 * Builder fills one instance and adds the matching header entry before the first option of each
 * group. The listener and the supported screen orientation are static, so every instance and the
 * settings screen share them. updateLocationAccessAndTargeting copies the stored location and
 * targeting preferences into Engine's opt-in flags and needs Engine to be initialized first.
 */
package fi.fenravo.kit.sanomakit_controlcenter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.fenravo.kit.sanomakit_analytics_base.Engine;
import fi.fenravo.kit.sanomakit_controlcenter.model.LocationAccessMode;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyContent;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyOption;
import fi.fenravo.kit.sanomakit_controlcenter.model.ScreenOrientation;
import fi.fenravo.kit.sanomakit_controlcenter.screen.PrivacySettingScreen;
import fi.fenravo.kit.sanomakit_controlcenter.utils.LocationUtil;
import fi.fenravo.kit.sanomakit_controlcenter.utils.PrivacyPreferenceUtil;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PrivacyControlCenter {

    private static final String TAG = "Skit_ControlCenter";

    /**
     * Static, so only the listener from the most recent Builder.setPrivacyControlListener call is
     * kept, across all instances.
     */
    private static PrivacyControlListener privacyControlListener;
    private static ScreenOrientation supportedScreenOrientation = ScreenOrientation.BOTH;

    private Map<PrivacyOption, PrivacyContent> privacyContentMap;

    private PrivacyControlCenter() {
        // Sorting by ordinal makes iteration order, and so JSON and list order, follow the enum's
        // declaration order rather than insertion order. Ordinals are small and non-negative, so
        // the subtraction cannot overflow.
        privacyContentMap = new TreeMap<>(new Comparator<PrivacyOption>() {
            @Override
            public int compare(PrivacyOption lhs, PrivacyOption rhs) {
                return lhs.ordinal() - rhs.ordinal();
            }
        });
    }

    /**
     * Returns without changing anything if Engine is not initialized. Location is opted in only
     * when the permission is granted and the stored mode is not NEVER. For example, a granted
     * permission with stored mode NEVER still opts out. Device ID tracking follows the stored
     * targeting preference.
     */
    public static void updateLocationAccessAndTargeting(Context context) {
        if (Engine.getInstance() == null) {
            Log.e(TAG, "Engine is not initialized. LocationAccessMode and Targeting cannot be modified in Engine.");
            return;
        }

        boolean isPermissionGranted = LocationUtil.isPermissionGranted(context);
        boolean isLocationAccessGranted = PrivacyPreferenceUtil.getPreviouslySetLocationAccessMode(context) != LocationAccessMode.NEVER;
        Engine.optInOrOut(Engine.OptOption.OPT_LOCATION, isPermissionGranted && isLocationAccessGranted);
        Engine.optInOrOut(Engine.OptOption.OPT_DEVICE_ID, PrivacyPreferenceUtil.getPreviouslySetTargeting(context));
    }

    public static void setSupportedScreenOrientation(ScreenOrientation screenOrientation) {
        supportedScreenOrientation = screenOrientation;
    }

    public static ScreenOrientation getSupportedScreenOrientation() {
        return supportedScreenOrientation;
    }

    public void start(Context context) {
        Intent intent = new Intent(context, PrivacySettingScreen.class);
        // Intent extras carry the map as a JSON string under "privacyContent"; the screen must
        // read the same key.
        intent.putExtra("privacyContent", getGson().toJson(privacyContentMap));
        context.startActivity(intent);
    }

    public void openScreen(Context context, PrivacyOption privacyOption) {
        Intent intent = new Intent(context, PrivacySettingScreen.class);
        intent.putExtra("privacyContent", getGson().toJson(privacyContentMap));
        // Sends the option as its ordinal int, so the receiver must map it back through the enum's
        // order.
        intent.putExtra("privacyOption", privacyOption.ordinal());
        context.startActivity(intent);
    }

    public static PrivacyControlListener getPrivacyListener() {
        return privacyControlListener;
    }

    private static void setPrivacyListener(PrivacyControlListener listener) {
        privacyControlListener = listener;
    }

    /**
     * Builds a default-configured Gson on every call; nothing is cached.
     */
    public static Gson getGson() {
        return new GsonBuilder().create();
    }

    /**
     * Each Builder owns exactly one instance, and build returns that same object. Calling add
     * methods after build therefore still changes it. Adding the same option twice replaces the
     * earlier content.
     */
    public static class Builder {
        private PrivacyControlCenter mPrivacyControlCenter;

        public Builder() {
            mPrivacyControlCenter = new PrivacyControlCenter();
        }

        public Builder addLocationOption(@NonNull String title, @NonNull List<String> descriptions, @Nullable String infoText, @Nullable String accessibleActionText, @Nullable String deniedActionText) {
            // Location and targeting belong under the privacy-settings header, which is inserted
            // once with empty content.
            ensurePrivacySettingHeaderIsAvailable();
            mPrivacyControlCenter.privacyContentMap.put(PrivacyOption.LOCATION, new PrivacyContent(title, descriptions, infoText, accessibleActionText, deniedActionText));
            return this;
        }

        public Builder addTargetingOption(@NonNull String title, @NonNull String infoText, @NonNull String learnMoreActionText, boolean isTargetingEnabled) {
            ensurePrivacySettingHeaderIsAvailable();
            mPrivacyControlCenter.privacyContentMap.put(PrivacyOption.TARGETING, new PrivacyContent(title, infoText, learnMoreActionText, null, null, null, isTargetingEnabled));
            return this;
        }

        public Builder addTermsAndConditionOption(@NonNull String title, @Nullable List<String> descriptions, @Nullable String infoText, @Nullable String termsAndCondtionUrl) {
            ensureAboutHeaderIsAvailable();
            // Here the URL goes in the third constructor slot and infoText in the fourth, unlike
            // addLocationOption, which passes infoText third.
            mPrivacyControlCenter.privacyContentMap.put(PrivacyOption.TERMS_AND_CONDITION, new PrivacyContent(title, descriptions, termsAndCondtionUrl, infoText, null));
            return this;
        }

        public Builder addPrivacyPolicyOption(@NonNull String title, @Nullable List<String> descriptions, @Nullable String infoText, @Nullable String privacyPolicyUrl) {
            ensureAboutHeaderIsAvailable();
            mPrivacyControlCenter.privacyContentMap.put(PrivacyOption.PRIVACY_POLICY, new PrivacyContent(title, descriptions, privacyPolicyUrl, infoText, null));
            return this;
        }

        private void ensurePrivacySettingHeaderIsAvailable() {
            if (!mPrivacyControlCenter.privacyContentMap.containsKey(PrivacyOption.PRIVACY_SETTINGS_HEADER)) {
                mPrivacyControlCenter.privacyContentMap.put(PrivacyOption.PRIVACY_SETTINGS_HEADER, new PrivacyContent());
            }
        }

        private void ensureAboutHeaderIsAvailable() {
            if (!mPrivacyControlCenter.privacyContentMap.containsKey(PrivacyOption.ABOUT_HEADER)) {
                mPrivacyControlCenter.privacyContentMap.put(PrivacyOption.ABOUT_HEADER, new PrivacyContent());
            }
        }

        /**
         * Takes effect immediately on the static listener, not when build is called.
         */
        public Builder setPrivacyControlListener(PrivacyControlListener listener) {
            setPrivacyListener(listener);
            return this;
        }

        public PrivacyControlCenter build() {
            return mPrivacyControlCenter;
        }
    }

    public interface PrivacyControlListener {
        boolean onActionButtonClicked(Context context, PrivacyOption privacyOption);

        void onLocationAccessChanged(LocationAccessMode locationAccessMode);

        void onTargetingPreferenceChanged(boolean isTargetingEnabled);

        void onFenravoLoginRequested();
    }
}
