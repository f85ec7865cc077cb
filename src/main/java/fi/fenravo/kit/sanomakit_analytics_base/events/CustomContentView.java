package fi.fenravo.kit.sanomakit_analytics_base.events;

import fi.fenravo.kit.sanomakit_analytics_base.ActionRef;

/**
 * A content view whose URL and title the app builds itself.
 */
public abstract class CustomContentView extends ContentView {

    /**
     * @param title            title of the content; may be null
     * @param contentRef       reference (id) of the content; may be null
     * @param actionRef        how the user got to the content; may be null
     * @param eventType        what happened; null is taken as Appear
     * @param leikiInformation keywords of the content; may be null
     * @param sectionHierarchy sections from the top down; may be null
     */
    public CustomContentView(String title, String contentRef, ActionRef actionRef,
                             ViewEventType eventType, LeikiInformation leikiInformation,
                             String... sectionHierarchy) {
        super(contentRef, title, null, actionRef, null, leikiInformation, 0, eventType, sectionHierarchy);
    }

    /**
     * @return the reference (id) of the content, for building other views of the same content
     */
    public String getContentRef() {
        return getId();
    }

    /**
     * @param site domain of the site, e.g. "example.com"
     * @return the address of the content on that site
     */
    public abstract String constructUrl(String site);

    /**
     * @param site name of the site
     * @return the page title of the content
     */
    public abstract String constructTitle(String site);
}
