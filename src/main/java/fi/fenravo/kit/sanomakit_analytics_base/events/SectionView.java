package fi.fenravo.kit.sanomakit_analytics_base.events;

import fi.fenravo.kit.sanomakit_analytics_base.ActionRef;

/**
 * A section page, or the front page, shown to the user.
 */
public class SectionView extends ContentView {

    private final boolean frontPage;

    /**
     * @param id               id of the section; may be null
     * @param actionRef        how the user got there; may be null
     * @param customTitle      title that replaces the section hierarchy in built titles; may be
     *                         null
     * @param frontPage        true for the front page
     * @param visibilityTime   seconds the page was visible
     * @param eventType        what happened; null is taken as Appear
     * @param sectionHierarchy sections from the top down; may be null
     */
    public SectionView(String id, ActionRef actionRef, String customTitle, boolean frontPage,
                       long visibilityTime, ViewEventType eventType, String... sectionHierarchy) {
        super(id, null, customTitle, actionRef, null, null, visibilityTime, eventType, sectionHierarchy);
        this.frontPage = frontPage;
    }

    public boolean isFrontPage() {
        return frontPage;
    }
}
