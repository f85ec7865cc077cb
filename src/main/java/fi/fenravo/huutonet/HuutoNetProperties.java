package fi.fenravo.huutonet;

/**
 * App-wide settings: the API base address, the site's web addresses and the debug switch.
 * <p/>
 * BASE_URL is read once, when this class loads, from the system property
 * {@code huutonet.base.url}; without it the API is looked for on loopback. The start script and
 * the tests set the property to the replacement server. It must be absolute and end in '/', since
 * request paths are resolved against it.
 */
public final class HuutoNetProperties {

    /**
     * Debug logging (request URLs, bodies, analytics) on or off; system property
     * {@code huutonet.debug}, off by default.
     */
    public static final boolean DEBUG = Boolean.getBoolean("huutonet.debug");

    /**
     * Base address of the marketplace API, ending in '/'.
     */
    public static final String BASE_URL = System.getProperty("huutonet.base.url", "http://127.0.0.1:8080/v1/");

    /**
     * Address of the marketplace web site, ending in '/'.
     */
    private static final String WWW_URL = "https://www.huuto.net/";

    /**
     * Prefix of an item's web page; the item id follows it. Item.parseIDfromURL reads the id back
     * from such an address, so a shared link opens the same item in the app.
     */
    public static final String WWW_ITEMS_URL = WWW_URL + "kohteet/";

    /**
     * The site's registration page, opened in the browser.
     */
    public static final String URL_REGISTER = WWW_URL + "rekisteroidy";

    private HuutoNetProperties() {
    }
}
