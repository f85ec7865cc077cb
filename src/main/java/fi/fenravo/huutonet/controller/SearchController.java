/*
 * Runs item searches and hit-count queries over the shared static JsonClient. doSearch fetches the
 * first page from the items path and wraps it in a LazyItemList together with the path, page size
 * and parameters. getHits first fetches hit counts and then, for each hits response, fetches
 * promotions from the gallery path and attaches them. initInstance must run before getInstance or
 * any request, since it creates the client.
 */
package fi.fenravo.huutonet.controller;

import android.content.Context;

import com.google.common.base.Preconditions;

import fi.fenravo.huutonet.collections.LazyItemList;
import fi.fenravo.huutonet.model.JsonModel;
import fi.fenravo.huutonet.model.SearchHitsResponse;
import fi.fenravo.huutonet.model.SearchResponse;
import fi.fenravo.huutonet.network.JsonClient;
import fi.fenravo.huutonet.network.Request;
import fi.fenravo.huutonet.network.RequestFactory;

import java.util.Map;

import rx.Observable;
import rx.util.functions.Func1;

public class SearchController {
	
	private static final String LOG_TAG = SearchController.class.getSimpleName();
	private Context context = null;
	
	private static JsonClient jsonClient = null;
	
	// static
	
	private static SearchController instance = null;

	/**
	 * Only the first call creates the controller and the client; Contexts passed to later calls
	 * are ignored.
	 */
	public static synchronized void initInstance(Context context){
		if(instance == null){
			instance = new SearchController(context);
			jsonClient = new JsonClient(context);
		}
	}

	public static synchronized SearchController getInstance() {
		return instance;
	}
	
	private SearchController(Context context){
		this.context = context;
	}
	
	
	/**
	 * Do search with the parameters provided in searchStringParams
	 * @param itemsPerPage The number of items on a single page
	 * @param searchStringParams The search parameters
	 * @return LazyItemList
	 */
	public Observable<LazyItemList> doSearch(final int itemsPerPage, final Map<String,String> searchStringParams){
		
		// Always starts at offset 0 with a limit of itemsPerPage; the same "items" path and
		// parameters go into the LazyItemList.
		Observable<SearchResponse> searchObservable = getPagedSearchResult("items", 0, itemsPerPage, searchStringParams);
        
		return searchObservable.map(new Func1<SearchResponse, LazyItemList>() {
					@Override
					public LazyItemList call(SearchResponse res) {
						return new LazyItemList("items", itemsPerPage, res,searchStringParams);
					}
		});
	}
	
	public <T extends JsonModel> Observable<SearchResponse> getPagedSearchResult(String path, int offset, int limit, Map<String,String> searchString) {

		// A null parameter map fails here with a NullPointerException before any request is built.
		Preconditions.checkNotNull(searchString);
		
		Request request = RequestFactory.createSearchRequest(context, offset, limit, searchString);
		return jsonClient.doGet(path, request, SearchResponse.class);
	}
	
	public Observable<SearchHitsResponse> getHits(final Map<String,String> searchString){
		
		Request request = RequestFactory.createSearchHitsRequest(context, searchString);
		// flatMap chains the promotions request after the hits response, so hits are emitted only
		// after promotions are fetched; an error from either request ends the stream with that
		// error.
		return jsonClient.doGet("hits", request, SearchHitsResponse.class).flatMap(new Func1<SearchHitsResponse, Observable<SearchHitsResponse>>() {
			@Override
			public Observable<SearchHitsResponse> call(SearchHitsResponse res) {
				return getPromotions(searchString).map(new AddPromotionsToResponseFunc(res));
			}
		});
	}
	
	public Observable<SearchResponse> getPromotions(Map<String,String> searchString){
		
		Request request = RequestFactory.createPromitionsRequest(context, searchString);
		return jsonClient.doGet("galleries/items/", request, SearchResponse.class);
	}
	
	/**
	 * Holds the hits response and, when applied to a promotions response, returns it with
	 * promotions set.
	 */
	private class AddPromotionsToResponseFunc implements Func1<SearchResponse, SearchHitsResponse> {
		
		private SearchHitsResponse hitsResponse = null;
		
		public AddPromotionsToResponseFunc(SearchHitsResponse res){
			hitsResponse = res;
		}
		
		@Override
		public SearchHitsResponse call(SearchResponse res) {
			
			// A null response or null items leaves the hits response's promotions untouched, so
			// the hits are still emitted without promotions.
			if(res != null && res.items != null){
				hitsResponse.promotions = res.items;
			}
			
			return hitsResponse;
		}
	}
}
