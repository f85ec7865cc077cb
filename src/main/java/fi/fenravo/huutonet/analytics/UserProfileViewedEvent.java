/*
 * Page-view event for one tab of a user's own page. The constructor allows only three tab names,
 * and the URL and title are built from the user id and the tab.
 */
package fi.fenravo.huutonet.analytics;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.model.User;
import fi.fenravo.kit.sanomakit_analytics_base.events.CustomContentView;

public class UserProfileViewedEvent extends CustomContentView {
    private User user;
    private String tabName;

    public UserProfileViewedEvent(User user, String tabName) {
        super(null, null, null, null, null, (String[]) null);

        this.user = user;

        // The match is exact and case-sensitive: any other value, such as "Ostot", throws
        // IllegalArgumentException. A null tabName fails at the first equals call with a
        // NullPointerException.
        if (tabName.equals("muistilista") || tabName.equals("ostot") || tabName.equals("myynit")) {
            this.tabName = tabName;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String constructUrl(String site) {
        StringBuilder buff = new StringBuilder();

        // Start building URL
        buff.append("http://");
        buff.append(site);
        buff.append("/omasivu");

        // A null user is written as id 0, so the URL always has an id segment.
        if (user != null) {
            buff.append("/");
            buff.append(user.id);
        } else {
            buff.append("/0");
        }

        if (!Strings.isNullOrEmpty(tabName)) {
            buff.append("/");
            buff.append(tabName);
        }

        return buff.toString();
    }

    @Override
    public String constructTitle(String site) {
        if (tabName == null) {
            return "Oma sivu - " + site;
        }

        // Convert tab name to title format
        String tabTitle = tabName.substring(0,1).toUpperCase() + tabName.substring(1).toLowerCase();

        return tabTitle + " - Oma sivu - " + site;
    }
}
