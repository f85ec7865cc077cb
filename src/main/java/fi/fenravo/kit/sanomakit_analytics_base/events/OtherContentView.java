package fi.fenravo.kit.sanomakit_analytics_base.events;

import fi.fenravo.kit.sanomakit_analytics_base.ActionRef;

/**
 * A content view that is neither an article, a section nor an ad.
 */
public class OtherContentView extends ContentView {

    public OtherContentView(String id, ActionRef actionRef, String customTitle, long visibilityTime,
                            ViewEventType eventType, String... sectionHierarchy) {
        super(id, null, customTitle, actionRef, null, null, visibilityTime, eventType, sectionHierarchy);
    }
}
