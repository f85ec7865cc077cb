/*
 * Bid list whose count reports zero when the list is missing.
 */
package fi.fenravo.huutonet.model;

import java.util.List;

public class Bids extends JsonModel {
	
	public String title;
	public String updated;
	public List <Bid> bids;

    public int amountBids(){
        if(bids == null){
            return 0;
        }
        return bids.size();
    }

}
