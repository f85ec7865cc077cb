/*
 * A ListView adapter that renders ListEntry rows as ItemRowView views, each filled asynchronously
 * from its entry's item observable. getView reuses or creates a row, then subscribes to the item
 * on the main thread and stores the subscription under that view. When a view is reused, its
 * earlier subscription is cancelled first, so a late result for the old position cannot overwrite
 * the new row. destroy cancels all outstanding subscriptions and drops the list and context, so
 * the adapter must not be used after it.
 */
package fi.fenravo.huutonet.collections;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.item.ItemFragmentActivity;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.search.ItemRowView;
import fi.fenravo.huutonet.search.Recycleable;

import java.util.WeakHashMap;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ItemListAdapter extends BaseAdapter {

    private static final String LOG_TAG = "ItemListAdapter";

    private LayoutInflater inflater;
    private ImmutableList<ListEntry> itemList;
    private String categoryId;
    private Context context;
    /**
     * Weak keys let rows that the ListView discards drop out of the map without explicit removal.
     */
    private WeakHashMap<View, Subscription> itemSubscriptions;

    public ItemListAdapter(Context context, ImmutableList<ListEntry> itemList, String categoryId) {
        this.inflater = LayoutInflater.from(context);
        this.itemList = itemList;
        this.categoryId = categoryId;
        this.context = context;
        itemSubscriptions = new WeakHashMap<>();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ListEntry rawEntry = itemList.get(position);

        if (view == null) {
            view = new ItemRowView(context, inflater);
        } else {
            // The recycled view may still be waiting on the item of the position it showed before;
            // cancelling stops that result from landing in this row.
            unsubscribe(view);
            recycleView(view);
        }

        if (rawEntry.getType() == ListEntry.Type.PROMOTION) {
            ((ItemRowView)view).setBackground(context.getResources().getDrawable(R.drawable.search_promoted_item_row));
        }

        // Entries of both COMMODITY and PROMOTION type carry an item observable as their content,
        // which is why this cast is made.
        loadItemRowView((Observable<? extends Item>)rawEntry.getContent(),(ItemRowView)view, position);
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // The entry type's code serves as the view type, so promoted and normal rows are reported
        // as different kinds.
        return itemList.get(position).getType().getCode();
    }

    @Override
    public ListEntry getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public int getCount() {
        return itemList.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable if the underlying list changes.
        return position;
    }

    private void recycleView(View view) {
        if (view instanceof Recycleable) {
            ((Recycleable) view).recycle();
        }
    }

    private void loadItemRowView(Observable<? extends Item> itemObservable, final ItemRowView view, final int position) {
        Subscription subscription = itemObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Item>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                Log.d(LOG_TAG, "Could not fetch list item at position " + position + ": " + throwable);
                // The row shows the error message in place of the item.
                view.setError(throwable.getMessage());
            }

            @Override
            public void onNext(final Item item) {
                if (item != null) {
                    // A numeric category id given to the adapter overrides the item's own, e.g.
                    // "42" sets item.category.id to 42; a non-numeric value leaves the item
                    // unchanged.
                    if (!TextUtils.isEmpty(categoryId)) {
                        try {
                            item.category.id = Integer.parseInt(categoryId);
                        } catch(NumberFormatException e) {
                            //invalid category ID -> do nothing
                        }
                    }

                    view.setItem(item);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The detail screen receives the whole list plus this position, so it
                            // can page to neighbouring items.
                            ItemFragmentActivity.launchWithItemList(context, itemList, position);
                        }
                    });
                } else {
                    Log.d(LOG_TAG, "item is null");
                }
            }
        });
        // Replaces any earlier entry for this view, keeping at most one live subscription per row.
        itemSubscriptions.put(view, subscription);
    }

    private void unsubscribe(View view) {
        Subscription sub = itemSubscriptions.get(view);
        if (sub != null) {
            sub.unsubscribe();
        }
    }

    public void destroy() {
        for (Subscription sub : itemSubscriptions.values()) {
            sub.unsubscribe();
        }
        itemSubscriptions.clear();
        itemList = null;
        context = null;
    }
}
