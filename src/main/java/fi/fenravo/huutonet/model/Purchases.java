/*
 * A user's purchases, split into open, won and lost lists, plus a separate items list.
 */
package fi.fenravo.huutonet.model;

import java.util.List;

public class Purchases extends JsonModel {

    public String totalCount;
    public String updated;
    public List<Purchase> open;
    public List<Purchase> won;
    public List<Purchase> lost;

    public List<Purchase> items;

    /**
     * Counts the entries of the three lists, treating a missing list as empty. Neither items nor
     * totalCount is included: lists of 2, 1 and null give 3.
     */
    public int getTotalAmount() {
        int totalAmount = 0;
        totalAmount += open != null ? open.size() : 0;
        totalAmount += won != null ? won.size() : 0;
        totalAmount += lost != null ? lost.size() : 0;
        return totalAmount;
    }

    /**
     * Returns the field itself, which is null when the reply had no open list.
     */
    public List<Purchase> getAllOpenPurchases() {
        return open;
    }

}
