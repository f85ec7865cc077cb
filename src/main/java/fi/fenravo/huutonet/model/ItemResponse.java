/*
 * Holds a reply's self and item links and derives success and the item id from them. A reply
 * counts as successful only when an item link is present.
 */
package fi.fenravo.huutonet.model;

public class ItemResponse  extends JsonModel {

    public class Links {
        public String self;
        public String item;
    }

    public Links links;

    public boolean wasSuccessful() {
        return links != null && links.item != null;
    }

    public int getItemId() {
        int itemId = -1;
        if(wasSuccessful() && links.item.length() > 1) {
            // Takes the text after the last slash, so "/items/123" gives 123; a non-numeric tail
            // leaves the id at -1.
            String itemIdStr = links.item.substring(links.item.lastIndexOf('/') + 1);
            try {
                itemId = Integer.parseInt(itemIdStr);
            } catch(Exception ignored) {
            }
        }
        return itemId;
    }
}
