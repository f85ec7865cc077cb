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
import fi.fenravo.huutonet.model.Purchase;
import fi.fenravo.huutonet.model.Purchases;
import fi.fenravo.huutonet.model.User;

import java.util.List;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * View for purchases in user profile.
 */
public class UserProfilePurchases extends LinearLayout {

	// The web data loading task
	protected Subscription subscription;

	// Listener for changes in user profile data
	private UserDataObserver userDataObserver;

	// The list views for purchases
	private ListView openPurchases;
	private ListView wonPurchases;
	private ListView lostPurchases;

	// The container views for each of the list views holding purchases
	private View openContainer;
	private View wonContainer;
	private View lostContainer;

	// Progress and empty state indicators:
	private View progressBar;
	private View emptyIndicator;

	private static final String LOG_TAG = UserProfilePurchases.class
			.getSimpleName();

	public UserProfilePurchases(Context context) {
		super(context);
		init(context);
	}

	public UserProfilePurchases(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UserProfilePurchases(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.tab_user_purchases, this);
		// Get a cache for view references:
		openPurchases = (ListView) findViewById(R.id.open_purchases_listview);
		wonPurchases = (ListView) findViewById(R.id.won_purchases_listview);
		lostPurchases = (ListView) findViewById(R.id.lost_purchases_listview);
		// These are hidden when there are no items
		openContainer = findViewById(R.id.open_purchases_container);
		wonContainer = findViewById(R.id.won_purchases_container);
		lostContainer = findViewById(R.id.lost_purchases_container);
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
	 * Cancelling the previous request first means only the newest response fills the lists.
	 * Without it, a slower earlier response could overwrite newer data.
	 */
	public void load() {
		Log.d(LOG_TAG, "loading purchases");
		showProgess();
		if (subscription != null) {
			subscription.unsubscribe();
			subscription = null;
		}
		User user = UserManager.getInstance().getCurrentUser();
		// Results are delivered on the main thread because the observer changes view visibility
		// and adapters.
		subscription = ProfileController.getInstance()
				.getUserPurchases(getContext(), user)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new PurchasesObserver());
	}

	/**
	 * Shows only the progress bar while data is being loaded.
	 */
	private void showProgess() {
		// While data is being loaded:
		// Show none of the container views since we have no data yet:
		openContainer.setVisibility(View.GONE);
		wonContainer.setVisibility(View.GONE);
		lostContainer.setVisibility(View.GONE);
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
	 * Null items leave both the container and the list untouched. An empty list hides the
	 * container but keeps the old adapter. For example, 0 items gives GONE, while 3 items gives
	 * VISIBLE and a new adapter.
	 */
	private void fillListViewWithData(ListView listView, View container,
			List<Purchase> items) {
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
	 * Receives the loaded purchases and fills the lists.
	 */
	private class PurchasesObserver implements Observer<Purchases> {

		@Override
		public void onCompleted() {
		}

		/**
		 * Only the progress bar is hidden. showProgess already hid the containers and the empty
		 * indicator, so the screen is blank apart from the toast.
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
		public void onNext(Purchases result) {
			// The open list comes from getAllOpenPurchases, while won and lost are read from
			// fields.
			progressBar.setVisibility(View.GONE);
			// Fill the list views
			fillListViewWithData(openPurchases, openContainer,
					result.getAllOpenPurchases());
			fillListViewWithData(wonPurchases, wonContainer, result.won);
			fillListViewWithData(lostPurchases, lostContainer, result.lost);
			// If there are no purchases at all, show the empty indicator:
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
		 * Every user data change starts a new request, and load cancels any request still running.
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
