/*
 * Shows one search's results as a list: the factory stores the title, category, query map,
 * optional promoted items and meta info, and the search runs when the fragment resumes with its
 * content marked invalid, or when it is invalidated while visible. doSearch subscribes to
 * SearchController with the query, and SearchObserver, on the main thread, keeps the first page as
 * SearchResultState and passes the lazy list to updateListViewAdapter, which adds the promoted
 * items and installs an ItemListAdapter. isValid records whether the shown list matches the
 * current query, and onDestroyCalled stops late results from touching views. On save, the state is
 * written as JSON and read back in onCreateView.
 */
package fi.fenravo.huutonet.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.collections.ImmutableList;
import fi.fenravo.huutonet.collections.ItemListAdapter;
import fi.fenravo.huutonet.collections.LazyItemList;
import fi.fenravo.huutonet.collections.ListEntry;
import fi.fenravo.huutonet.collections.ListHelper;
import fi.fenravo.huutonet.collections.PromotionsDecoratedItemList;
import fi.fenravo.huutonet.controller.SearchController;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.SearchResponse;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class SearchResultListFragment extends Fragment {

    private static final String LOG_TAG = SearchResultListFragment.class.getSimpleName();

    private static final String KEY_STATE = "state";

    private ListView listView;
    private View progressBar;
    /**
     * Becomes true only in updateListViewAdapter, once an adapter is installed; invalidateContent
     * and onResume clear it so the next doSearch is not skipped.
     */
    private boolean isValid;  // fragment content
    /**
     * Set in onDestroy and cleared in onCreateView; both observer callbacks return early while it
     * is true, so a result arriving after destroy never touches listView, which onDestroy may have
     * nulled.
     */
    private boolean onDestroyCalled;

    /**
     * First page of the latest result, kept only for onSaveInstanceState; null until a search
     * succeeds or a saved state is restored.
     */
    private SearchResultState state;

    /**
     * Created in onCreate; SearchResultState's JSON constructor and toJson reach it through the
     * outer instance, so neither may run before onCreate.
     */
    private Gson gson;

    private String title;
    private Map<String, String> queryParams;
    private String categoryId;
    private List<Item> promotedItems;
    private ResultMetaInfo metaInfo;
    private Subscription resultSubscription;

    /**
     * Factory method to get a new instance.
     *
     * @param title The title of the fragment
     * @param query The search query
     * @return The new fragment instance
     */
    public static SearchResultListFragment newInstance(String title, String categoryId, Map<String, String> query, ResultMetaInfo metaInfo) {
        // Same as the full factory with no promoted items.
        return newInstance(title, categoryId, query, null, metaInfo);
    }

    /**
     * The fields are assigned directly rather than through setArguments, so a fragment re-created
     * by the system has them null; onRestoreInstanceState then rebuilds the list from the saved
     * first page.
     */
    public static SearchResultListFragment newInstance(String title, String categoryId, Map<String, String> query, List<Item> promotedItems, ResultMetaInfo metaInfo) {
        SearchResultListFragment f = new SearchResultListFragment();
        f.title = title;
        f.categoryId = categoryId;
        f.queryParams = query;
        f.promotedItems = promotedItems;
        f.metaInfo = metaInfo;
        // A new fragment is not visible, so this only clears isValid and the first search happens
        // in onResume.
        f.invalidateContent();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new GsonBuilder().create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (state != null) {
            // Nothing is saved before the first successful search, so a restore then finds no
            // KEY_STATE and the fragment searches again.
            outState.putString(KEY_STATE, state.toJson());
        }
    }

    /**
     * The list is rebuilt from the saved first page while the content is still marked valid, or
     * when there is no query to search with. Otherwise onResume runs a fresh search.
     */
    private void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            String stateJson = state.getString(KEY_STATE);
            if (stateJson != null) {
                this.state = new SearchResultState(stateJson);
                if (isValid || queryParams == null) {
                    LazyItemList list = new LazyItemList(this.state.path,
                            this.state.itemsPerPage, this.state.firstPage, this.state.params);
                    updateListViewAdapter(list);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_search, container, false);

        listView = (ListView) layout.findViewById(android.R.id.list);
        // The ListView keeps none of its own saved state; the list is rebuilt from KEY_STATE
        // instead.
        listView.setSaveEnabled(false);
        progressBar = layout.findViewById(R.id.progressbar);
        // Reset so results may again update the newly created views.
        onDestroyCalled = false;

        // Must follow the findViewById calls, because a restore installs an adapter and hides the
        // progress bar.
        onRestoreInstanceState(savedInstanceState);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh view has no adapter even if isValid stayed true from an earlier view, so the
        // flag is cleared to force a search; a list restored in onCreateView already has an
        // adapter and avoids it.
        if (listView.getAdapter() == null) {
            isValid = false;
        }
        if (!isValid) {
            doSearch();
        }
    }

    /**
     * Marks the shown list stale; it searches at once only while visible, otherwise the next
     * onResume does.
     */
    public void invalidateContent() {
        isValid = false;
        if (isVisible()) {
            doSearch();
        }
    }

    public void doSearch() {
        // Nothing happens when content is valid or the query is null or empty; in that case the
        // current list and progress bar stay as they are.
        if (!isValid && queryParams != null && !queryParams.isEmpty()) {
            // The old results are removed so they don't show while the new search is loading.
            listView.setAdapter(null);
            progressBar.setVisibility(View.VISIBLE);

            // unsubscribe any earlier subscriptions:
            unsubscribe();

            Log.d(LOG_TAG, "doSearch for fragment: " + getTitle()
                            + ", query: " + queryParams
            );
            // observeOn moves callbacks to the main thread so the observer can touch views; the
            // subscription is kept so a later search or onDestroy can cancel it.
            resultSubscription = SearchController.getInstance().doSearch(50, queryParams).observeOn(AndroidSchedulers.mainThread()).subscribe(new SearchObserver());
        }
    }

    /**
     * Update list view adapter on UI thread
     */
    private void updateListViewAdapter(LazyItemList items) {
        progressBar.setVisibility(View.INVISIBLE);

        // Convert the lazy list into a displayable immutable list
        ImmutableList<ListEntry> immutableListWithPromotions
                = ListHelper.toDisplayableImmutableList(items);

        // Decorate the list with the promoted items
        PromotionsDecoratedItemList promotionsDecoratedItemList
                = new PromotionsDecoratedItemList(immutableListWithPromotions, promotedItems);

        FragmentActivity fragmentActivity = getActivity();
        // getActivity is null once detached; the adapter is then not replaced and isValid stays
        // false, so the next onResume searches again.
        if (fragmentActivity != null) {
            ItemListAdapter adapter
                    = new ItemListAdapter(fragmentActivity, promotionsDecoratedItemList, getCategoryId());
            // The previous ItemListAdapter gets destroy() before it is replaced.
            if (listView.getAdapter() instanceof ItemListAdapter) {
                ((ItemListAdapter) listView.getAdapter()).destroy();
            }
            listView.setAdapter(adapter);
            isValid = true;
        }
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    /**
     * Changes the map passed to newInstance in place and does not invalidate the content; callers
     * need invalidateContent to search with the new value.
     */
    public void putQueryParam(String key, String value) {
        Log.d(LOG_TAG, "putQueryParam: " + key + ", " + value);
        queryParams.put(key, value);
    }

    public String getTitle() {
        return title;
    }

    public String getCategoryId() {
        return this.categoryId;
    }

    public ResultMetaInfo getMetaInfo() {
        return metaInfo;
    }
    
    @Override
    public void onDestroy() {
        // Set first so callbacks already queued on the main thread return early.
        onDestroyCalled = true;

        unsubscribe();
        if (state != null) {
            state.destroy();
            state = null;
        }
        // listView is nulled only when an ItemListAdapter was set, which is why scrollToTop checks
        // for null.
        if (listView != null && listView.getAdapter() instanceof ItemListAdapter) {
            ((ItemListAdapter) listView.getAdapter()).destroy();
            listView.setAdapter(null);
            listView = null;
        }

        super.onDestroy();
    }

    public void scrollToTop() {
        if (listView == null) return;

        listView.smoothScrollToPosition(0);
    }

    /**
     * Safe to call repeatedly; the field is nulled after cancelling.
     */
    private void unsubscribe() {
        if (resultSubscription != null) {
            resultSubscription.unsubscribe();
            resultSubscription = null;
        }
    }

    private class SearchObserver implements Observer<LazyItemList> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onNext(LazyItemList response) {

            if (onDestroyCalled) return;

            // The saved state changes only on success, so an error keeps the previous first page
            // for saving.
            state = new SearchResultState(response);
            updateListViewAdapter(response);
        }

        @Override
        public void onError(Throwable e) {
            if (onDestroyCalled) return;

            e.printStackTrace();
            Log.e(LOG_TAG, "search failed: " + e.getMessage());

            // The list stays empty, as doSearch removed its adapter, and isValid stays false, so
            // the next onResume retries.
            progressBar.setVisibility(View.INVISIBLE);

            // show error message
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                Toast.makeText(fragmentActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        
    }
    
    /**
     * Holds what is needed to rebuild a LazyItemList: path, page size, first page and parameters;
     * it is saved as Gson JSON, not by Java serialization.
     */
    private class SearchResultState implements Serializable {
        
        private String path;
        private SearchResponse firstPage;
        private int itemsPerPage;
        private Map<String, String> params;
        
        SearchResultState(LazyItemList items) {
            path = items.getPath();
            firstPage = items.getFirstPage();
            itemsPerPage = items.getItemsPerPage();
            params = items.getParameters();
        }
        
        /**
         * Gson parses into a temporary object whose fields are then copied; null or empty JSON, or
         * a null parse result, leaves all fields at defaults.
         */
        SearchResultState(String json) {
            if (!Strings.isNullOrEmpty(json)) {
                SearchResultState restored = gson.fromJson(json, SearchResultState.class);
                if (restored != null) {
                    path = restored.path;
                    firstPage = restored.firstPage;
                    itemsPerPage = restored.itemsPerPage;
                    params = restored.params;
                }
            }
        }
        
        String toJson() {
            return gson.toJson(this);
        }
        
        /**
         * Drops the large references; the fragment nulls its state field right after.
         */
        void destroy() {
            params = null;
            firstPage = null;
        }
    }
}
