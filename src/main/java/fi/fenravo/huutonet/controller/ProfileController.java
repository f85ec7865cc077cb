/*
 * Loads and updates the signed-in user's profile data over JSON: the user record with purchases,
 * sales, favorites, feedbacks and settings, plus favorite additions and removals and split
 * purchase and sale lists. Each public method hands Authenticator.runAuthenticated a Func0, and
 * that Func0 calls a private underscore method. The private method builds Request objects through
 * RequestFactory and sends them through the shared static JsonClient. Several parallel GETs are
 * merged with Observable.zip into one result object. initInstance must run before getInstance
 * returns anything but null, and before any request, since it also creates the JsonClient.
 */
package fi.fenravo.huutonet.controller;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import fi.fenravo.huutonet.model.Favorites;
import fi.fenravo.huutonet.model.Feedbacks;
import fi.fenravo.huutonet.model.ItemResponse;
import fi.fenravo.huutonet.model.Purchases;
import fi.fenravo.huutonet.model.Sales;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.model.UserConfig;
import fi.fenravo.huutonet.network.JsonClient;
import fi.fenravo.huutonet.network.Request;
import fi.fenravo.huutonet.network.RequestFactory;

import rx.Observable;
import rx.util.functions.Func0;
import rx.util.functions.Func3;
import rx.util.functions.Func6;

public class ProfileController {

	private static final String LOG_TAG = ProfileController.class.getSimpleName();
	
	/**
	 * Context used for every RequestFactory call; the Context arguments of the public methods go
	 * only to Authenticator.
	 */
	private Context context = null;
	
	
	/**
	 * Static and shared, but assigned only inside initInstance, so it stays null until the first
	 * initInstance call.
	 */
	private static JsonClient jsonClient = null;
	
	// static

	private static ProfileController instance = null;

	/**
	 * Only the first call creates the instance and the client; later calls keep the first Context
	 * and ignore theirs. Synchronized so two threads cannot both see a null instance.
	 */
	public static synchronized void initInstance(Context context){
		if(instance == null){
			instance = new ProfileController(context);
			jsonClient = new JsonClient(context);
		}
	}

	/**
	 * Returns null until initInstance has run.
	 */
	public static synchronized ProfileController getInstance() {
		return instance;
	}
	
	private ProfileController(Context context){
		this.context = context;
	}
	
	// GET USER
	
	public Observable<User> getUser(final Context context, final String userPath){
		
		// The request observable is built inside the Func0, so no request is built until
		// Authenticator calls it.
		return Authenticator.runAuthenticated(context, new Func0<Observable<User>>()
        {
			@Override
			public Observable<User> call() {
				return _getUser(userPath);
			}
        });
		
	}
	
	private Observable<User> _getUser(String userPath) {
		
		// A null or empty path yields an empty observable: subscribers see completion with no
		// User.
		if(Strings.isNullOrEmpty(userPath)){
			return Observable.empty();
		}
		
		Request userRequest = RequestFactory.createBasicRequest(context);
		Request purchasesRequest = RequestFactory.createUserPurchasesRequest(context,"all", null, 0);
		Request salesRequest = RequestFactory.createUserSalesRequest(context,"open,waiting,closed", null, 0);
		
		// Six GETs share userPath as their base; feedbacks and settings reuse the plain request
		// built for the user record, while purchases, sales and favorites use their own.
		Observable<User> userObservable = jsonClient.doGet(userPath, userRequest, User.class);
		Observable<Purchases> purchasesObservable = jsonClient.doGet(userPath + "/purchases/", purchasesRequest, Purchases.class);
		Observable<Sales> salesObservable = jsonClient.doGet(userPath + "/sales/", salesRequest, Sales.class);
		Observable<Feedbacks> feedbacksObservable = jsonClient.doGet(userPath + "/feedbacks/", userRequest, Feedbacks.class);
		Observable<UserConfig> configObservable = jsonClient.doGet(userPath + "/settings/", userRequest, UserConfig.class);
		
		Request favoritesRequest = RequestFactory.createUserFavoritesRequest(context,50);
		
		Observable<Favorites> favoritesObservable = jsonClient.doGet(userPath + "/favorites/", favoritesRequest, Favorites.class);
        
        // zip emits once, after all six responses arrive; if any source errors the result errors,
        // and if any completes without a value no User is emitted.
        return Observable.zip(userObservable, purchasesObservable, salesObservable, favoritesObservable, feedbacksObservable, configObservable, new Func6<User, Purchases, Sales, Favorites, Feedbacks, UserConfig, User>() {

			@Override
			public User call(User user, Purchases purchases,
					Sales sales, Favorites favorites, Feedbacks feedbacks, UserConfig userConfig) {
					
				// The User from the first response is returned with the other five attached to its
				// fields, so the caller gets one object.
				user.purchases = purchases;
				user.sales = sales;
				user.favorites = favorites;
				user.favorites.reverse();
				user.feedbacks = feedbacks;
				user.userConfig = userConfig;
					
				return user;
			}
		});
	}
	
	// FAVORITES
	
	public Observable<ItemResponse> addFavorite(Context context, final User user, final int itemId){
		return Authenticator.runAuthenticated(context, new Func0<Observable<ItemResponse>>(){
			@Override
			public Observable<ItemResponse> call() {
				return _addFavorite(user, itemId);
			}	
		});
	}
	
	/**
	 * Requires user and user.links to be non-null; the item id goes into the Request and the path
	 * is the collection path, e.g. self "users/5" gives "users/5/favorites/".
	 */
	private Observable<ItemResponse> _addFavorite(User user, int itemId){
		Preconditions.checkNotNull(itemId);
		Log.d(LOG_TAG, "Adding favorite: " + itemId);
		
		Request request = RequestFactory.createAddFavoriteRequest(context, itemId);
		
		String path = user.links.self + "/favorites/";
		
		return jsonClient.doUpdate(path, request, ItemResponse.class);
	}
	
