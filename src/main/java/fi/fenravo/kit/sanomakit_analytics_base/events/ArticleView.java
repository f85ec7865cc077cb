/*
 * Article view event that passes every argument through to ContentView, adding no state of its
 * own.
 */
package fi.fenravo.kit.sanomakit_analytics_base.events;

import fi.fenravo.kit.sanomakit_analytics_base.ActionRef;

/**
 * An article shown to or acted on by the user.
 */
public class ArticleView extends ContentView {

    public ArticleView(String id, String title, ActionRef actionRef, Enum<?> info,
                       LeikiInformation leikiInformation, long visibilityTime,
                       ViewEventType eventType, String... sectionHierarchy) {
        // Custom title is always null here, so built titles keep the section hierarchy.
        super(id, title, null, actionRef, info, leikiInformation, visibilityTime, eventType, sectionHierarchy);
    }
}
