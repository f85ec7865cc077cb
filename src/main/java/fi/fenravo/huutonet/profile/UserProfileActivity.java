/*
 * Hosts the user profile screen: a user info header above a scrolling area with favourites,
 * purchases and sales tabs, whose tab bar is kept sticky by a Stickiness helper. The tab to show
 * comes from an int intent extra, read when the screen is created and again when a launch reuses
 * an existing instance. Each resume puts the current user into the header and has all three
 * content views load, and destroy unregisters them and tears down the stickiness helper. Selecting
 * a tab from the intent, or clicking one, sends a profile-viewed analytics event.
 */
package fi.fenravo.huutonet.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import fi.fenravo.huutonet.ActionBarActivity;
import fi.fenravo.huutonet.BaseActivity;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.ui.Stickiness;
import fi.fenravo.huutonet.ui.UserInfoSection;
import fi.fenravo.huutonet.ui.component.ObservedScrollView;
import fi.fenravo.huutonet.ui.component.TabButton;
import fi.fenravo.huutonet.ui.component.TabGroup;

import java.util.Observable;
import java.util.Observer;

public class UserProfileActivity extends BaseActivity implements ActionBarActivity {
	/**
	 * Used whenever the caller passes no positive tab id, or the launch intent carries no extras
	 * at all.
	 */
	public static final int DEFAULT_TAB = R.id.tab_button_favourites;
	private static final String KEY_TAB_ID = "tab";
	private static final String LOG_TAG = UserProfileActivity.class
			.getSimpleName();

	/**
	 * The flags make a launch reuse a running instance instead of stacking a new one, and the new
	 * intent then arrives through onNewIntent. For example, launch(context, 0) stores the
	 * favourites tab id.
	 */
	public static void launch(Context context, int tabId) {
		Intent intentStartActivity = new Intent(context,
				UserProfileActivity.class);
		intentStartActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intentStartActivity.putExtra(KEY_TAB_ID,
				tabId > 0 ? tabId : DEFAULT_TAB);
		context.startActivity(intentStartActivity);
	}

	public static void launch(Context context) {
		// Zero is not positive, so launch picks DEFAULT_TAB.
		launch(context, 0);
	}

	// The user info section at top
	private UserInfoSection userInfo;
	// The scroll view that wraps all of the content
	private ObservedScrollView scrollView;
	// The sticky tabs container
	private View stickyTabs;
	// The container placeholder that reserves space when sticky
	private View stickyPlaceholder;
	// Our own manager object for the stickiness of an element
	private Stickiness tabsStickiness;
	// Tab buttons:
	private TabButton tabButtonFavourites;
	private TabButton tabButtonPurchases;
	private TabButton tabButtonSales;
	// Tab buttons group:
	private TabGroup tabGroup;
	// Content:
	private UserProfileFavorites favorites;
	private UserProfilePurchases purchases;
	private UserProfileSales sales;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or every lookup returns null.
		setContentView(R.layout.activity_user_profile);
		// Get some references to the layout
		userInfo = (UserInfoSection) findViewById(R.id.user_info_section);
		scrollView = (ObservedScrollView) findViewById(R.id.scroll_view);
		stickyTabs = findViewById(R.id.sticky_tabs);
		stickyPlaceholder = findViewById(R.id.sticky_placeholder);
		tabButtonFavourites = (TabButton) findViewById(R.id.tab_button_favourites);
		tabButtonPurchases = (TabButton) findViewById(R.id.tab_button_purchases);
		tabButtonSales = (TabButton) findViewById(R.id.tab_button_sales);
		favorites = (UserProfileFavorites) findViewById(R.id.favorites_container);
		purchases = (UserProfilePurchases) findViewById(R.id.purchases_container);
		sales = (UserProfileSales) findViewById(R.id.sales_container);
		// Create a stickiness manager for tabs
		tabsStickiness = new Stickiness(scrollView, stickyPlaceholder,
				stickyTabs);
		// Attach the content to tab buttons:
		tabButtonFavourites.attachContent(favorites);
		tabButtonPurchases.attachContent(purchases);
		tabButtonSales.attachContent(sales);
		// Create a group for tab buttons:
		tabGroup = new TabGroup();
		// Content is attached to each button before it joins the group, and the group is complete
		// before selectTab uses it at the end of onCreate.
		tabGroup.insert(tabButtonFavourites);
		tabGroup.insert(tabButtonPurchases);
		tabGroup.insert(tabButtonSales);
		// Hook ScrollView container to the tab group = only one tab group in
		// this activity
		scrollView.setContainsTabGroup(true);
		// Setup listeners for tab buttons:
		setupTabButtonsListeners();
		// Finally, select the tab set via intent (default Favorites)
		selectTab(getTabButtonId());
	}

	/**
	 * A launch that brings this screen back to front selects the tab it asks for.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would still return the first intent, and the old tab would
		// be selected again.
		setIntent(intent);
		selectTab(getTabButtonId());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The three loads run on every resume, so returning to the screen always refreshes all
		// tabs. It does not matter which tab is showing.
		User user = UserManager.getInstance().getCurrentUser();
		userInfo.setUserData(user);
		userInfo.setInteractionEnabled(false);
		// Load data in all tabs.
		favorites.load();
		purchases.load();
		sales.load();
	}

	@Override
	protected void onDestroy() {
		// Each content view registered observers on the UserManager singleton when it was built.
		// These calls unregister them before the views go away, and the purchases and sales views
		// also cancel any pending load.
		favorites.unsubscribe();
		purchases.unsubscribe();
		sales.unsubscribe();
		tabsStickiness.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_action_reload) {
			// The content views are registered as user data observers, so new user data from this
			// call makes them reload.
			UserManager.getInstance().getUserData();
			return true;
		}
		if (id == R.id.menu_action_logout) {
			UserManager.getInstance().doLogout();
			// After logout the profile no longer applies, so the screen closes.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void selectTab(int tabId) {
		tabGroup.selectTab(tabId);
		// The event label depends on the tab id. An id that matches none of the three buttons
		// sends no event.
		if (R.id.tab_button_favourites == tabId) {
			Analytics.sendProfileViewedEvent(UserProfileActivity.this,
					"muistilista");
		} else if (R.id.tab_button_purchases == tabId) {
			Analytics.sendProfileViewedEvent(UserProfileActivity.this, "ostot");
		} else if (R.id.tab_button_sales == tabId) {
			Analytics.sendProfileViewedEvent(UserProfileActivity.this, "myynit");
		}
	}

	private int getTabButtonId() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If the extras lack the key, getInt returns 0.
			return extras.getInt(KEY_TAB_ID);
		}
		return DEFAULT_TAB;
	}

	private void setupTabButtonsListeners() {
		final Context context = this;
		tabButtonFavourites.addClickObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// Each click scrolls back to the top before sending the same event label that
				// selectTab uses for that tab.
				scrollView.smoothScrollTo(0, 0);
				Analytics.sendProfileViewedEvent(context, "muistilista");
			}
		});
		tabButtonPurchases.addClickObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				scrollView.smoothScrollTo(0, 0);
				Analytics.sendProfileViewedEvent(context, "ostot");
			}
		});
		tabButtonSales.addClickObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				scrollView.smoothScrollTo(0, 0);
				Analytics.sendProfileViewedEvent(context, "myynit");
			}
		});
	}

	@Override
	public int getActivityActionBarMenuItemId() {
		return R.id.menu_action_user_profile;
	}

}
