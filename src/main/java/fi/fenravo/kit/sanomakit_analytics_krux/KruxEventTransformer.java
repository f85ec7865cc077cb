package fi.fenravo.kit.sanomakit_analytics_krux;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import fi.fenravo.kit.sanomakit_analytics_base.events.Event;

/**
 * Turns one kind of event into a Krux page view: a page name, page attributes from the event and
 * user attributes from the current user and ad id.
 *
 * @param <E> Class type of event to transform
 */
abstract class KruxEventTransformer<E extends Event> {

    private static final String USER_ATTRIBUTE_USER_ID = "userId";
    private static final String USER_ATTRIBUTE_AD_ID = "fenravoAdId";

    /**
     * Passed on to the event's custom parameter lookup.
     */
    final boolean isStrictMode;

    private String userId;
    private String fenravoAdId;

    KruxEventTransformer(boolean isStrictMode) {
        this.isStrictMode = isStrictMode;
    }

    abstract Bundle getPageAttributesFromEvent(@NonNull E event);

    abstract String getPageName(@NonNull E event);

    /**
     * @param userId login id of the current user; null or empty when nobody is logged in
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @param fenravoAdId ad id of the current user; null or empty when not known
     */
    public void setFenravoAdId(String fenravoAdId) {
        this.fenravoAdId = fenravoAdId;
    }

    public KruxAnalyticsEvent transform(@NonNull E event) {
        return new KruxAnalyticsEvent(getPageName(event), getPageAttributesFromEvent(event), getUserAttributes());
    }

    /**
     * Empty ids are left out of the bundle.
     */
    private Bundle getUserAttributes() {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(userId)) {
            bundle.putString(USER_ATTRIBUTE_USER_ID, userId);
        }
        if (!TextUtils.isEmpty(fenravoAdId)) {
            bundle.putString(USER_ATTRIBUTE_AD_ID, fenravoAdId);
        }
        return bundle;
    }
}
