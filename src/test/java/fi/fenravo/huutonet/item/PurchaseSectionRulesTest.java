/*
 * Checks PurchaseSection's visibility rules and its inactive states without any server, using
 * hand-built Item objects. item fills only the sale method, the offers flag, the bidder count, the
 * status and a quantity of 1. section inflates the real item header layout into a throwaway
 * activity and hands it the item. assertParts then compares the buy-now, bid and offer parts
 * against the expected visibilities, and labels each failure with method/bidders/status.
 */
package fi.fenravo.huutonet.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Item;

/**
 * Which purchase parts PurchaseSection shows by sale method, bidders and offers, and that a closed
 * or disabled section acts on no button.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseSectionRulesTest extends AppTestBase {

    @Test
    public void partsFollowSaleMethodBiddersAndOffers() {
        // Auction shows only the bid part. Buy-now shows buy-now and offers. Hybrid shows all
        // three.
        assertParts(item("auction", false, 0, null), View.GONE, View.VISIBLE, View.GONE);
        assertParts(item("buy-now", true, 0, null), View.VISIBLE, View.GONE, View.VISIBLE);
        assertParts(item("hybrid", true, 0, null), View.VISIBLE, View.VISIBLE, View.VISIBLE);
        // Bidders or a closed item end offers.
        assertParts(item("hybrid", true, 1, null), View.VISIBLE, View.VISIBLE, View.GONE);
        // A closed buy-now item keeps its buy-now part but hides offers, even though offers are
        // allowed.
        assertParts(item("buy-now", true, 0, "closed"), View.VISIBLE, View.GONE, View.GONE);
    }

    @Test
    public void closedOrDisabledSectionActsOnNoButton() {
        PurchaseSection closed = section(item("hybrid", true, 0, "closed"));
        PurchaseSection disabled = section(item("hybrid", true, 0, null));
        // The disabled case is an open item, switched off after its data was set.
        disabled.setInteractionEnabled(false);

        for (PurchaseSection section : new PurchaseSection[] {closed, disabled}) {
            for (int id : new int[] {R.id.buy_now_button, R.id.bid_button, R.id.offer_button,
                    R.id.confirm_offer_button}) {
                // For every one of the four buttons, on both sections, performClick must return
                // false, meaning no click listener ran.
                assertFalse(section.findViewById(id).performClick());
            }
        }
    }

    private static void assertParts(Item item, int buyNow, int bid, int offer) {
        PurchaseSection section = section(item);
        // The failure label reads like hybrid/1/null.
        String which = item.saleMethod + "/" + item.bidderCount + "/" + item.status;
        assertEquals(which, buyNow, section.findViewById(R.id.buy_now_part).getVisibility());
        assertEquals(which, bid, section.findViewById(R.id.bid_part).getVisibility());
        assertEquals(which, offer, section.findViewById(R.id.offer_part).getVisibility());
    }

    private static PurchaseSection section(Item item) {
        // A plain Activity gives the themed context that inflation needs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // From the item header's layout, with the attributes the page gives it.
        ViewGroup header = new LinearLayout(activity);
        // attachToRoot is true, so the section gets the layout parameters and attributes it has on
        // the real page.
        LayoutInflater.from(activity).inflate(R.layout.section_item_header, header, true);
        PurchaseSection section = (PurchaseSection) header.findViewById(R.id.purchase_section);
        section.setItemData(item);
        return section;
    }

    private static Item item(String saleMethod, boolean offersAllowed, int bidders, String status) {
        Item item = new Item();
        item.saleMethod = saleMethod;
        item.offersAllowed = offersAllowed;
        item.bidderCount = bidders;
        item.status = status;
        item.quantity = 1;
        return item;
    }
}