	public Observable<ItemResponse> removeFavorite(Context context, final User user, final int itemId){
		return Authenticator.runAuthenticated(context, new Func0<Observable<ItemResponse>>(){
			@Override
			public Observable<ItemResponse> call() {
				return _removeFavorite(user, itemId);
			}	
		});
	}
	
	/**
	 * Unlike adding, the item id goes into the path instead of the request: self "users/5" and
	 * item 7 give "users/5/favorites/7". user and user.links must be non-null.
	 */
	private Observable<ItemResponse> _removeFavorite(User user, int itemId){
		Preconditions.checkNotNull(itemId);
		Log.d(LOG_TAG, "Removing favorite: " + itemId);
		
		Request request = RequestFactory.createRemoveFavoriteRequest(context);
		
		String path = user.links.self + "/favorites/" + itemId;
		
		return jsonClient.doUpdate(path, request, ItemResponse.class);
	}
	
	public Observable<Favorites> getUserFavorites(Context context, final User user){
		
		return Authenticator.runAuthenticated(context, new Func0<Observable<Favorites>>() {

			@Override
			public Observable<Favorites> call() {
				return _getUserFavorites(user);
			}
        });
	}
	
	/**
	 * Only a null user is guarded; a user with null links throws when the path is built.
	 */
	private Observable<Favorites> _getUserFavorites(User user){
		if(user == null){
			return Observable.empty();
		}
		
		Request request = RequestFactory.createUserFavoritesRequest(context);
		
		String path = user.links.self + "/favorites/";
		
		return jsonClient.doGet(path, request, Favorites.class);
	}
	
	// Sales & Purchases
	
	public Observable<Purchases> getUserPurchases(Context context, final User user){
		
		return Authenticator.runAuthenticated(context, new Func0<Observable<Purchases>>() {

			@Override
			public Observable<Purchases> call() {
				return _getUserPurchases(user);
			}
        });
		
	}
	
	private Observable<Purchases> _getUserPurchases(User user){
		
		// A missing user, links or self link gives an empty observable rather than an error.
		if(user == null || user.links == null || user.links.self == null){
			return Observable.empty();
		}
			
		String path = user.links.self;
		
		// Three GETs on the same purchases path differ only in their filters: open ones, closed
		// ones won and closed ones lost, each with 50 as the last argument.
		Request openRequest = RequestFactory.createUserPurchasesRequest(context, "open", null, 50);
		Observable<Purchases> openObservable = jsonClient.doGet(path + "/purchases/", openRequest, Purchases.class);
		
		Request wonRequest = RequestFactory.createUserPurchasesRequest(context, "closed", "won", 50);
		Observable<Purchases> wonObservable = jsonClient.doGet(path + "/purchases/", wonRequest, Purchases.class);
		
		Request lostRequest = RequestFactory.createUserPurchasesRequest(context, "closed", "lost", 50);
		Observable<Purchases> lostObservable = jsonClient.doGet(path + "/purchases/", lostRequest, Purchases.class);
        
        // The zipped result is a fresh Purchases whose open, won and lost fields each take the
        // items list of one response; other fields of the three responses are dropped.
        return Observable.zip(openObservable, wonObservable, lostObservable, new Func3<Purchases, Purchases, Purchases, Purchases>() {

			@Override
			public Purchases call(Purchases openPurchases,
					Purchases wonPurchases, Purchases lostPurchases) {
				
				Purchases purchases = new Purchases();
				
				purchases.open = openPurchases.items;
				purchases.won = wonPurchases.items;
				purchases.lost = lostPurchases.items;
				
				return purchases;
			}
		});
	}
	
	public Observable<Sales> getUserSales(Context context, final User user){
		
		return Authenticator.runAuthenticated(context, new Func0<Observable<Sales>>() {

			@Override
			public Observable<Sales> call() {
				return _getUserSales(user);
			}
        });
		
	}
	
	private Observable<Sales> _getUserSales(User user) {
		
		if(user == null || user.links == null || user.links.self == null){
			return Observable.empty();
		}
		
		String path = user.links.self;
		
		// Same pattern as purchases: open and waiting sales together, then closed sold and closed
		// not-sold, each on the sales path with 50.
		Request openRequest = RequestFactory.createUserSalesRequest(context, "open,waiting", null, 50);
		Observable<Sales> openObservable = jsonClient.doGet(path + "/sales/", openRequest, Sales.class);
		
		Request soldRequest = RequestFactory.createUserSalesRequest(context, "closed", "sold", 50);
		Observable<Sales> soldObservable = jsonClient.doGet(path + "/sales/", soldRequest, Sales.class);
		
		Request notSoldRequest = RequestFactory.createUserSalesRequest(context, "closed", "not-sold", 50);
		Observable<Sales> notSoldObservable = jsonClient.doGet(path + "/sales/", notSoldRequest, Sales.class);
        
        // Builds a fresh Sales from the items of each response, so the three lists land in open,
        // sold and notSold.
        return Observable.zip(openObservable, soldObservable, notSoldObservable, new Func3<Sales, Sales, Sales, Sales>() {

			@Override
			public Sales call(Sales openSales,
					Sales soldSales, Sales notSoldSales) {
				
				Sales sales = new Sales();
				
				sales.open = openSales.items;
				sales.sold = soldSales.items;
				sales.notSold = notSoldSales.items;
				
				return sales;
			}
		});
	}
}
