/*
 * Builds one row of a bid history entirely in its constructor. A winning bid gets its own layout,
 * and either layout is then filled with the bid's modification time, the bidder and the amount in
 * euros. Both layouts therefore need views with the time, bidder and amount ids.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Bid;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.utils.CurrencyUtils;
import fi.fenravo.huutonet.utils.DateUtils;

public class BidRow extends LinearLayout {
    public BidRow(Context context, Bid bid, boolean setBorder, Item.WonAuctionType wonAuctionType) {
        super(context);

        if (bid.isWinning) {
            LayoutInflater.from(context).inflate(R.layout.component_bid_row_winning, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.component_bid_row, this);
        }

        TextView time = (TextView)findViewById(R.id.time);
        TextView bidder = (TextView)findViewById(R.id.bidder);
        TextView amount = (TextView)findViewById(R.id.amount);

        // The time shown is bid.modified as converted by DateUtils, so an edited bid displays its
        // latest change.
        time.setText(DateUtils.convertISOtoLong(bid.modified));
        bidder.setText(bid.bidder);
        amount.setText(CurrencyUtils.SmartDecimalFormat.getEuro(bid.amount));
    }
}
