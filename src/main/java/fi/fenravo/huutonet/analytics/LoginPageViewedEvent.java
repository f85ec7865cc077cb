/*
 * Page-view event for the login page. It uses a fixed path and title built from the site name, and
 * a Click action reference.
 */
package fi.fenravo.huutonet.analytics;

import fi.fenravo.kit.sanomakit_analytics_base.ActionRef;
import fi.fenravo.kit.sanomakit_analytics_base.events.CustomContentView;

public class LoginPageViewedEvent extends CustomContentView {
    public LoginPageViewedEvent() {
        super(null, null, ActionRef.getInstance(ActionRef.StandardActionRef.Click), null, null, (String[]) null);
    }

    @Override
    public String constructUrl(String site) {
        return "http://" + site + "/kirjaudu";
    }

    @Override
    public String constructTitle(String site) {
        return "Kirjaudu sisään - " + site;
    }
}
