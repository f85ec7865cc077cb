/*
 * Page-view event for the advanced search page, with a fixed "/haku" path, a title built from the
 * site name and no action reference.
 */
package fi.fenravo.huutonet.analytics;

import fi.fenravo.huutonet.model.User;
import fi.fenravo.kit.sanomakit_analytics_base.events.CustomContentView;

public class SearchFiltersPageViewedEvent extends CustomContentView {

    public SearchFiltersPageViewedEvent(User user) {
        super(null, null, null, null, null, (String[]) null);
    }

    @Override
    public String constructUrl(String site) {
        return "http://" + site + "/haku";
    }

    @Override
    public String constructTitle(String site) {
        return "Tarkennettu haku - " + site;
    }
}
