/*
 * Helpers that turn items, item lists or observable item lists into ListEntry lists for the
 * adapters. Every wrapped entry is labelled COMMODITY, and each get builds a fresh ListEntry
 * around the wrapped list's observable, so for a lazy list the page fetch happens on access. The
 * empty variant wraps a list with no items.
 */
package fi.fenravo.huutonet.collections;

import fi.fenravo.huutonet.model.Item;

import java.util.List;

import rx.Observable;

public class ListHelper {
    public static ImmutableList<ListEntry> toDisplayableImmutableList(List<? extends Item> itemList) {
        return toDisplayableImmutableList(new EagerItemList(itemList));
    }

    public static ImmutableList<ListEntry> toDisplayableImmutableList(Item item) {
        return toDisplayableImmutableList(new EagerItemList(item));
    }

    public static ImmutableList<ListEntry> emptyDisplayableImmutableList() {
        return toDisplayableImmutableList(new EagerItemList());
    }

    public static ImmutableList<ListEntry> toDisplayableImmutableList(ImmutableList<Observable<? extends Item>> immutableList) {
        // ListEntryListImpl is an inner class, so it needs a ListHelper instance to be created.
        return new ListHelper().new ListEntryListImpl(immutableList);
    }

    private class ListEntryListImpl implements ImmutableList<ListEntry> {

        private ImmutableList<Observable<? extends Item>> observableItemList;
        /**
         * Only stored and returned; it does not shift the indices used by get.
         */
        private int initialPosition;

        public ListEntryListImpl(ImmutableList<Observable<? extends Item>> observableItemList) {
            this.observableItemList = observableItemList;
            this.initialPosition = 0;
        }

        @Override
        public ListEntry get(int i) {
            // A new entry is built on each call, so two calls for the same index give distinct
            // ListEntry objects.
            return new ListEntry(ListEntry.Type.COMMODITY, observableItemList.get(i));
        }

        @Override
        public int getCount() {
            return observableItemList.getCount();
        }

        @Override
        public int getInitialPosition() {
            return initialPosition;
        }

        @Override
        public void setInitialPosition(int position) {
            this.initialPosition = position;
        }
    }

}
