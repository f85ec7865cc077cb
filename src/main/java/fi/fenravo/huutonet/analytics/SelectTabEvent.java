/*
 * Tab-selection interaction event. It keeps the item and username handling of its parent but
 * reports the given screen string as the referer.
 */
package fi.fenravo.huutonet.analytics;

import fi.fenravo.huutonet.model.Item;

public class SelectTabEvent extends UserInteractionEvent {

    private String screen;

    public SelectTabEvent(Item item, String usernameNro, String screen) {
        super(item, usernameNro);

        this.screen = screen;
    }

    /**
     * Ignores site and the item-based URL from the parent and returns the screen value, which may
     * be null.
     */
    @Override
    public String getReferer(String site) {
        return screen;
    }
}
