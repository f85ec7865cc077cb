/*
 * One page of item search results, with links to the gallery and to the next, previous, first and
 * last pages.
 */
package fi.fenravo.huutonet.model;

import java.util.List;

public class SearchResponse extends JsonModel {

    public class Links {
        public String gallery;
        public String next;
        public String previous;
        public String first;
        public String last;
    }

    public List<Item> items;
    public int totalCount;
    public int itemsTotal;
    public String updated;
    public Links links;

    public int size() {
        return items != null ? items.size() : 0;
    }

    public int getTotalCount() {
        // Sums both counts, so a field the reply left out counts as 0: 40 and 0 give 40.
        return totalCount + itemsTotal;
    }

}
