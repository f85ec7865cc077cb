package fi.fenravo.kit.sanomakit_analytics_base.events;

import fi.fenravo.kit.sanomakit_analytics_base.ActionRef;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad shown to or clicked by the user, with what is known of the ad.
 */
public class AdView extends ContentView {

    private final AdInfo ad;

    /**
     * @param ad               what is known of the ad; null is taken as an empty AdInfo
     * @param id               id of the content the ad is shown with; may be null
     * @param actionRef        how the user got there; may be null
     * @param title            title of the ad; may be null
     * @param customTitle      title that replaces the section hierarchy in built titles; may be
     *                         null
     * @param visibilityTime   seconds the ad was visible
     * @param eventType        what happened; null is taken as Appear
     * @param sectionHierarchy sections from the top down; may be null
     */
    public AdView(AdInfo ad, String id, ActionRef actionRef, String title, String customTitle,
                  long visibilityTime, ViewEventType eventType, String... sectionHierarchy) {
        super(id, title, customTitle, actionRef, null, null, visibilityTime, eventType, sectionHierarchy);
        this.ad = ad != null ? ad : new AdInfo();
    }

    public AdInfo getAd() {
        return ad;
    }

    /**
     * Size, campaign, creative and A/B group of an ad, and the products it showed.
     */
    public static class AdInfo {
        public int width;
        public int height;
        public String campaignId;
        public String creativeVersionId;
        public String testGroup;
        public List<AdItem> items = new ArrayList<>();
    }

    /**
     * A product shown in an ad.
     */
    public static class AdItem {
        public String shopId;
        public String category;
        public String sku;
        public boolean clicked;
    }
}
