/*
 * Drives SearchActivity through Robolectric as a user would, and checks what the screen shows and
 * which query params each results tab sends. It also pages a LazyItemList directly. Most tests
 * begin with start(), which waits first for the server categories and then for a known result row,
 * so every later step acts on a loaded screen. A click that launches an activity only records an
 * intent. nextStarted reads that intent back, and the test builds the next activity from it.
 * appliedParams sorts the sent params by key, so assertions compare one fixed string.
 */
package fi.fenravo.huutonet.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ServerConfigManager;
import fi.fenravo.huutonet.collections.LazyItemList;
import fi.fenravo.huutonet.collections.ListEntry;
import fi.fenravo.huutonet.controller.SearchController;
import fi.fenravo.huutonet.item.ItemFragmentActivity;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.ui.CategoryListAdapter;
import fi.fenravo.huutonet.ui.actionbar.SearchActionItem;
import fi.fenravo.huutonet.ui.component.CurrencyField;
import fi.fenravo.huutonet.ui.component.FormSpinner;

import rx.Observable;
import rx.Observer;

/**
 * The search jobs through SearchActivity against the replacement server: browse categories, search
 * by text, filter and sort, a seller's items, promoted items. A tall screen shows every result row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SearchJobsTest extends AppTestBase {

    @Test
    public void browseCategoriesAndSearchInOne() throws Exception {
        // A null intent builds the screen as the launcher starts it. "Nahkasohva" is the row that
        // marks the first results as loaded.
        SearchActivity activity = start(null, "Nahkasohva");
        // The action bar's search item relaunches the screen with the category list.
        SearchActionItem item = (SearchActionItem) shadowOf(activity).getOptionsMenu()
                .findItem(R.id.menu_action_search).getActionProvider();
        // The click only records the relaunch intent, so the test builds the new activity from it
        // by hand.
        item.onCreateActionView().performClick();
        activity = Robolectric.buildActivity(SearchActivity.class, nextStarted(SearchActivity.class)).setup().get();
        final ListView categories = (ListView) activity.findViewById(R.id.category_list);
        waitForText(categories, "Huonekalut");

        TextView section = findText(categories, "Huonekalut");
        int position = categories.getPositionForView(section);
        // The row position is passed as both the position argument and the id argument of
        // performItemClick.
        categories.performItemClick(section, position, position);
        waitForText(pager(activity), "Tammipöytä");
        // Picking a section narrows the search. The hint names the section, and the tabs are the
        // section followed by two of its sub categories.
        assertEquals("Hae osastosta Huonekalut", hint(activity));
        assertArrayEquals(new String[] {"Huonekalut", "Sohvat", "Pöydät"}, pages(activity).getAllPageTitles());
    }

    @Test
    public void searchByTextShowsCategoryTabsAndCounts() throws Exception {
        SearchActivity activity = start(null, "Nahkasohva");
        search(activity, "laturi");
        waitForText(pager(activity), "Puhelimen laturi");
        // The row: picture, title, price and time left.
        final View row = row(activity, "Puhelimen laturi");
        // The picture appears after the title, so the test waits until the image view has a
        // drawable instead of checking at once.
        waitUntil("thumbnail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) row.findViewById(R.id.item_image)).getDrawable() != null;
            }
        });
        // The time-left text is recognised by its " pv" part. findText gives null when no view in
        // the row shows it.
        assertTrue(findText(row, " pv") != null);
        assertEquals("2", text(activity, R.id.results_count));
        // The tabs are "Kaikki" followed by the single category that had hits for "laturi".
        assertArrayEquals(new String[] {"Kaikki", "Elektroniikka"}, pages(activity).getAllPageTitles());

        // The counter row's dialog moves to the picked category's tab.
        activity.findViewById(R.id.search_counters).performClick();
        // The dialog lists the categories in tab order. Item 1 is Elektroniikka, and clicking it
        // selects pager page 1.
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("Elektroniikka", dialog.getItems()[1].toString());
        dialog.clickOnItem(1);
        assertEquals(1, pager(activity).getCurrentItem());
        // Each tab's fragment holds its own query params, so the category id 200 is read from page
        // 1's fragment.
        assertEquals("200", pages(activity).fragments.get(1).getQueryParams().get("category"));
    }

    @Test
    public void filterAndSortSendsOnlyTheChosenOptionsAndResets() throws Exception {
        SearchActivity activity = start(null, "Nahkasohva");
        FilterOptionsDialog dialog = openFilters(activity);
        ((FormSpinner) dialog.findViewById(R.id.sort_by)).setSelection(3);
        dialog.findViewById(R.id.button_apply).performClick();
        // Sort position 3 is sent as "lowprice". Since no text was typed, words is null, and no
        // other option appears.
        assertEquals("{sort=lowprice, words=null}", appliedParams(activity));
        // No region is forced on: items outside the first region show too.
        waitForText(pager(activity), "Hopeakolikot");
        // A non-default sort makes the filter count as set, which shows the active-filter
        // indicator.
        assertTrue(activity.findViewById(R.id.search_filter_active).isShown());

        dialog = openFilters(activity);
        // Reset puts every option back to its default, so apply sends only the default sort "hits"
        // and the inactive indicator shows.
        dialog.findViewById(R.id.button_reset).performClick();
        dialog.findViewById(R.id.button_apply).performClick();
        assertEquals("{sort=hits, words=null}", appliedParams(activity));
        assertTrue(activity.findViewById(R.id.search_filter_inactive).isShown());
    }

    @Test
    public void sellersItemsFromTheSellerRowOfAnItemNameTheSellerInTheHint() throws Exception {
        SearchActivity activity = start(null, "Nahkasohva");
        search(activity, "tammipöytä");
        waitForText(pager(activity), "Tammipöytä");
        // Opening a row starts ItemFragmentActivity. nextStarted skips any other activity started
        // in between.
        row(activity, "Tammipöytä").performClick();
        final Activity item = Robolectric.buildActivity(ItemFragmentActivity.class,
                nextStarted(ItemFragmentActivity.class)).setup().get();
        // The row is tapped only once it is shown and the seller name "kauppias" has loaded, so
        // the tap has a seller to act on.
        waitUntil("the seller row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = item.findViewById(R.id.seller_link_container);
                return row != null && row.isShown() && findText(item.getWindow().getDecorView(), "kauppias") != null;
            }
        });
        item.findViewById(R.id.seller_link_container).performClick();

        // The seller row starts a new SearchActivity. "Hopeakolikot" is one of the rows its
        // results must show.
        activity = start(nextStarted(SearchActivity.class), "Hopeakolikot");
        assertEquals("Hae myyjän kauppias kohteista", hint(activity));
        // The seller reaches the server as the "sellernro" query param, here 1004.
        assertEquals("1004", pages(activity).fragments.get(0).getQueryParams().get("sellernro"));
    }

    @Test
    public void promotedItemsShowAboveTheResultsAndOpen() throws Exception {
        SearchActivity activity = start(null, "Nahkasohva");
        // Promoted entries sit in the first tab's list. The wait ends once the list has an adapter
        // and at least one drawn child.
        final ListView list = (ListView) pages(activity).fragments.get(0).getView().findViewById(android.R.id.list);
        waitUntil("promoted rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getChildCount() > 0;
            }
        });
        // Adapter position 0 is a PROMOTION entry, so child 0 is the promoted row whose title is
        // read next.
        assertEquals(ListEntry.Type.PROMOTION, ((ListEntry) list.getAdapter().getItem(0)).getType());
        String title = ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString();
        list.getChildAt(0).performClick();
        Activity item = Robolectric.buildActivity(ItemFragmentActivity.class,
                nextStarted(ItemFragmentActivity.class)).setup().get();
        // The opened item page must show the same title, which ties the promoted row to the item
        // it opens.
        waitForText(item.getWindow().getDecorView(), title);
    }

    // ------------------------------------------------- rules, branches and error paths

    @Test
    public void filterSectionSubCategoryConditionAndPricesBecomeQueryParams() throws Exception {
        SearchActivity activity = start(null, "Nahkasohva");
        final FilterOptionsDialog dialog = openFilters(activity);
        final FormSpinner section = (FormSpinner) dialog.findViewById(R.id.section_category);
        // getItemPosition turns category id 110 into its spinner position, so the test picks by id
        // rather than by list index.
        section.setSelection(((CategoryListAdapter) section.getAdapter()).getItemPosition(110));
        // Picking the section fills the sub category list.
        final FormSpinner sub = (FormSpinner) dialog.findViewById(R.id.sub_category);
        // The sub category list is filled only after a section is picked. The wait treats more
        // than two entries as filled.
        waitUntil("sub categories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sub.getAdapter().getCount() > 2;
            }
        });
        sub.setSelection(((CategoryListAdapter) sub.getAdapter()).getItemPosition(111));
        ((FormSpinner) dialog.findViewById(R.id.condition)).setSelection(3);
        ((CurrencyField) dialog.findViewById(R.id.price_min)).setText("10");
        ((CurrencyField) dialog.findViewById(R.id.price_max)).setText("1000");
        // The sent params use the sub category 111, not the section 110. Condition position 3 goes
        // out as classification=good, and the price texts "10" and "1000" become 10.0 and 1000.0.
        dialog.findViewById(R.id.button_apply).performClick();

        assertEquals("{category=111, classification=good, price_max=1000.0, price_min=10.0, sort=hits, words=null}",
                appliedParams(activity));
        // The hint names the chosen sub category, Sohvat, rather than its section.
        assertEquals("Hae osastosta Sohvat", hint(activity));
        waitForText(pager(activity), "Nahkasohva");
    }

    @Test
    public void noResultsShowTheEmptyTextAndANewSearchShowsResultsAgain() throws Exception {
        SearchActivity activity = start(null, "Nahkasohva");
        search(activity, "xyzzyq");
        // A term with no hits shows the empty text and hides the counter row.
        waitForText(activity.findViewById(android.R.id.empty), "Ei hakutuloksia");
        assertFalse(activity.findViewById(R.id.search_counters).isShown());

        // A new search on the same screen must replace the empty state with results.
        search(activity, "laturi");
        waitForText(pager(activity), "Puhelimen laturi");
    }

    @Test
    public void lazyListFetchesFurtherPagesInServerOrder() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sort", "title");
        // With page size 50, the first page is taken to hold every result, giving the reference
        // order for sort=title. The count check below confirms this.
        List<Item> all = ((LazyItemList) emitted(SearchController.getInstance().doSearch(50, params)))
                .getFirstPage().items;
        // With page size 3 and more than six items, the loop reaches at least a third page. Each
        // further page must be fetched on demand and keep the server's order.
        LazyItemList paged = (LazyItemList) emitted(SearchController.getInstance().doSearch(3, params));
        assertTrue(all.size() > 6);
        assertEquals(all.size(), paged.getCount());
        for (int i = 0; i < all.size(); i++) {
            assertEquals(all.get(i).id, ((Item) emitted(paged.get(i))).id);
        }
        // An index equal to the count is one past the end, so get gives an error with the message
        // "invalid index" instead of an item.
        assertEquals("invalid index", ((Throwable) emitted(paged.get(all.size()))).getMessage());
    }

    @Test
    public void aPageThatFailedWhileOfflineIsFetchedAgainOnline() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sort", "title");
        // With page size 3, index 3 is the first item of the second page.
        LazyItemList paged = (LazyItemList) emitted(SearchController.getInstance().doSearch(3, params));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network info the app sees no connection, so fetching that page fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The finally block restores the connection even when the assertion fails, so later steps
        // are not left offline.
        try {
            assertTrue(emitted(paged.get(3)) instanceof Throwable);
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(online);
        }
        // Asking for the same index again online gives an Item, so the failed fetch was not kept
        // as the page's answer.
        assertTrue(emitted(paged.get(3)) instanceof Item);
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the screen (as the launcher does when intent is null) and waits for a result row. */
    private static SearchActivity start(Intent intent, String row) throws Exception {
        // The activity is built only after the server's main and section categories have loaded.
        waitUntil("categories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ServerConfigManager.getInstance().getMainAndSectionCategories().isEmpty();
            }
        });
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Waiting for a known row means the first results have arrived before the caller goes on.
        waitForText(pager(activity), row);
        return activity;
    }

    /** Waits on the main looper for the first value or the error that the observable gives. */
    private static Object emitted(Observable<?> observable) throws Exception {
        // got receives either values or the error. Only the first entry is returned, and anything
        // after it is ignored.
        final List<Object> got = new ArrayList<Object>();
        observable.subscribe(new Observer<Object>() {
            @Override
            public void onNext(Object value) {
                got.add(value);
            }

            @Override
            public void onError(Throwable e) {
                got.add(e);
            }

            @Override
            public void onCompleted() {
            }
        });
        // The wait ends at the first onNext or onError; completion is not awaited.
        waitUntil("an emitted value", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !got.isEmpty();
            }
        });
        return got.get(0);
    }

    private static FilterOptionsDialog openFilters(Activity activity) {
        activity.findViewById(R.id.options_button).performClick();
        // The options button opens the filter dialog, and ShadowDialog gives the latest dialog
        // shown.
        return (FilterOptionsDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the answer to the search that the dialog started; gives its params in key order. */
    private static String appliedParams(final Activity activity) throws Exception {
        waitUntil("search results", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the first tab's fragment has meta info.
                return pages(activity).fragments.get(0).getMetaInfo() != null;
            }
        });
        // Copying into a TreeMap orders the keys, so toString gives a fixed string such as
        // "{sort=hits, words=null}".
        return new TreeMap<String, String>(pages(activity).fragments.get(0).getQueryParams()).toString();
    }

    private static void search(SearchActivity activity, String words) {
        EditText field = (EditText) activity.findViewById(R.id.edittext);
        field.setText(words);
        // Setting the text and then sending IME_ACTION_SEARCH acts like pressing the keyboard's
        // search key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The next started activity of the class; others (such as a first-use screen) are skipped. */
    private static Intent nextStarted(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Intents come out in the order they were started. Those of other classes are consumed and
        // are gone for later calls.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        // Reached only when the queue ran out without an intent of the wanted class.
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** The result row that shows the title. */
    private static View row(Activity activity, String title) {
        View view = findText(pager(activity), title);
        // Climbs parent by parent from the view that shows the title until it reaches the
        // enclosing ItemRowView.
        while (!(view instanceof ItemRowView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    private static SearchActivity.SearchResultPagesAdapter pages(Activity activity) {
        // The pager's adapter holds one fragment per tab, and each fragment carries that tab's
        // query params.
        return (SearchActivity.SearchResultPagesAdapter) pager(activity).getAdapter();
    }

    private static String hint(Activity activity) {
        return ((EditText) activity.findViewById(R.id.edittext)).getHint().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
