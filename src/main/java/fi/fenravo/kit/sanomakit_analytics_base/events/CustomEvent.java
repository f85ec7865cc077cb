package fi.fenravo.kit.sanomakit_analytics_base.events;

/**
 * An app-defined user interaction. Its details travel as custom parameters.
 */
public abstract class CustomEvent extends Event {

    public CustomEvent() {
    }

    /**
     * @return the user who acted, or null when not known
     */
    public abstract String getUsername();

    /**
     * @param site domain of the site
     * @return the address of the page where the user acted
     */
    public abstract String getReferer(String site);
}
