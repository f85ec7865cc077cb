package fi.fenravo.kit.sanomakit_analytics_base.events;

/**
 * The user acted on a content through a social network, e.g. shared it.
 */
public class SocialEvent extends Event {

    private final String socialAction;
    private final String socialNetwork;
    private final String id;
    private final String[] sectionHierarchy;

    /**
     * @param socialAction     what the user did, e.g. "share"
     * @param socialNetwork    where, e.g. "facebook"
     * @param id               id of the content; may be null
     * @param sectionHierarchy sections of the content from the top down; may be null
     */
    public SocialEvent(String socialAction, String socialNetwork, String id, String... sectionHierarchy) {
        this.socialAction = socialAction;
        this.socialNetwork = socialNetwork;
        this.id = id;
        this.sectionHierarchy = sectionHierarchy;
    }

    public String getSocialActionString() {
        return socialAction;
    }

    public String getSocialNetworkString() {
        return socialNetwork;
    }

    public String getId() {
        return id;
    }

    public String[] getSectionHierarchy() {
        return sectionHierarchy;
    }
}
