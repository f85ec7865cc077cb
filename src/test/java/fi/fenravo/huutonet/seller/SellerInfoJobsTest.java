/*
 * Opens the seller info screen from an item page and checks the header and the feedback list,
 * which grows page by page. It also checks that a double tap on next page adds one page, and that
 * the seller items link works. openSellerInfo gives each test a screen already showing the first
 * page. waitForRows waits for an exact row count in the feedback container.
 */
package fi.fenravo.huutonet.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.HuutoNetProperties;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.item.ItemFragmentActivity;
import fi.fenravo.huutonet.search.SearchActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Seller info of myyja (seller of 510012), who has 12 feedbacks: pages of 5, 5 and 2.
 */
@RunWith(RobolectricTestRunner.class)
public class SellerInfoJobsTest extends AppTestBase {

    @Test
    public void sellerRowShowsHeaderAndFeedbackPagesUntilNoneLeft() throws Exception {
        SellerInfoActivity seller = openSellerInfo();
        final ViewGroup rows = (ViewGroup) seller.findViewById(R.id.feedback_container);
        View next = seller.findViewById(R.id.next_page);

        assertNotNull(findText(seller.findViewById(R.id.seller_info_section), "myyja"));
        // The header shows the seller name in the info section and 10 in the positive feedback
        // count.
        assertNotNull(findText(seller.findViewById(R.id.positive_feedback), "10"));
        // The first page adds 5 rows, and the next button stays visible while feedback remains.
        assertEquals(5, rows.getChildCount());
        assertNotNull(findText(rows.getChildAt(0), "Nopea toimitus"));
        assertNotNull(findText(rows.getChildAt(0), "ostaja"));
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        waitForRows(rows, 10);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        waitForRows(rows, 12);
        // After 5 + 5 + 2 = 12 rows none are left. The button becomes INVISIBLE, which keeps its
        // space in the layout.
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertNotNull(findText(rows.getChildAt(11), "Luotettava ostaja"));
        // The last row, at index 11, shows the text of the seller string resource.
        assertNotNull(findText(rows.getChildAt(11), seller.getString(R.string.seller)));
    }

    @Test
    public void nextPageTappedTwiceIsAddedOnce() throws Exception {
        SellerInfoActivity seller = openSellerInfo();
        ViewGroup rows = (ViewGroup) seller.findViewById(R.id.feedback_container);
        View next = seller.findViewById(R.id.next_page);
        // The second tap comes before page two arrives. Exactly 10 rows must result, and the third
        // tap must still bring the total to exactly 12.
        next.performClick();
        next.performClick();
        waitForRows(rows, 10);
        next.performClick();
        waitForRows(rows, 12);
    }

    @Test
    public void sellerItemsLinkOpensTheSellerSearch() throws Exception {
        SellerInfoActivity seller = openSellerInfo();

        seller.findViewById(R.id.seller_link_container).performClick();
        Intent started = shadowOf(seller).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        // The intent carries the seller number 1001 as the "seller_nro" extra. The search built
        // from it must show that seller's item "Puhelimen laturi".
        assertEquals("1001", started.getStringExtra("seller_nro"));
        Activity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        waitForText(search.getWindow().getDecorView(), "Puhelimen laturi");
    }

    /** Opens item 510012 by its link and taps the seller info row of its summary tab. */
    private static SellerInfoActivity openSellerInfo() throws Exception {
        // The item link is the items URL plus the item id, opened as an ACTION_VIEW intent.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(HuutoNetProperties.WWW_ITEMS_URL + "510012"));
        ItemFragmentActivity page = Robolectric.buildActivity(ItemFragmentActivity.class, link).setup().get();
        // The row text appears once the summary tab is ready, so the tap below reaches a loaded
        // row.
        waitForText(page.getWindow().getDecorView(), "Myyjän tiedot ja palautteet");
        page.findViewById(R.id.seller_info_container).performClick();
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(SellerInfoActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SellerInfoActivity.class, started).setup().get();
    }

    private static void waitForRows(final ViewGroup rows, final int count) throws Exception {
        waitUntil(count + " feedback rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check is for exact equality, so a count that skips past the target never
                // ends the wait.
                return rows.getChildCount() == count;
            }
        });
    }
}
