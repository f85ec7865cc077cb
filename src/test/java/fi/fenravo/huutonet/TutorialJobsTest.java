/*
 * Checks the tutorial hints on live search screens and item pagers. Several screens are built
 * within one test, so whatever hint state the app keeps carries from one built screen to the next.
 * startSearch and openFirstResult wait for the seeded sofa result before any hint is read. shown
 * reads a view's visibility by id, either from an activity's window or from a pager page.
 */
package fi.fenravo.huutonet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.fenravo.huutonet.item.ItemFragmentActivity;
import fi.fenravo.huutonet.publish.PublishItemActivity;
import fi.fenravo.huutonet.search.SearchActivity;

/**
 * Tutorial hints: the search screen's swipe and filter hints, the item pages' swipe hint and the
 * publish form's rotate hint, each shown a limited number of times and dismissed by its action.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialJobsTest extends AppTestBase {

    @Test
    public void searchHintsShowOnThreeSearchScreens() throws Exception {
        // Four screens are built in turn: for i = 0, 1 and 2 both hints must show, and on the
        // fourth (i = 3) both must be gone.
        for (int i = 0; i < 4; i++) {
            SearchActivity search = startSearch();
            assertEquals("swipe hint, screen " + i, i < 3, shown(search, R.id.swipe_hint));
            assertEquals("filter hint, screen " + i, i < 3, shown(search, R.id.filter_options_hint));
        }
    }

    @Test
    public void searchHintsGoForGoodWhenSwipedOrFilterOpened() throws Exception {
        // Moving the pager to page 1 counts as a swipe and hides only the swipe hint; tapping the
        // options button then hides the filter hint.
        SearchActivity search = startSearch();
        ((ViewPager) search.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(false, shown(search, R.id.swipe_hint));
        assertEquals(true, shown(search, R.id.filter_options_hint));
        search.findViewById(R.id.options_button).performClick();
        assertEquals(false, shown(search, R.id.filter_options_hint));

        // A new search screen must keep both hints hidden, since each was dismissed by its action.
        search = startSearch();
        assertEquals(false, shown(search, R.id.swipe_hint));
        assertEquals(false, shown(search, R.id.filter_options_hint));
    }

    @Test
    public void itemSwipeHintGoesForGoodWhenSwiped() throws Exception {
        SearchActivity search = startSearch();
        Activity items = openFirstResult(search);
        assertEquals(true, shown(page(items), R.id.swipe_hint));
        ((ViewPager) items.findViewById(R.id.pager)).setCurrentItem(2);

        // Opening the first result again after the swipe to position 2 must show the item hint
        // hidden.
        items = openFirstResult(search);
        assertEquals(false, shown(page(items), R.id.swipe_hint));
    }

    @Test
    public void publishFormShowsRotateHint() throws Exception {
        logIn("keraaja", "keraaja123");
        Activity form = Robolectric.buildActivity(PublishItemActivity.class).setup().get();
        assertEquals(true, shown(form.getWindow().getDecorView(), R.id.rotate_hint));
    }

    private static SearchActivity startSearch() throws Exception {
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Waiting for the sofa title in the pager means the first results have loaded, so rows and
        // hints are in place.
        waitForText(search.findViewById(R.id.pager), "Nahkasohva");
        return search;
    }

    /**
     * Taps the first result row and starts the item pages at it; waits until the item shows.
     */
    private static Activity openFirstResult(SearchActivity search) throws Exception {
        ListView list = (ListView) search.findViewById(android.R.id.list);
        // The click on the first visible row queues the item screen's start, and other starts may
        // already be queued ahead of it.
        list.getChildAt(0).performClick();
        Intent intent;
        // Skips queued starts until one targets ItemFragmentActivity; this relies on the click
        // having queued it, since an empty queue gives null.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(ItemFragmentActivity.class.getName()));
        final Activity items = Robolectric.buildActivity(ItemFragmentActivity.class, intent).setup().get();
        // The item page fills in asynchronously, so the wait is for the sofa title in the current
        // page's view.
        waitUntil("item page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(page(items), "Nahkasohva") != null;
            }
        });
        return items;
    }

    private static View page(Activity items) {
        ViewPager pager = (ViewPager) items.findViewById(R.id.pager);
        // The page is the view of the fragment that the adapter returns for the pager's current
        // position.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private static boolean shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    private static boolean shown(View root, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
