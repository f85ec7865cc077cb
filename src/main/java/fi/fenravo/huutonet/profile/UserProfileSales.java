package fi.fenravo.huutonet.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.collections.ImmutableList;
import fi.fenravo.huutonet.collections.ItemListAdapter;
import fi.fenravo.huutonet.collections.ListEntry;
import fi.fenravo.huutonet.collections.ListHelper;
import fi.fenravo.huutonet.controller.ProfileController;
import fi.fenravo.huutonet.model.Sale;
import fi.fenravo.huutonet.model.Sales;
import fi.fenravo.huutonet.model.User;

import java.util.List;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * View for sales in user profile.
 */
public class UserProfileSales extends LinearLayout {

	// The web data loading task
	protected Subscription subscription;

	// Listener for changes in user profile data
	private UserDataObserver userDataObserver;

	// The list views for sales
	private ListView openSales;
	private ListView soldSales;
	private ListView notSoldSales;

	// The container views for each of the list views holding sales
	private View openContainer;
	private View soldContainer;
	private View notSoldContainer;

	// Progress and empty state indicators:
	private View progressBar;
	private View emptyIndicator;

	private static final String LOG_TAG = UserProfileSales.class
			.getSimpleName();

	public UserProfileSales(Context context) {
		super(context);
		init(context);
	}

	public UserProfileSales(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UserProfileSales(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.tab_user_sales, this);
		// Get a cache for view references:
		openSales = (ListView) findViewById(R.id.open_sales_listview);
		soldSales = (ListView) findViewById(R.id.sold_sales_listview);
		notSoldSales = (ListView) findViewById(R.id.not_sold_sales_listview);
		// These are hidden when there are no items
		openContainer = findViewById(R.id.open_sales_container);
		soldContainer = findViewById(R.id.sold_sales_container);
		notSoldContainer = findViewById(R.id.not_sold_sales_container);
		// Progress and empty state indicators
		progressBar = findViewById(R.id.progressbar);
		emptyIndicator = findViewById(R.id.empty);
		// Hide lists and empty indicator, show progress bar
		showProgess();
		// Register observer so that when data is changed the list will also be
		// updated:
		userDataObserver = new UserDataObserver();
		// Register for user data changes (profile reloaded):
		UserManager.getInstance().registerDataObserver(userDataObserver);
	}

	/**
	 * The earlier request is dropped before the new one starts, so a late earlier result can never
	 * replace a newer one.
	 */
	public void load() {
		Log.d(LOG_TAG, "loading sales");
		showProgess();
		if (subscription != null) {
			subscription.unsubscribe();
			subscription = null;
		}
		User user = UserManager.getInstance().getCurrentUser();
		// The observer touches views, so results must arrive on the main thread.
		subscription = ProfileController.getInstance()
				.getUserSales(getContext(), user)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new SalesObserver());
	}

	/**
	 * Shows only the progress bar while data is being loaded.
	 */
	private void showProgess() {
		// While data is being loaded:
		// Show none of the container views since we have no data yet:
		openContainer.setVisibility(View.GONE);
		soldContainer.setVisibility(View.GONE);
		notSoldContainer.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		emptyIndicator.setVisibility(View.GONE);
	}

	// Unsubscribe when the containing activity is destroyed
	protected void unsubscribe() {
		UserManager.getInstance().unregisterDataObserver(userDataObserver);
		if (subscription != null) {
			subscription.unsubscribe();
			subscription = null;
		}
	}

	/**
	 * Null items change nothing. Zero items hide the container but leave the previous adapter in
	 * the list. For example, 2 sold items make the sold container VISIBLE with a fresh adapter.
	 */
	private void fillListViewWithData(ListView listView, View container,
			List<Sale> items) {
		if (container != null && items != null) {
			// Update container visibility immediately
			container
					.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);
		}
		// Update list if there are items
		if (items != null && items.size() > 0) {
			ImmutableList<ListEntry> listItems = ListHelper.toDisplayableImmutableList(items);
			ItemListAdapter adapter = new ItemListAdapter(getContext(),
					listItems, "");
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Receives the loaded sales and fills the lists.
	 */
	private class SalesObserver implements Observer<Sales> {

		@Override
		public void onCompleted() {
		}

		/**
		 * After a failure the containers and empty indicator stay hidden from showProgess, and
		 * only the toast explains the blank tab.
		 */
		@Override
		public void onError(Throwable e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "retrieving items failed: " + e.getMessage());
			progressBar.setVisibility(View.GONE);
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onNext(Sales result) {
			// Open sales come from getAllOpenSales, while sold and notSold are plain fields of the
			// result.
			progressBar.setVisibility(View.GONE);
			// Fill the list views
			fillListViewWithData(openSales, openContainer,
					result.getAllOpenSales());
			fillListViewWithData(soldSales, soldContainer, result.sold);
			fillListViewWithData(notSoldSales, notSoldContainer, result.notSold);
			// If there are no sales at all, show the empty indicator:
			if (result.getTotalAmount() <= 0) {
				emptyIndicator.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Called when the current user has been changed. Reload the list.
	 */
	private class UserDataObserver implements Observer<User> {
		/**
		 * Any user data change triggers a fresh request for the current user.
		 */
		@Override
		public void onNext(User response) {
			load();
		}

		@Override
		public void onError(Throwable e) {
		}

		@Override
		public void onCompleted() {
		}
	}
}
