package fi.fenravo.huutonet.item;

import fi.fenravo.huutonet.model.Item;

/**
 * This interface should be implemented by classes which should be updated when the elements in item details change
 */
public interface ItemDataObserver {
    /**
     * Receives the item whose details the implementing view shows.
     */
    void setItemData(Item item);
}
