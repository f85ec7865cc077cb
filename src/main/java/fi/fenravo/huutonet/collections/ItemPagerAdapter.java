/*
 * A pager adapter that builds one fragment per ListEntry and keeps the built fragments in a map by
 * position. For item entries it creates an ItemFragment and subscribes to the entry's observable;
 * when the item arrives on the main thread it is merged with data the fragment already holds and
 * given a shared category. Items without full content are then fetched again by the fragment.
 * Subscriptions are kept by position so onDestroy can cancel them.
 */
package fi.fenravo.huutonet.collections;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import fi.fenravo.huutonet.item.ItemFragment;
import fi.fenravo.huutonet.model.Category;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.ui.ScreenshotFragment;

import java.util.HashMap;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * One fragment per entry: COMMODITY and PROMOTION entries get an ItemFragment, SCREENSHOT entries
 * get a ScreenshotFragment.
 */
public class ItemPagerAdapter extends FragmentStatePagerAdapter {

    private static final String LOG_TAG = "ItemPagerAdapter";

    /**
     * The first non-null category seen on any page; reused for later items that have none.
     */
    private Category category;
    private ImmutableList<ListEntry> itemList;
    private HashMap<Integer, Subscription> itemSubscriptions;
    private HashMap<Integer, Fragment> fragments;
    /**
     * Stays null when the context given is not an Activity.
     */
    private Activity callingActivity;


    public ItemPagerAdapter(FragmentManager fm, ImmutableList<ListEntry> itemList, Context context) {
        super(fm);
        this.itemList = itemList;
        this.itemSubscriptions = new HashMap<>();
        this.fragments = new HashMap<>();
        if (context instanceof Activity) {
            callingActivity = (Activity) context;
        }
    }

    @Override
    public int getCount() {
        return itemList != null ? itemList.getCount() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager calls this whenever it needs a page; the map makes a position's fragment and
        // its subscription be created only once until destroyItem removes it.
        Fragment item = fragments.get(position);
        if (item == null) {
            item = createFragment(position);
            fragments.put(position, item);
        }
        return item;
    }

    private Fragment createFragment(int position) {
        final ListEntry rawEntry = itemList.get(position);

        if (rawEntry.getType() == ListEntry.Type.COMMODITY || rawEntry.getType() == ListEntry.Type.PROMOTION) {

            ItemFragment itemFragment = ItemFragment.newInstance();
            loadItemFragment((Observable<? extends Item>)rawEntry.getContent(), itemFragment, position);
            return itemFragment;

        } else if (rawEntry.getType() == ListEntry.Type.SCREENSHOT) {
            // The false flag is passed on unchanged; the calling activity may be null here.
            return ScreenshotFragment.screenshotActivity(callingActivity, false);
        }

        // Entries of any other type get no fragment.
        return null;
    }

    /**
     * Loads fragment for the given item or uses cached item data if it exists.
     * Items without full content are shown first and then fully loaded by the fragment.
     */
    private void loadItemFragment(Observable<? extends Item> itemObservable, final ItemFragment fragment, final int position) {
        Subscription subscription = itemObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Item>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                Log.d(LOG_TAG, "Could not fetch page item at position " + position + ": " + throwable);
            }

            @Override
            public void onNext(final Item item) {
                if (item != null) {
                    //use the fragment's cached item if it has the same id
                    Item cachedData = getFromCache(fragment, item);

                    //remember the first known category and apply it to items lacking one
                    if (category == null) {
                        // E.g. if position 0's item has category 7, a later item with no category
                        // or category id 0 is given category 7.
                        if (cachedData.category != null)
                            category = cachedData.category;
                    } else {
                        if (cachedData.category == null || cachedData.category.id == 0)
                            cachedData.category = category;
                    }

                    // Either way the fragment shows the data at once; only partial data also
                    // triggers a full load by id.
                    if (cachedData.hasFullContent) {
                        fragment.setItemData(cachedData);
                    } else {
                        fragment.setItemData(cachedData);
                        fragment.loadItem(cachedData.id);
                    }

                } else {
                    Log.d(LOG_TAG, "item is null");
                }
            }
        });
        // Keyed by position, so a new subscription for the same position replaces the stored one
        // in the map.
        itemSubscriptions.put(position, subscription);
    }

    //return item from cache or item
    private Item getFromCache(ItemFragment fragment, Item item) {
        Item cached = fragment.getItem();
        // Reusing the fragment's own copy keeps fuller data it may already have loaded instead of
        // the list's summary item.
        if (cached != null && cached.id == item.id)
            return cached;
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = fragments.get(position);
        // The loaded listener is cleared so a load in progress does not call back into a fragment
        // being torn down.
        if (fragment instanceof ItemFragment) {
            ((ItemFragment)fragments.get(position)).setOnItemLoadedListener(null);
        } else if (fragment instanceof ScreenshotFragment) {
            // Screenshot fragments return early, so they stay in the map and are not passed to the
            // base class for destruction.
            return;
        }

        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Cancels every stored subscription and forgets all fragments; getCount then reports zero
     * because the list is null.
     */
    public void onDestroy() {
        for (Subscription sub : itemSubscriptions.values()) {
            if (sub != null) {
                sub.unsubscribe();
            }
        }
        fragments.clear();
        itemList = null;
    }
}
