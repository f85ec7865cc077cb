/*
 * Opens the seeded sofa item from the search results and checks its page, its tabs, the sticky tab
 * bar, a rotation, and swiping between result items. The item pager starts at position 1 on the
 * opened result. Position 2 holds the next result, and position 0 closes the screen back to the
 * results. currentPage is package-visible so that the other item tests can read the shown page.
 */
package fi.fenravo.huutonet.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job: view an item opened from a search result row, and swipe between the items of the results.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemViewTest extends AppTestBase {

    private static final String SOFA = "Nahkasohva kolmen istuttava";

    /**
     * The view of the page the item screen shows now; its neighbours are laid out beside it.
     */
    static View currentPage(ItemFragmentActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    @Test
    public void showsItemFromResultRow() throws Exception {
        ItemFragmentActivity activity = openItemFromResults(SOFA).get();
        View page = currentPage(activity);
        waitForText(page, "Kohdenumero: 510001");

        assertNotNull(findText(page, SOFA));
        assertNotNull("picture count", findText(page.findViewById(R.id.image_count), "2"));
        final ImageView picture = (ImageView) page.findViewById(R.id.main_image);
        // The main picture loads asynchronously, so the wait ends once the ImageView has a
        // drawable.
        waitUntil("picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picture.getDrawable() != null;
            }
        });
        assertNotNull(findText(page.findViewById(R.id.picture_section), "Hinta nyt"));
        // More than a day is left, so the time text starts with 2 pv 2 and the banner for items
        // closing within a day stays gone.
        assertNotNull("time left", findText(page, "2 pv 2"));
        assertEquals(View.GONE, page.findViewById(R.id.remaining_time_container).getVisibility());
        assertNotNull("extra description", findText(page, "Lisätty"));
        assertNotNull("seller row", findText(page, "myyja"));
        assertNotNull("listing times", findText(page, "Ilmoitettu:"));

        // Each tab loads its content after the click, so the question text and the bidder name are
        // waited for.
        page.findViewById(R.id.tab_button_questions).performClick();
        waitForText(page, "Onko sohvassa lemmikkien jälkiä?");
        page.findViewById(R.id.tab_button_bids).performClick();
        waitForText(page.findViewById(R.id.bids_list), "keraaja");

        // The tab bar stays on top once the page is scrolled past it.
        View stickyTabs = page.findViewById(R.id.sticky_tabs);
        View scrollView = page.findViewById(R.id.scroll_view);
        // Scrolling 100 pixels past the placeholder's top must move the tab bar down by exactly
        // the scroll offset, keeping it at the top of the viewport.
        int below = page.findViewById(R.id.sticky_placeholder).getTop() + 100;
        scrollView.scrollTo(0, below);
        assertEquals(scrollView.getScrollY(), (int) stickyTabs.getTranslationY());
    }

    @Test
    public void turningTheScreenKeepsTheItemShown() throws Exception {
        ActivityController<ItemFragmentActivity> controller = openItemFromResults(SOFA);
        waitForText(currentPage(controller.get()), "Kohdenumero: 510001");
        Configuration before = controller.get().getResources().getConfiguration();
        // A landscape copy of the configuration with width and height swapped, as a real rotation
        // would report them.
        Configuration turned = new Configuration(before);
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = before.screenHeightDp;
        turned.screenHeightDp = before.screenWidthDp;
        // configurationChange may give a new activity, so the page is read again through
        // controller.get().
        controller.configurationChange(turned);
        waitForText(currentPage(controller.get()), "Kohdenumero: 510001");
    }

    @Test
    public void swipesBetweenItemsAndBackToResults() throws Exception {
        final ItemFragmentActivity activity = openItemFromResults(SOFA).get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        waitForText(currentPage(activity), "Kohdenumero: 510001");

        // From the opened item at position 1, position 2 is the next result; the wait passes once
        // the page shows a different number starting with 5100.
        pager.setCurrentItem(2);
        waitUntil("next item", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View page = currentPage(activity);
                return findText(page, "Kohdenumero: 510001") == null && findText(page, "Kohdenumero: 5100") != null;
            }
        });
        pager.setCurrentItem(1);
        // Back at position 1 the first item shows again, and the screen stays open.
        waitForText(currentPage(activity), "Kohdenumero: 510001");
        assertFalse(activity.isFinishing());

        // Swiping to position 0 must finish the activity, returning to the results.
        pager.setCurrentItem(0);
        assertTrue("back on the results", activity.isFinishing());
    }
}
