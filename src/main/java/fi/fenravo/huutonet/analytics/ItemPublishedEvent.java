/*
 * Page-view event for the ad-creation flow. It builds a tracking URL and title from an optional
 * step name and an optional item, and both fall back to a shorter form when these are missing.
 */
package fi.fenravo.huutonet.analytics;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.model.Item;
import fi.fenravo.kit.sanomakit_analytics_base.events.CustomContentView;

public class ItemPublishedEvent extends CustomContentView {
    private String step;
    private Item item;

    /**
     * Used outside a concrete item: with an empty step and a null item, the URL ends at
     * "/uusi-ilmoitus" and the title takes the fallback branch.
     */
    public ItemPublishedEvent() {
        // The (String[]) null cast picks the array-taking super overload and passes a null array,
        // not an array holding one null element.
        super(null, null, null, null, null, (String[]) null);
        step = "";
        item = null;
    }

    public ItemPublishedEvent(Item item, String step) {
        super(null, null, null, null, null, (String[]) null);
        this.step = step;
        this.item = item;
    }

    @Override
    public String constructUrl(String site) {
        StringBuilder buff = new StringBuilder();

        // Start building URL
        buff.append("http://");
        buff.append(site);
        buff.append("/uusi-ilmoitus");

        if (!Strings.isNullOrEmpty(step)) {
            buff.append("/");
            buff.append(step);

            if (item != null && item.id > 0) {
                buff.append("/id/");
                buff.append(item.id);
            }
        }

        return buff.toString();
    }

    @Override
    public String constructTitle(String site) {
        if (item == null) {
            return "Jätä ilmoitus - " + site;
        }

        StringBuilder buff = new StringBuilder();

        buff.append(item.title);
        buff.append(" - ");
        // The quantity segment only appears for quantities above 1.
        if (item.quantity > 1) {
            buff.append(item.quantity);
            buff.append(" - ");
        }
        // The price is appended in its default string form, with no currency formatting.
        buff.append(item.currentPrice);
        buff.append(" - ");
        // A missing category still writes its " - " separator, so the title keeps the same number
        // of segments.
        buff.append((item.subCategory != null ? item.subCategory.getName() : ""));
        buff.append(" - ");
        buff.append((item.sectionCategory != null ? item.sectionCategory.getName() : ""));
        buff.append(" - ");
        buff.append((item.mainCategory != null ? item.mainCategory.getName() : ""));
        buff.append(" - ");
        buff.append(site);

        if (!Strings.isNullOrEmpty(step)) {
            buff.append(" (");
            buff.append(step);
            buff.append(")");
        }

        return buff.toString();
    }
}
