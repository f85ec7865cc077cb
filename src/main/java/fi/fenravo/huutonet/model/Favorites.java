/*
 * Favourite items, where addFavorite inserts at the front so the newest item comes first.
 */
package fi.fenravo.huutonet.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Favorites extends JsonModel {
	
	public String updated;
	public String totalCount;
	public List<Item> items;

    public void reverse(){
        Collections.reverse(items);
    }

    public void addFavorite(Item item) {
        if(items == null){
            items = new ArrayList<Item>();
        }
        items.add(0,item);
    }

    /**
     * The loop keeps scanning after a match, so the last item with that id is the one removed.
     */
    public void removeFavorite(int favoriteId) {

        if(items != null) {
            Item temp = null;
            for (Item item : items) {
                if (item.id == favoriteId) {
                    temp = item;
                }
            }

            items.remove(temp);
        }
    }

    /**
     * Returns ids in list order, or an empty list when there are no items.
     */
    public List<Integer> getAllItemIds(){
        List<Integer> ids = new ArrayList<Integer>();

        if(items !=null && items.size() >= 1){
            for(Item item : items) {
                ids.add(item.id);
            }
        }
        return ids;
    }
}
