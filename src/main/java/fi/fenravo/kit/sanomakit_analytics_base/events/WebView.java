package fi.fenravo.kit.sanomakit_analytics_base.events;

/**
 * The user opened a web address.
 */
public class WebView extends Event {

    private final String url;

    public WebView(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
