/*
 * A user's sales, split into open, sold and not-sold lists, plus a separate items list.
 */
package fi.fenravo.huutonet.model;

import java.util.List;

public class Sales extends JsonModel {

    public String totalCount;
    public String updated;
    public List<Sale> open;
    public List<Sale> sold;
    public List<Sale> notSold;

    public List<Sale> items;

    /**
     * Counts the entries of the three lists, treating a missing list as empty. Neither items nor
     * totalCount is included: lists of 3, null and 2 give 5.
     */
    public int getTotalAmount() {
        int totalAmount = 0;
        totalAmount += open != null ? open.size() : 0;
        totalAmount += sold != null ? sold.size() : 0;
        totalAmount += notSold != null ? notSold.size() : 0;
        return totalAmount;
    }

    /**
     * Returns the field itself, which is null when the reply had no open list.
     */
    public List<Sale> getAllOpenSales() {
        return open;
    }

}
