/*
 * An in-memory list that hands out each stored item as an observable emitting just that item. The
 * list constructor copies its input, so later changes to the caller's list are not seen. A null
 * list leaves the count at zero, so every index at or past zero gets an error. The initial
 * position is fixed at zero and cannot be set.
 */
package fi.fenravo.huutonet.collections;

import fi.fenravo.huutonet.model.Item;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

class EagerItemList implements ImmutableList<Observable<? extends Item>> {
    /**
     * Null only when the list constructor received null; getCount then reports zero.
     */
    protected List<Item> itemList;

    public EagerItemList(List<? extends Item> itemList) {
        if (itemList != null) {
            this.itemList = new ArrayList<Item>(itemList);
        }
    }

    /**
     * Builds a one-element list, which is how ListHelper wraps a single item.
     */
    public EagerItemList(Item item) {
        List<Item> list = new ArrayList<Item>();
        list.add(item);
        this.itemList = list;
    }

    public EagerItemList() {
        this.itemList = new ArrayList<Item>();
    }

    @Override
    public Observable<? extends Item> get(int index) {
        // With three items, index 3 emits an error instead of throwing, so callers always get an
        // observable back.
        if (index >= getCount()) {
            return Observable.error(new Exception("invalid index"));
        }
        if (itemList != null) {
            return Observable.just(itemList.get(index));
        } else {
            return Observable.empty();
        }
    }

    @Override
    public int getCount() {
        return itemList == null ? 0 : itemList.size();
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
