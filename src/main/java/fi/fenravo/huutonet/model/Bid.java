/*
 * One bid on an item, with its amount and quantities kept as strings.
 */
package fi.fenravo.huutonet.model;

import fi.fenravo.huutonet.utils.URLUtils;

public class Bid extends JsonModel {

    public class Links {
        public String bidder;
    }

    public String amount;
    public String modified;
    public Links links;
    public String bidder;
    public String quantityMax;
    public String quantityWinning;
    public String quantityMin;

    public boolean isWinning;


    /**
     * Reads the trailing number of the bidder link, which requires links to be non-null.
     */
    public int getBidderId() {
        return URLUtils.getIntegerAtEndOfPath(links.bidder);
    }
}
