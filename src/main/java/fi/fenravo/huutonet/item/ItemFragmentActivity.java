/*
 * Shows one or more auction items in a swipeable pager. The static launchers store a list or a
 * single item, plus the calling context, in static fields and then start the activity. onCreate
 * reads those fields and clears them. If a VIEW intent carries a URL that parses to a positive ID,
 * onCreate instead builds a single item that holds only that ID. PageChangedListener runs on every
 * page change: it clears errors on the page being left, shows or cancels the swipe hint, registers
 * an analytics callback, and closes the activity when a screenshot page is reached.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import fi.fenravo.huutonet.BaseFragmentActivity;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.collections.ImmutableList;
import fi.fenravo.huutonet.collections.ItemPagerAdapter;
import fi.fenravo.huutonet.collections.ListEntry;
import fi.fenravo.huutonet.collections.ListHelper;
import fi.fenravo.huutonet.collections.ScreenshotDecoratedItemList;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.ui.ScreenshotFragment;

public class ItemFragmentActivity extends BaseFragmentActivity {

	private static final String LOG_TAG = "ItemFragmentActivity";

	/**
	 * These static fields hand state from a launcher to the next onCreate. onCreate nulls
	 * originalItemList and item once it has used them, so a later creation does not pick them up
	 * again. callingContext is not cleared.
	 */
	private static ImmutableList<ListEntry> originalItemList;
	private static Item item;
	private static Context callingContext;

	private ViewPager pager;
	private FragmentStatePagerAdapter pagesAdapter;
	/**
	 * Set to true only when the pager was built from a list. It decides whether the slide
	 * animations run on entry and on back.
	 */
	private boolean hasMultipleFragments;

	public static void launchWithItemList(Context context, ImmutableList<ListEntry> list, int position) {
		// The start position is stored on the list itself. onCreate reads it back to wrap the list
		// and to select the first page.
		list.setInitialPosition(position);
		originalItemList = list;
		callingContext = context;
		Intent intent = new Intent(context, ItemFragmentActivity.class);
		// With SINGLE_TOP, an instance already on top of the task is reused instead of stacking a
		// second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	
	public static void launchRecentlyPublished(Context context, Item item) {
		ItemFragmentActivity.item = item;
		callingContext = context;
		Intent intent = new Intent(context, ItemFragmentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item);
		
		// A VIEW intent with a parsable ID takes priority over any stored state. Nulling
		// originalItemList makes the item branch below win.
		if (wasRequestedViaIntent()) {
			item = new Item();
			item.id = getIntentParameterItemId();
			item.hasOnlyID = true;

			originalItemList = null;
		}
		
		ImmutableList<ListEntry> list;
		if (originalItemList != null) {
			// The list is wrapped with screenshot pages. Selecting one of those pages finishes the
			// activity in the listener.
			list = new ScreenshotDecoratedItemList(originalItemList, originalItemList.getInitialPosition());
			originalItemList = null;
			hasMultipleFragments = true;
		} else if (item != null) {
			list = ListHelper.toDisplayableImmutableList(item);
			item = null;
			hasMultipleFragments = false;
		} else {
			// Reached when no list, no item and no usable intent is present, so the pager gets an
			// empty list.
			list = ListHelper.emptyDisplayableImmutableList();
			hasMultipleFragments = false;
		}
		
		FragmentManager fm = getSupportFragmentManager();
		
		PageChangedListener pageListener = new PageChangedListener();

		pagesAdapter = new ItemPagerAdapter(fm, list, callingContext);

		pager = findViewById(R.id.pager);
		// Keeps one page on each side of the current page alive.
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(pagesAdapter);
		pager.setCurrentItem(list.getInitialPosition());
		pager.setOnPageChangeListener(pageListener);

		// setCurrentItem ran before the listener was attached, so no callback fired. It is called
		// by hand so the first page gets the same hint and analytics setup as later pages.
		pageListener.onPageSelected(list.getInitialPosition());
		
		if (hasMultipleFragments)
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		
	}
	
	/**
	 * Only a positive parsed ID counts, so a parse result of 0 or less falls back to the stored
	 * state.
	 */
	private boolean wasRequestedViaIntent() {
		return getIntentParameterItemId() > 0;
	}
	
	private int getIntentParameterItemId() {
		Intent intent = getIntent();

		// Any action other than ACTION_VIEW yields 0, which means "not requested via intent".
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			return Item.parseIDfromURL(intent.getDataString());
		}
		return 0;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (hasMultipleFragments)
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	@Override
	protected void onDestroy() {
		// Detaching the listener stops page callbacks from reaching a destroyed activity.
		if (pagesAdapter instanceof ItemPagerAdapter)
			((ItemPagerAdapter) pagesAdapter).onDestroy();
		if (originalItemList != null)
			originalItemList = null;
		if (pager != null)
			pager.setOnPageChangeListener(null);
		super.onDestroy();
	}
	
	private class PageChangedListener extends ViewPager.SimpleOnPageChangeListener {
		
		/**
		 * Starts at 0 and is updated only when an ItemFragment page is selected.
		 */
		int prevPos = 0;

		@Override
		public void onPageSelected(final int position) {
			
			Fragment previousFragment = pagesAdapter.getItem(prevPos);
			if (previousFragment != null && previousFragment instanceof ItemFragment)
				((ItemFragment) previousFragment).clearErrorMessages();
			
			if (getCurrentFragment() instanceof ItemFragment) {
				final ItemFragment itemFragment = (ItemFragment) getCurrentFragment();
				// The swipe hint is offered only on position 1 and is cancelled on every other
				// page.
				if (position == 1)
					itemFragment.showSwipeHintIfNecessary(ItemFragmentActivity.this);
				else
					itemFragment.cancelSwipeHint(ItemFragmentActivity.this);

				// A final copy is needed because prevPos is overwritten below before the item
				// finishes loading. The callback must report the position the user came from.
				final int previousPosition = prevPos;
				getCurrentItemFragment().setOnItemLoadedListener(new ItemFragment.OnItemLoadedListener() {
					@Override
					public void onItemLoaded(Item item) {
						Analytics.sendItemViewed(ItemFragmentActivity.this, item, position, previousPosition);
					}
				});
				prevPos = position;
			} else if (getCurrentFragment() instanceof ScreenshotFragment) {
				// Reaching a screenshot page closes the viewer at once, with no visible animation.
				ItemFragmentActivity.this.finish();
				ItemFragmentActivity.this.overridePendingTransition(R.anim.instant, R.anim.instant);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.item, menu);
		return true;
	}
	
	/**
	 * Returning false for these three actions leaves them unhandled here, so the menu event goes
	 * on to the fragments.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Handle item selection
		if (menuItem.getItemId() == R.id.menu_action_open_browser)
			return false;
		else if (menuItem.getItemId() == R.id.menu_action_reload_item)
			return false;
		else if (menuItem.getItemId() == R.id.menu_action_login)
			return false;
			
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * The unchecked cast holds because this is only called after the current fragment was checked
	 * to be an ItemFragment.
	 */
	private ItemFragment getCurrentItemFragment() {
		return (ItemFragment) getCurrentFragment();
	}

	private Fragment getCurrentFragment() {
		return pagesAdapter.getItem(pager.getCurrentItem());
	}
	

}
