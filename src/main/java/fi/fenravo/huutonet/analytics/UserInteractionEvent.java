/*
 * Custom interaction event tied to an optional item and a username. It reports the username and
 * builds the referer as the item's page URL, or the site root when there is no item.
 */
package fi.fenravo.huutonet.analytics;

import fi.fenravo.huutonet.model.Item;
import fi.fenravo.kit.sanomakit_analytics_base.events.CustomEvent;

public class UserInteractionEvent extends CustomEvent {

    private Item item;
    private String username;

    /**
     * The usernameNro argument is stored as the value getUsername returns.
     */
    public UserInteractionEvent(Item item, String usernameNro) {
        this.item = item;
        this.username = usernameNro;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public Item getItem() {
        return item;
    }

    @Override
    public String getReferer(String site) {
        StringBuilder buff = new StringBuilder();

        buff.append("http://");
        buff.append(site);
        buff.append("/");

        if (item != null) {
            String title = Analytics.convertTitle(item.title);
            buff.append("kohteet/");
            buff.append(title);
            buff.append("/");
            buff.append(item.id);
        }

        return buff.toString();
    }


}
