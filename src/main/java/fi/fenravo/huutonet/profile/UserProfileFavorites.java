package fi.fenravo.huutonet.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.collections.ImmutableList;
import fi.fenravo.huutonet.collections.ItemListAdapter;
import fi.fenravo.huutonet.collections.ListEntry;
import fi.fenravo.huutonet.collections.ListHelper;
import fi.fenravo.huutonet.model.User;

import rx.Observer;

public class UserProfileFavorites extends LinearLayout {
	// The view used to display the data
	private ListView favoritesList;

	// The views shown or hidden depending on load result
	private View progressBar;
	private View emptyIndicator;

	// The container that is hidden when the list is empty
	private View favoritesContainer;

	/**
	 * One observer instance is registered for both favourite changes and user data changes, so
	 * unsubscribe must remove it from both.
	 */
	private UserFavoritesObserver favoritesObserver;

	public UserProfileFavorites(Context context) {
		super(context);
		init(context);
	}

	public UserProfileFavorites(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UserProfileFavorites(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Registration happens at construction, not when the view is attached. It lasts until the
	 * activity calls unsubscribe.
	 */
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.tab_user_favorites, this);
		// Get a cache for view references:
		favoritesList = (ListView) findViewById(R.id.favorites_listview);
		favoritesContainer = findViewById(R.id.favorites_list_container);
		progressBar = findViewById(R.id.progressbar);
		emptyIndicator = findViewById(R.id.empty);
		// Hide list and empty indicator, show progress bar
		showProgess();
		// Register observer so that when favorites are changed the list will
		// also be updated:
		favoritesObserver = new UserFavoritesObserver();
		// Register for favorite data changes:
		UserManager.getInstance().registerFavoriteObserver(favoritesObserver);
		// Register for user data changes (profile reloaded):
		UserManager.getInstance().registerDataObserver(favoritesObserver);
	}

	/**
	 * Update current user's favorites data and draw results in this view. Can
	 * be called multiple times.
	 */
	public void load() {
		// The whole load is synchronous on cached user data, so the progress bar shown here is
		// hidden again before the method returns.
		showProgess();
		User user = UserManager.getInstance().getCurrentUser();
		// A null user and a user with zero favourites both show the empty indicator.
		if (user != null && user.amountFavorites() > 0) {
			ImmutableList<ListEntry> listItems = ListHelper.toDisplayableImmutableList(user.favorites.items);
			ItemListAdapter adapter = new ItemListAdapter(getContext(),
					listItems, "");
			favoritesList.setAdapter(adapter);
			favoritesContainer.setVisibility(View.VISIBLE);
			emptyIndicator.setVisibility(View.GONE);
		} else {
			// There are no favorites
			favoritesContainer.setVisibility(View.GONE);
			emptyIndicator.setVisibility(View.VISIBLE);
		}
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Shows only the progress bar while data is being loaded.
	 */
	private void showProgess() {
		// While data is being loaded:
		favoritesContainer.setVisibility(View.GONE);
		emptyIndicator.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	// Unsubscribe when the containing activity is destroyed
	protected void unsubscribe() {
		// Both registrations from init must be undone, or UserManager keeps calling load on this
		// view.
		UserManager.getInstance().unregisterFavoriteObserver(favoritesObserver);
		UserManager.getInstance().unregisterDataObserver(favoritesObserver);
	}

	/**
	 * Called when favorites have been added/removed or the view needs to
	 * refresh the list of favorites.
	 */
	private class UserFavoritesObserver implements Observer<User> {
		/**
		 * The passed user is ignored; load reads the current user from UserManager again.
		 */
		@Override
		public void onNext(User response) {
			// When user is loaded or favorites amount is changed, reload the
			// list:
			load();
		}

		/**
		 * Errors change nothing, so the view keeps whatever state the last load left.
		 */
		@Override
		public void onError(Throwable e) {
		}

		@Override
		public void onCompleted() {
		}
	}
}
