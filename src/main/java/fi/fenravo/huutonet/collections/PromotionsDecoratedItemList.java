/*
 * A list that puts promotion entries ahead of another entry list. Indices below the promotion
 * count give PROMOTION entries; later indices are shifted down into the wrapped list. A null
 * promotion list gives no promotions.
 */
package fi.fenravo.huutonet.collections;

import fi.fenravo.huutonet.model.Item;

import java.util.List;

public class PromotionsDecoratedItemList implements ImmutableList<ListEntry> {

    private ImmutableList<ListEntry> itemList;
    private EagerItemList promotionList;
    /**
     * Stored for callers only; get does not use it.
     */
    private int initialPosition;

    public PromotionsDecoratedItemList(ImmutableList<ListEntry> itemList, List<Item> promotionList) {
        this.itemList = itemList;
        this.promotionList = new EagerItemList(promotionList);
        this.initialPosition = 0;
    }

    @Override
    public ListEntry get(int i) {
        // E.g. with 3 promotions, index 2 is the last promotion and index 5 is item 2 of the
        // wrapped list.
        if (i < promotionList.getCount()) {
            return new ListEntry(ListEntry.Type.PROMOTION, promotionList.get(i));
        } else {
            return itemList.get(i - promotionList.getCount());
        }
    }

    @Override
    public int getCount() {
        return promotionList.getCount() + itemList.getCount();
    }

    @Override
    public int getInitialPosition() {
        return initialPosition;
    }

    @Override
    public void setInitialPosition(int position) {
        initialPosition = position;
    }

}
