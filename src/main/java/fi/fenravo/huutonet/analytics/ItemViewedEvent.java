/*
 * Page-view event for viewing a single item. The swipe direction between two list positions
 * becomes the action reference, and the item's title, price, categories and open or closed state
 * become a tracking URL and title. The seller's state is shown from the given user's point of
 * view.
 */
package fi.fenravo.huutonet.analytics;

import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.utils.CurrencyUtils;
import fi.fenravo.kit.sanomakit_analytics_base.ActionRef;
import fi.fenravo.kit.sanomakit_analytics_base.events.CustomContentView;

public class ItemViewedEvent extends CustomContentView {
    private Item item;
    private User user;

    public ItemViewedEvent(Item item, User user, int oldPosition, int newPosition) {
        // item.title is read here, so item must be non-null. The action ref is chosen before the
        // fields are assigned, because it only depends on the two positions.
        super(item.title, null, getActionRef(oldPosition, newPosition), null, null, (String[]) null);

        this.item = item;
        this.user = user;
    }

    /**
     * Compares the list positions: old 3, new 2 gives SwipeLeftArticle, old 2, new 3 gives
     * SwipeRightArticle, and equal positions count as a plain Click.
     */
    private static ActionRef getActionRef(int oldPosition, int newPosition) {
        if (oldPosition > newPosition) {
            return ActionRef.getInstance(ActionRef.StandardActionRef.SwipeLeftArticle);
        } else if (oldPosition < newPosition){
            return ActionRef.getInstance(ActionRef.StandardActionRef.SwipeRightArticle);
        } else {
            return ActionRef.getInstance(ActionRef.StandardActionRef.Click);
        }
    }

    @Override
    public String constructUrl(String site) {
        if (item == null) {
            return "";
        }

        return "http://" + site + "/kohteet/" + Analytics.convertTitle(item.title) + "/" + item.id;
    }

    @Override
    public String constructTitle(String site) {
        if (item == null) {
            return "";
        }

        StringBuilder buff = new StringBuilder();

        buff.append(item.title);
        buff.append(" - ");
        if (item.quantity > 1) {
            buff.append(item.quantity);
            buff.append(" - ");
        }
        // Unlike the raw price in the ad-creation title, this one goes through the euro formatter.
        buff.append(CurrencyUtils.DecimalFormat.getEuro(item.currentPrice));
        buff.append(" - ");
        buff.append((item.subCategory != null ? item.subCategory.getName() : ""));
        buff.append(" - ");
        buff.append((item.sectionCategory != null ? item.sectionCategory.getName() : ""));
        buff.append(" - ");
        buff.append((item.mainCategory != null ? item.mainCategory.getName() : ""));
        buff.append(" - ");
        buff.append(site);
        buff.append(" (");
        // The status suffix is always wrapped in parentheses, so an unknown status leaves an empty
        // "()" at the end.
        buff.append(getStatus(item, user));
        buff.append(")");

        return buff.toString();
    }

    private String getStatus(Item item, User user) {
        // A null status is treated the same as "open". Both status checks ignore case.
        if (item.status == null || "open".equalsIgnoreCase(item.status)) {
            // The "own" variants need a non-null user whose username matches the seller ignoring
            // case. A null user always gets the plain variant.
            if (user !=null && item.seller.equalsIgnoreCase(user.username)) {
                return "avoin oma";
            }
            return "avoin";
        } else if ("closed".equalsIgnoreCase(item.status)) {
            if (user !=null && item.seller.equalsIgnoreCase(user.username)) {
                return "suljettu oma";
            }
            return "suljettu";
        } else {
            return "";
        }
    }
}
