package fi.fenravo.kit.sanomakit_analytics_base.events;

import fi.fenravo.kit.sanomakit_analytics_base.ActionRef;

/**
 * Base of the events about one piece of content being shown or acted on: which content, where it
 * sits in the section hierarchy, how the user got there, what happened and for how long it was
 * visible.
 */
public abstract class ContentView extends Event {

    /**
     * What happened to the content.
     */
    public enum ViewEventType {
        Appear,
        Disappear,
        Click,
        Save,
        Fav,
        ScrollDepth
    }

    private final String id;
    private final String title;
    private final String customTitle;
    private final ActionRef actionRef;
    private final long visibilityTime;
    private final ViewEventType eventType;
    private final String[] sectionHierarchy;

    /**
     * @param id               id of the content; may be null
     * @param title            title of the content; may be null
     * @param customTitle      title that replaces the section hierarchy in built titles; may be
     *                         null
     * @param actionRef        how the user got to the content; may be null
     * @param info             kind of the content; may be null
     * @param leikiInformation keywords of the content; may be null
     * @param visibilityTime   seconds the content was visible
     * @param eventType        what happened; null is taken as Appear
     * @param sectionHierarchy sections from the top down, e.g. {"news", "local"}; may be null
     */
    protected ContentView(String id, String title, String customTitle, ActionRef actionRef,
                          Enum<?> info, LeikiInformation leikiInformation, long visibilityTime,
                          ViewEventType eventType, String... sectionHierarchy) {
        super(info, leikiInformation);
        this.id = id;
        this.title = title;
        this.customTitle = customTitle;
        this.actionRef = actionRef;
        this.visibilityTime = visibilityTime;
        this.eventType = eventType != null ? eventType : ViewEventType.Appear;
        this.sectionHierarchy = sectionHierarchy;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCustomTitle() {
        return customTitle;
    }

    public ActionRef getActionRef() {
        return actionRef;
    }

    /**
     * @return seconds the content was visible, 0 when not measured
     */
    public long getVisibilityTime() {
        return visibilityTime;
    }

    public ViewEventType getEventType() {
        return eventType;
    }

    public String[] getSectionHierarchy() {
        return sectionHierarchy;
    }
}
