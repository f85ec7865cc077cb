/*
 * Holds one Krux page view as KruxEventTransformer.transform builds it: the page name, page
 * attributes from the event, and user attributes with the user and ad ids.
 */
package fi.fenravo.kit.sanomakit_analytics_krux;

import android.os.Bundle;

/**
 * One Krux page view as handed to the Krux SDK.
 */
public class KruxAnalyticsEvent {

    private final String pageName;
    private final Bundle pageAttributes;
    private final Bundle userAttributes;

    /**
     * The bundles are kept by reference, not copied.
     */
    public KruxAnalyticsEvent(String pageName, Bundle pageAttributes, Bundle userAttributes) {
        this.pageName = pageName;
        this.pageAttributes = pageAttributes;
        this.userAttributes = userAttributes;
    }

    public String getPageName() {
        return pageName;
    }

    public Bundle getPageAttributes() {
        return pageAttributes;
    }

    public Bundle getUserAttributes() {
        return userAttributes;
    }
}
