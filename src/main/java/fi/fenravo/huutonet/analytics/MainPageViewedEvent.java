/*
 * Page-view event for the front page. It sends the Frontpage action reference, the site root as
 * the URL and the bare site name as the title.
 */
package fi.fenravo.huutonet.analytics;

import fi.fenravo.huutonet.model.User;
import fi.fenravo.kit.sanomakit_analytics_base.ActionRef;
import fi.fenravo.kit.sanomakit_analytics_base.events.CustomContentView;

public class MainPageViewedEvent extends CustomContentView {

    public MainPageViewedEvent(User user) {
        super(null, null, ActionRef.getInstance(ActionRef.StandardActionRef.Frontpage), null, null, (String[]) null);
    }

    @Override
    public String constructUrl(String site) {
        return "http://" + site + "/";
    }

    @Override
    public String constructTitle(String site) {
        return site;
    }
}
