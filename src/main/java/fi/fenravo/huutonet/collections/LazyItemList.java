/*
 * A paged search-result list that fetches pages only when one of their items is first requested.
 * Each index maps to a page number and an offset within that page; pages are cached as replaying
 * observables in an LRU cache of twenty pages, seeded with the first page given at construction. A
 * failed fetch removes its page from the cache, so the next request for an item on it tries again.
 * The total count comes from the first page, so a null first page makes the list empty.
 */
package fi.fenravo.huutonet.collections;

import android.util.Log;
import android.util.LruCache;

import fi.fenravo.huutonet.controller.SearchController;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.SearchResponse;

import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.observables.ConnectableObservable;
import rx.util.functions.Action1;
import rx.util.functions.Func1;

public class LazyItemList implements ImmutableList<Observable<? extends Item>> {

    private static final String LOG_TAG = "LazyItemList";
    private static final int PAGES_CACHE_SIZE = 20; //pages

    private LruCache<Integer, Observable<SearchResponse>> pages;

    private Map<String, String> parameters;
    private int itemsPerPage;
    private int itemsTotal;
    private String path;
    private SearchResponse firstPage;

    public LazyItemList(String path, int itemsPerPage, SearchResponse firstPage, Map<String, String> parameters) {
        this.itemsPerPage = itemsPerPage;
        // Every later index check relies on this count; it is never updated after construction.
        this.itemsTotal = firstPage != null ? firstPage.getTotalCount() : 0;
        this.path = path;
        this.parameters = parameters;
        this.firstPage = firstPage;
        pages = new LruCache<>(PAGES_CACHE_SIZE);
        pages.put(0, Observable.just(firstPage));
    }

    @Override
    public Observable<Item> get(final int index) {

        if (index >= itemsTotal) {
            return Observable.error(new Exception("invalid index"));
        }

        // E.g. with 20 items per page, index 45 lies on page 2 at offset 5.
        int pageIndex = index / itemsPerPage;

        //check if already fetched page contains item at given index
        Observable<SearchResponse> pageObservable = pages.get(pageIndex);
        if (pageObservable == null) {
            //if no page contains the item, fetch new page
            Log.d(LOG_TAG, "fetching new page with index: " + pageIndex);
            // A page evicted from the LRU cache is fetched again here the same way.
            pageObservable = getNextPage(pageIndex);
            pages.put(pageIndex, pageObservable);
        }

        Observable<Item> itemObservable = pageObservable.map(new Func1<SearchResponse, Item>() {
            @Override
            public Item call(SearchResponse searchResponseObject) {
                int pageListIndex = index % itemsPerPage;
                // A page shorter than expected maps the missing index to a null item, which the
                // adapters log and skip.
                if (pageListIndex >= searchResponseObject.items.size()) {
                    Log.e(LOG_TAG, "Page does not contain enough items");
                    return null;
                }
                return searchResponseObject.items.get(pageListIndex);
        }});

        return itemObservable;
    }

    @Override
    public int getCount() {
        return itemsTotal;
    }

    private Observable<SearchResponse> getNextPage(final int pageIndex) {
        // replay lets every item on the page share one request: late subscribers receive the
        // stored response instead of triggering a new fetch.
        ConnectableObservable<SearchResponse> observable = SearchController.getInstance().getPagedSearchResult(
                path, pageIndex, itemsPerPage, parameters).observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        pages.remove(pageIndex);
                    }
                }).replay();
        // Connecting at once starts the request immediately, before anyone subscribes.
        observable.connect();
        return observable;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getPath() {
        return path;
    }

    public SearchResponse getFirstPage() {
        return firstPage;
    }

    @Override
    public int getInitialPosition() {
        return 0;
    }

    @Override
    public void setInitialPosition(int position) {
        //NOP
    }

}
