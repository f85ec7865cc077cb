/*
 * Runs the listing search screen. The launch intent carries a query, a category-list request or a
 * seller number; init reads these extras into a FilterOptions, then either shows the category list
 * or calls doHitsSearch. doHitsSearch turns the filters into query parameters and subscribes to
 * SearchController hits on the main thread. SearchHitsObserver builds the SearchResultPagesAdapter
 * from the response: a first page for the whole result plus one page per deeper category, shown in
 * a ViewPager under a title indicator. The search field, the category list and the filter dialog
 * all edit the shared filterOptions and search again, and the single resultSubscription is
 * cancelled before each new search, on destroy, and when the UI is hidden.
 */
package fi.fenravo.huutonet.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.viewpagerindicator.TitlePageIndicator;

import fi.fenravo.huutonet.ActionBarActivity;
import fi.fenravo.huutonet.BaseFragmentActivity;
import fi.fenravo.huutonet.HuutoNetApplication;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ServerConfigManager;
import fi.fenravo.huutonet.TutorialManager;
import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.controller.SearchController;
import fi.fenravo.huutonet.marketing.GdprActivity;
import fi.fenravo.huutonet.model.Category;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.SearchHitsResponse;
import fi.fenravo.huutonet.ui.CategoryListAdapter;
import fi.fenravo.huutonet.ui.component.FontIcon;
import fi.fenravo.huutonet.ui.component.SearchField;
import fi.fenravo.huutonet.utils.NumberUtils;
import fi.fenravo.kit.sanomakit_fue_v2.FUE;
import fi.fenravo.kit.sanomakit_fue_v2.exception.InvalidConfigFileException;
import fi.fenravo.kit.sanomakit_fue_v2.model.ScreenOrientation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class SearchActivity extends BaseFragmentActivity implements ActionBarActivity {

    private static final String LOG_TAG = "SearchActivity";

    /**
     * Intent extra keys read by the getters below. KEY_WORDS feeds filterOptions.query, while
     * KEY_QUERY_TEXT is only the text put into the search field.
     */
    private static final String KEY_WORDS = "words";
    private static final String KEY_QUERY_TEXT = "query_text";
    private static final String KEY_SHOW_CATEGORIES = "category_list";
    private static final String KEY_SELLER_NRO = "seller_nro";
    private static final String KEY_SELLER_NAME = "seller_name";
    private static final String KEY_SHOW_QUERY = "show_query_text";

    private TextView resultsCount;
    private TextView categoriesCount;
    private View categoriesCountLabel;
    private ViewPager pager;
    private SearchResultPagesAdapter pagesAdapter;
    private TextView emptyView;
    private ListView categoryListView;
    private TitlePageIndicator pageIndicator;
    private SearchField searchField;
    private PageChangedListener pageChangedListener;
    private TextView swipeHint;
    private TextView filterOptionsHint;
    private View searchCounters;
    private FontIcon optionsButton;
    private View searchFilterActiveIndicator;
    private View searchFilterInactiveIndicator;
    /**
     * The pending hits request. It is non-null only while a request runs, because the observer
     * clears it on completion or error and unsubscribe clears it on cancel.
     */
    private Subscription resultSubscription;
    private FilterOptionsDialog filterOptionsDialog;
    private FilterOptions filterOptions;
    /**
     * Its items are a snapshot of the page titles, so it is rebuilt whenever the pages change.
     */
    private AlertDialog.Builder categoryDialog;

    /**
     * Lets observer callbacks that arrive after onDestroy return without touching views.
     */
    private boolean onDestroyCalled;
    /**
     * Set only when onTrimMemory cancelled a running request, so onResume knows to repeat it.
     */
    private boolean searchDroppedWhileHidden;

    /**
     * The same text goes in as both the search words and the field text. SINGLE_TOP makes an
     * instance already on top receive onNewIntent instead of a new activity starting.
     */
    public static void launch(Context context, String queryText, boolean showQueryText) {
        Intent dIntent = new Intent(context, SearchActivity.class);
        dIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        dIntent.putExtra(KEY_WORDS, queryText);
        dIntent.putExtra(KEY_QUERY_TEXT, queryText);
        dIntent.putExtra(KEY_SHOW_QUERY, showQueryText);
        context.startActivity(dIntent);
    }

    /**
     * With only KEY_SHOW_CATEGORIES set, init shows the category list, and showQuery reads false,
     * so the field stays empty.
     */
    public static void launch(Context context) {
        Intent dIntent = new Intent(context, SearchActivity.class);
        dIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        dIntent.putExtra(KEY_SHOW_CATEGORIES, true);
        context.startActivity(dIntent);
    }

    /**
     * The seller number is stored as a string because getSeller reads it with getString. msg is
     * the seller name used in the search field hint.
     */
    public static void launch(Context context, int sellerNro, String msg) {
        Intent dIntent = new Intent(context, SearchActivity.class);
        dIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        dIntent.putExtra(KEY_SELLER_NRO, "" + sellerNro);
        dIntent.putExtra(KEY_SELLER_NAME, msg);
        dIntent.putExtra(KEY_SHOW_QUERY, false);
        context.startActivity(dIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        init();
        // The check runs only on a fresh start from the launcher action, so a recreated activity
        // or a search launch shows no consent screen and sends no main-page event.
        if (savedInstanceState == null && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            showConsentScreen();
            Analytics.sendMainPageViewed(this);
        }
    }

    /**
     * Opens the consent screen on the first start. Accepted screens are left out later, and with
     * none left nothing opens.
     */
    private void showConsentScreen() {
        // A bad FUE config throws InvalidConfigFileException; it is logged and the screen carries
        // on without consent.
        try {
            new FUE.Builder(this)
                    .setSupportedScreenOrientation(ScreenOrientation.PORTRAIT)
                    .setFueActivityClass(GdprActivity.class)
                    .build()
                    .startFueWithNewScreensOnly();
        } catch (InvalidConfigFileException e) {
            Log.e(LOG_TAG, "Consent screen not shown", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because every extras getter reads getIntent(); without it,
        // init would rebuild from the old intent.
        setIntent(intent);
        init();
    }

    /**
     * Binds views and listeners, reads the intent extras into a fresh FilterOptions, then shows
     * either the category list or a search. It runs from both onCreate and onNewIntent, so each
     * call replaces the adapters, listeners, dialog builder and filter state.
     */
    private void init() {
        emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setVisibility(View.GONE);
        categoryListView = (ListView) findViewById(R.id.category_list);
        final CategoryListAdapter categoryListAdapter = new CategoryListAdapter(this,
                ServerConfigManager.getInstance().getMainAndSectionCategories(), R.string.start_from_categories);
        categoryListView.setAdapter(categoryListAdapter);
        categoryListView.setOnItemClickListener(new NewSearchByCategoryAction());
        searchField = (SearchField) findViewById(R.id.searchfield);
        searchField.setOnActionListener(new NewSearchAction());
        searchField.setOnClearedListener(new OnSearchClearedAction());
        // The hint is cleared here; doHitsSearch sets the right one for the search context.
        searchField.setHint(null);
        if(showQuery()) {
            searchField.setText(getQueryText());
        }
        optionsButton = (FontIcon)findViewById(R.id.options_button);
        optionsButton.setOnClickListener(new OpenFilterOptionsDialogAction());
        searchFilterActiveIndicator = findViewById(R.id.search_filter_active);
        searchFilterInactiveIndicator = findViewById(R.id.search_filter_inactive);
        // A new FilterOptions discards any filters left from a previous intent.
        this.filterOptions = new FilterOptions();
        this.filterOptions.seller = getSeller();
        this.filterOptions.query = getQuery();
        setSearchFilterActiveIndication();
        // The constructor already adds a placeholder page, so the pager has titles before any
        // results arrive.
        pagesAdapter = new SearchResultPagesAdapter(getSupportFragmentManager());
        pageChangedListener = new PageChangedListener();

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagesAdapter);
        pager.setVisibility(View.GONE);

        pageIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);
        pageIndicator.setVisibility(View.GONE);
        pageIndicator.setOnPageChangeListener(pageChangedListener);
        pageIndicator.setOnCenterItemClickListener(new OnPagerIndicatorClickedScrollUp());

        swipeHint = (TextView)findViewById(R.id.swipe_hint);
        filterOptionsHint = (TextView)findViewById(R.id.filter_options_hint);
        searchCounters = findViewById(R.id.search_counters);
        searchCounters.setVisibility(View.GONE);
        searchCounters.setOnClickListener(new OpenCategoryDialogAction());
        resultsCount = (TextView)findViewById(R.id.results_count);
        categoriesCount = (TextView)findViewById(R.id.categories_count);
        categoriesCountLabel = findViewById(R.id.categories_count_label);
        // At this point the dialog lists only the placeholder page title.
        categoryDialog = createCategorySelectionDialog();

        if(getShowCategoryList()) {
            // A pending search is cancelled so that its result cannot replace the category list.
            unsubscribe();
            showCategoryList();
        } else {
            // hitsSearchParams are different in fragments due to categories
            doHitsSearch();
        }
    }

    /**
     * Resets the pager to the placeholder page, shows the results view with zero counters, then
     * starts the request. The category name and id are captured now, so a later filter change
     * cannot alter how this response titles its first page.
     */
    private void doHitsSearch() {

        // collect values to query params
        pagesAdapter.init();
        showSearchResults(true);
        setSearchFieldHint();
        setSearchFilterActiveIndication();
        final Map<String, String> hitsSearchParams = getQueryParams(filterOptions);
        Log.d(LOG_TAG, "doHitsSearch: " + hitsSearchParams);

        // Cancelling first keeps one request at a time, so an older response cannot overwrite a
        // newer search.
        unsubscribe();

        // The observer updates views, so callbacks are moved to the main thread.
        resultSubscription = SearchController.getInstance().getHits(hitsSearchParams)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SearchHitsObserver(hitsSearchParams, getSelectedCategoryName(), getSelectedCategoryId()));
    }

    private String getQueryText() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            return extras.getString(KEY_QUERY_TEXT);
        }

        return null;
    }

    private String getQuery() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            return extras.getString(KEY_WORDS);
        }

        return null;
    }

    /**
     * Bundle.getBoolean yields false for a missing key, so only the category launch sets this.
     */
    private boolean getShowCategoryList() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            return extras.getBoolean(KEY_SHOW_CATEGORIES);
        }

        return false;
    }

    private String getSeller() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            return extras.getString(KEY_SELLER_NRO);
        }

        return null;
    }

    /**
     * Defaults to true when there are no extras. With extras but no KEY_SHOW_QUERY, getBoolean
     * yields false.
     */
    private boolean showQuery() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            return extras.getBoolean(KEY_SHOW_QUERY);
        }

        return true;
    }

    /**
     * The sub-category wins when it is above zero; otherwise the section category is looked up.
     * For example, sub 0 and sec 12 looks up 12. Returns null when the lookup finds nothing.
     */
    private String getSelectedCategoryName() {
        Category c = ServerConfigManager.getInstance().getCategories().findCagetoryById(
                (filterOptions.subCategory > 0 ? filterOptions.subCategory : filterOptions.secCategory));
        if(c != null) {
            return c.getName();
        }
        return null;
    }

    /**
     * Uses the same choice as getSelectedCategoryName, as a string; with neither set it gives "0".
     */
    private String getSelectedCategoryId() {
        return String.valueOf(filterOptions.subCategory > 0 ? filterOptions.subCategory : filterOptions.secCategory);
    }

    /**
     * Sets the hint only when there is no query; otherwise the previous hint stays. A seller takes
     * precedence over a category, and with neither the generic hint is used.
     */
    private void setSearchFieldHint() {
        if(Strings.isNullOrEmpty(filterOptions.query)) {
            if (filterOptions.seller != null) {
                // hint for the 'search in seller'
                searchField.setHint(String.format(getString(R.string.search_in_seller), getIntent().getStringExtra(KEY_SELLER_NAME)));
            } else {
                // hint for the 'search in category'
                String cat = getSelectedCategoryName();
                if (cat != null) {
                    searchField.setHint(String.format(getString(R.string.search_in_category_prefix), cat));
                } else {
                    searchField.setHint(getString(R.string.hint_search));
                }
            }
        }
    }

    /**
     * Swaps the button colours and the two indicator views according to isFilterSet, so exactly
     * one indicator is visible.
     */
    private void setSearchFilterActiveIndication() {
        if(filterOptions.isFilterSet()) {
            optionsButton.setTextColor(getResources().getColor(R.color.huutonet_white));
            optionsButton.setBackground(getResources().getDrawable(R.drawable.pressable_blue_dark));
            searchFilterActiveIndicator.setVisibility(View.VISIBLE);
            searchFilterInactiveIndicator.setVisibility(View.GONE);
        } else {
            optionsButton.setTextColor(getResources().getColor(R.color.huutonet_blue));
            optionsButton.setBackground(getResources().getDrawable(R.drawable.pressable_trans_light_bg));
            searchFilterActiveIndicator.setVisibility(View.GONE);
            searchFilterInactiveIndicator.setVisibility(View.VISIBLE);
        }
    }

    // Only the set filter options are passed on as query parameters.
    private Map<String, String> getQueryParams(FilterOptions filterOptions) {
        Map<String, String> hitsSearchParams = new HashMap<String, String>();

        // The words entry is put unconditionally, so the map holds it even when the query is null.
        hitsSearchParams.put("words", filterOptions.query);

        if(!Strings.isNullOrEmpty(filterOptions.seller)) {
            hitsSearchParams.put("sellernro", filterOptions.seller);
        }
        if(!Strings.isNullOrEmpty(filterOptions.sortBy)) {
            hitsSearchParams.put("sort", filterOptions.sortBy);
        }
        if(!Strings.isNullOrEmpty(filterOptions.location)) {
            hitsSearchParams.put("location", filterOptions.location);
        }
        if(!Strings.isNullOrEmpty(filterOptions.region)) {
            hitsSearchParams.put("region", filterOptions.region);
        }
        // Prices go in only when positive. Double.MAX_VALUE for the maximum counts as no upper
        // limit and is left out.
        if(filterOptions.priceMin > 0) {
            hitsSearchParams.put("price_min", "" + filterOptions.priceMin);
        }
        if(filterOptions.priceMax > 0 && filterOptions.priceMax < Double.MAX_VALUE) {
            hitsSearchParams.put("price_max", "" + filterOptions.priceMax);
        }
        if(!Strings.isNullOrEmpty(filterOptions.condition)) {
            hitsSearchParams.put("classification", filterOptions.condition);
        }
        // Uses the same rule as getSelectedCategoryId. For example, sub 0 and sec 12 gives
        // category=12, and sub 34 gives category=34 whatever sec is.
        if(filterOptions.subCategory > 0) {
            hitsSearchParams.put("category", "" + filterOptions.subCategory);
        } else if(filterOptions.secCategory > 0) {
            hitsSearchParams.put("category", "" + filterOptions.secCategory);
        }
        return hitsSearchParams;
    }

    /**
     * true hides the category list, shows the pager and counters reset to 0, and offers the
     * tutorial hints. false shows the empty view and hides the results, but it does not show the
     * category list; showCategoryList does that.
     */
    private void showSearchResults(boolean show) {
        if (show) {
            setTitle(getString(R.string.search_result));
            emptyView.setVisibility(View.GONE);
            categoryListView.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);
            searchCounters.setVisibility(View.VISIBLE);
            resultsCount.setText("0");
            categoriesCount.setText("0");
            TutorialManager.showHintSwipeSearch(this, swipeHint);
            TutorialManager.showHintSearchFilterOptions(this, filterOptionsHint);
        } else {
            setTitle(getString(R.string.search));
            emptyView.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            searchCounters.setVisibility(View.GONE);
            swipeHint.setVisibility(View.GONE);
            filterOptionsHint.setVisibility(View.GONE);
        }
    }

    private void showCategoryList() {

        // showSearchResults(false) makes the empty view visible, which is then hidden again
        // because the category list takes its place.
        showSearchResults(false);
        clearState();
        emptyView.setVisibility(View.GONE);
        categoryListView.setVisibility(View.VISIBLE);

        Analytics.sendSearchCategoriesViewedEvent(this);
    }

    /**
     * Resets the intent extras, the field, the counters and the filters, so the next search starts
     * from nothing.
     */
    private void clearState() {
        clearCurrentIntentQuery();
        searchField.setText("");
        searchField.setHint(null);
        resultsCount.setText("0");
        categoriesCount.setText("0");
        filterOptions.reset();
    }

    // clear current query, to not handle the item over and over again on the activity onCreate
    private void clearCurrentIntentQuery() {
        getIntent().putExtra(KEY_WORDS, "");
        getIntent().putExtra(KEY_SELLER_NRO, 0);
        getIntent().putExtra(KEY_QUERY_TEXT, "");
        // Turning off the category request also stops a later init with this intent from reopening
        // the list.
        getIntent().putExtra(KEY_SHOW_CATEGORIES, false);
        getIntent().putExtra(KEY_SHOW_QUERY, true);
    }

    /**
     * The item indices equal the page positions, which SelectCategoryAction relies on to jump to
     * the chosen page.
     */
    private AlertDialog.Builder createCategorySelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.the_categories));
        builder.setItems(pagesAdapter.getAllPageTitles(), new SelectCategoryAction());
        return builder;
    }

    private SearchResultListFragment getCurrentFragment() {
        // The cast holds because the adapter stores only SearchResultListFragment pages.
        return (SearchResultListFragment)pagesAdapter.getItem(pager.getCurrentItem());
    }

    @Override
    public void onDestroy() {
        // The flag is set before cancelling so any callback still delivered returns early.
        onDestroyCalled = true;
        unsubscribe();
        pagesAdapter.destroy();
        super.onDestroy();
    }

    /**
     * Safe to call repeatedly. Nulling the field lets onTrimMemory tell whether a request is
     * pending.
     */
    private void unsubscribe() {
        if(resultSubscription != null) {
            resultSubscription.unsubscribe();
            resultSubscription = null;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // The pending request is dropped when the UI is hidden; the pages already shown are kept
        // and a dropped search runs again on resume.
        if(level == TRIM_MEMORY_UI_HIDDEN) {
            // The flag is raised only for a request actually in flight, so resume does not start a
            // search that was never interrupted.
            if(resultSubscription != null) {
                searchDroppedWhileHidden = true;
            }
            unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(searchDroppedWhileHidden) {
            // The flag is cleared before searching, and the search is rebuilt from the current
            // filterOptions.
            searchDroppedWhileHidden = false;
            doHitsSearch();
        }
    }

    /////////////////////////// RX OBSERVERS //////////////////////////////

    private class SearchHitsObserver implements Observer<SearchHitsResponse> {

        private Map<String, String> params;
        private String selectedCategoryName = null;
        private String selectedCategoryId = null;
        /**
         * The depth of the category this request searched in, or 0 when there is none or it is not
         * found.
         */
        private int categoryDepth = 0;

        public SearchHitsObserver(Map<String, String> params, String selectedCategoryName, String selectedCategoryId) {
            this.params = params;
            this.selectedCategoryName = selectedCategoryName;
            this.selectedCategoryId = selectedCategoryId;
            this.categoryDepth = resolveCategoryDepth(params);
        }

        /**
         * Parses the category parameter with a 0 fallback and looks up its depth. For example,
         * category "12" with depth 2 gives 2, so only response categories of depth 3 or more get
         * their own page.
         */
        private int resolveCategoryDepth(Map<String, String> params) {
            if(params != null) {
                String categoryId = params.get("category");
                if(categoryId != null) {
                    Category c = ServerConfigManager.getInstance().getCategories().findCagetoryById(NumberUtils.toInt(categoryId, 0));
                    if(c != null) {
                        return c.depth;
                    }
                }
            }
            return 0;
        }

        /**
         * Copies the request params and overrides the category, so each page repeats the search
         * narrowed to its category while keeping the words and the other filters. The shared
         * params map is left unchanged.
         */
        private Map<String, String> getAdapterParams(SearchHitsResponse.Result adapterCat) {
            Map<String, String> result = new HashMap<String, String>();
            result.putAll(params);
            result.put("category", adapterCat.value);
            return result;
        }

        @Override
        public void onError(Throwable e) {
            // The field is cleared before the destroy check, so onTrimMemory never counts a failed
            // request as pending.
            resultSubscription = null;
            if(onDestroyCalled) return;

            e.printStackTrace();
            Log.e(LOG_TAG, "hits failed: " + e.getMessage());
            showSearchResults(false);
            Toast.makeText(SearchActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCompleted() {
            // Completion clears the pending request, so a later trim does not flag a finished
            // search for repeat.
            resultSubscription = null;
        }

        @Override
        public void onNext(SearchHitsResponse searchHitsResponse) {
            if(onDestroyCalled) return;
            // Create new dialog and pager adapter with actual data
            final List<SearchHitsResponse.Result> categories = searchHitsResponse.getCategories();

            // Removes the placeholder page before the real pages are added.
            pagesAdapter.clear();

            if(categories != null && !categories.isEmpty()) {
                // now we show the search results page instead of the category list
                showSearchResults(true);

                int amountCategories = 0;

                // For example, with current depth 0, a total of 120 and depth-1 categories
                // counting 80 and 40, there are three pages: first (120, 2), then (80, 1) and (40,
                // 1).
                for (SearchHitsResponse.Result cat : categories) {
                    // only categories deeper than the current one get their own page
                    if (cat.depth > categoryDepth) {
                        amountCategories++;
                        pagesAdapter.addFragment(cat.name, cat.value, getAdapterParams(cat), new ResultMetaInfo(cat.count, 1));
                    }
                }

                // The first page is titled "all" when no category was selected, otherwise the
                // selected category. It carries the full params, the promotions as its items and
                // the total count, and goes in at index 0, ahead of the category pages.
                if(selectedCategoryName == null) {
                    pagesAdapter.createFirstPage(getString(R.string.search_results_all), "",
                            params, searchHitsResponse.getPromotions(), new ResultMetaInfo(searchHitsResponse.totalCount, amountCategories));
                } else {
                    pagesAdapter.createFirstPage(selectedCategoryName, selectedCategoryId,
                            params, searchHitsResponse.getPromotions(), new ResultMetaInfo(searchHitsResponse.totalCount, amountCategories));
                }
                // Because getItemPosition returns POSITION_NONE, every page is recreated from the
                // rebuilt list.
                pagesAdapter.notifyDataSetChanged();
                pageIndicator.setCurrentItem(0);
                pageIndicator.notifyDataSetChanged();
                // The listener is called directly so that the counters and analytics reflect the
                // first page even when the indicator reports no page change.
                pageChangedListener.onPageSelected(0);

                // Rebuilt so the dialog items match the new page titles and positions.
                categoryDialog = createCategorySelectionDialog();

            } else {
                Log.d(LOG_TAG, "no search results ");
                // A null or empty category list leaves the adapter cleared, with no pages, and
                // shows the empty view.
                showSearchResults(false);
            }
        }
    };

    //////////////////////////// SEARCH ADAPTER //////////////////////////

    /** Represents the pages from the scrolling tabs */
    public class SearchResultPagesAdapter extends FragmentStatePagerAdapter {

        // the individual pages (displayed in tabs)
        List<SearchResultListFragment> fragments = new ArrayList<SearchResultListFragment>();

        public SearchResultPagesAdapter(FragmentManager fm) {
            super(fm);
            // Running init here gives the pager at least one page from the start.
            init();
        }

        public void init() {
            clear();
            // Need at least one fragment to be visible always, otherwise the titles are missing
            createFirstPage(getString(R.string.search_results_all), "", new HashMap<String, String>(), (ResultMetaInfo) null);
            // Lets the pager pick up the reset page list.
            notifyDataSetChanged();
        }

        /**
         * Appends a page after the existing ones.
         */
        public void addFragment(String title, String data, Map<String, String> queryParams, ResultMetaInfo meta) {
            SearchResultListFragment fragment = SearchResultListFragment.newInstance(
                    title, data, queryParams, meta);
            fragments.add(fragment);
        }

        /**
         * Inserts at index 0 with no items, ahead of pages added earlier.
         */
        public void createFirstPage(String title, String data, Map<String, String> queryParams, ResultMetaInfo meta) {
            SearchResultListFragment fragment = SearchResultListFragment.newInstance(
                    title, data, queryParams, null, meta);
            fragments.add(0, fragment);
        }

        /**
         * The same insert at index 0, carrying the given items for the first page.
         */
        public void createFirstPage(String title, String data, Map<String, String> queryParams, List<Item> items, ResultMetaInfo meta) {
            SearchResultListFragment fragment = SearchResultListFragment.newInstance(
                    title, data, queryParams, items, meta);
            fragments.add(0, fragment);
        }

        public void clear() {
            if(fragments != null) {
                fragments.clear();
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // no pages available yet
            if(getCount() == 0) {
                // Callers that cast and dereference the result, such as onPageSelected, depend on
                // at least one page existing.
                return null;
            }
            return fragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as stale on notifyDataSetChanged, so fragments are
            // recreated from the list instead of being reused at their old positions.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments.get(position).getTitle();
        }

        /**
         * The order matches the page positions, which the category dialog relies on.
         */
        public String[] getAllPageTitles() {
            String[] titles = new String[fragments.size()];
            for (int i = 0; i < fragments.size(); i++) {
                titles[i] = fragments.get(i).getTitle();
            }
            return titles;
        }

        public void destroy() {
            clear();
        }
    }

    //////////////////////////////////// ACTIONS ///////////////////////////////

    private class SelectCategoryAction implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the dialog item index, which equals the page position because the items
            // come from getAllPageTitles.
            pager.setCurrentItem(which);
        }
    }

    private class OpenCategoryDialogAction implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if(categoryDialog != null) {
                categoryDialog.show();
            }
        }
    }

    private class OpenFilterOptionsDialogAction implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // A new dialog is created on each click, seeded with the current filterOptions.
            // FilterOptionsAction receives the edited options.
            filterOptionsDialog = new FilterOptionsDialog(SearchActivity.this, filterOptions);
            filterOptionsDialog.setOnDialogFinishedListener(new FilterOptionsAction());
            filterOptionsDialog.show();
            // Opening the dialog retires the filter tutorial hint.
            TutorialManager.cancelHintSearchFilterOptions(SearchActivity.this, filterOptionsHint);
        }
    }

    private class NewSearchAction implements SearchField.OnActionListener {

        @Override
        public void onAction(String queryText) {
            // Only the words change; seller, category and the other filters are kept, so a new
            // word searches within the same context.
            filterOptions.query = queryText;
            doHitsSearch();
        }
    }

    private class OnSearchClearedAction implements SearchField.OnClearedListener {

        @Override
        public void onClear() {
            // query cleared, seller or category may have set so we need to change search field hint to
            // reflect the context of the search (the narrowed search is limited to seller or category).
            filterOptions.query = null;
            setSearchFieldHint();
        }
    }

    private class PageChangedListener extends ViewPager.SimpleOnPageChangeListener {

        /**
         * The previously selected position, reported to analytics alongside the new one; it starts
         * at 0.
         */
        int prevPos = 0;

        @Override
        public void onPageSelected(int position) {
            SearchResultListFragment rlf = (SearchResultListFragment)pagesAdapter.getItem(position);

            // Moving off the first page counts as having learnt the swipe, so the hint is
            // cancelled.
            if (position > 0) {
                // clear the hint when searching next to all-category
                TutorialManager.cancelHintSwipeSearch(SearchActivity.this, swipeHint);
            }
            // The placeholder page has no meta info, so the counters are left as they are.
            if(rlf.getMetaInfo() != null) {
                resultsCount.setText("" + rlf.getMetaInfo().getAmountItems());
                // The categories counter shows only when more than one category is counted.
                // Category pages carry 1, so it hides on them.
                if(rlf.getMetaInfo().getAmountCategories() > 1) {
                    categoriesCount.setText("" + rlf.getMetaInfo().getAmountCategories());
                    categoriesCount.setVisibility(View.VISIBLE);
                    categoriesCountLabel.setVisibility(View.VISIBLE);
                } else {
                    categoriesCount.setVisibility(View.GONE);
                    categoriesCountLabel.setVisibility(View.GONE);
                }
            }

            Analytics.sendSearchEvent(SearchActivity.this, rlf.getQueryParams(), position, prevPos);
            prevPos = position;
        }
    }

    private class NewSearchByCategoryAction implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The category id comes from the row's view holder tag. It is stored as the section
            // category, which getQueryParams uses only while subCategory is not above zero.
            CategoryListAdapter.ViewHolder holder = (CategoryListAdapter.ViewHolder)view.getTag();
            filterOptions.secCategory = holder.categoryId;
            doHitsSearch();
        }
    }

    private class OnPagerIndicatorClickedScrollUp implements TitlePageIndicator.OnCenterItemClickListener {

        @Override
        public void onCenterItemClick(int clickedItem) {
            // Tapping the centred title scrolls the current page back to its first result.
            getCurrentFragment().scrollToTop();
        }
    }

    private class FilterOptionsAction implements FilterOptionsDialog.OnDialogFinishedListener {

        @Override
        public void onSuccess(FilterOptions filterOptions) {
            // refresh the search based on filter options
            SearchActivity.this.filterOptions = filterOptions;
            searchField.setText(filterOptions.query);
            doHitsSearch();
        }

        @Override
        public void onCancel() {
            // no-op
        }
    }

    /////////////////////// ACTION BAR //////////////////

    @Override
    public int getActivityActionBarMenuItemId() {
        // Identifies this screen's own entry in the shared action bar menu.
        return R.id.menu_action_search;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search menu is inflated after the base class has added its items.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The privacy control center needs no login.
        if (item.getItemId() == R.id.menu_privacy_settings) {
            HuutoNetApplication.getPrivacyControlCenter().start(this);
            // Returning true consumes the event, so the base class does not also handle it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
