/*
 * Shows an item's auction status in one of two boxes. The closed box holds the final price and how
 * the item was won. The open box holds the bid and bidder counts and either the current price or
 * the buy-now price. init inflates the layout, caches the child views and records the counters'
 * original text colours, and setItemData switches between the boxes and remembers the item in
 * lastItem. On detach the children are removed and root is nulled, and the next attach inflates
 * the layout again and replays lastItem, so the view recovers without a new setItemData call.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.ui.annotations.UsedByLayouts;
import fi.fenravo.huutonet.utils.CurrencyUtils;

public class AuctionSummary extends LinearLayout implements ItemDataObserver {

    private ViewGroup root;

    private RelativeLayout closedStatusBox;
    private TextView closedStatusText;
    private TextView closedStatusPrice;

    private LinearLayout openStatusBox;
    private TextView bidsCounter;
    private TextView biddersCounter;
    private TextView currentPriceLabel;
    private TextView currentPriceCounter;

    /**
     * Captured once per inflation so the counters can switch back from the grey used for zero to
     * the colours defined in the layout.
     */
    private ColorStateList bidsCounterDefaultColors;
    private ColorStateList biddersCounterDefaultColors;
    private Item lastItem;

    @UsedByLayouts
    public AuctionSummary(Context context) {
        super(context);
        init(context);
    }

    @UsedByLayouts
    public AuctionSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @UsedByLayouts
    public AuctionSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Because inflate is called with this as the parent, it attaches the layout and returns
        // this view, so root is the container itself and root.removeAllViews() empties it.
        root = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.auction_summary, this);

        closedStatusBox = (RelativeLayout)findViewById(R.id.auction_status_closed_box);
        closedStatusText = (TextView)findViewById(R.id.auction_status_closed_text);
        closedStatusPrice = (TextView)findViewById(R.id.auction_status_closed_price);

        openStatusBox = (LinearLayout)findViewById(R.id.auction_status_open_box);
        bidsCounter = (TextView)findViewById(R.id.bids);
        biddersCounter= (TextView)findViewById(R.id.bidders);
        currentPriceLabel = (TextView)findViewById(R.id.current_price_label);
        currentPriceCounter = (TextView)findViewById(R.id.current_price);

        bidsCounterDefaultColors = bidsCounter.getTextColors();
        biddersCounterDefaultColors = biddersCounter.getTextColors();
    }

    /**
     * Inflates the children again when the view returns to the window and shows the last item.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // root is null only after onDetachedFromWindow has run, so the first attach after
        // construction skips this block.
        if(root == null) {
            init(getContext());
            if(lastItem != null) {
                setItemData(lastItem);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(root != null) {
            root.removeAllViews();
            root = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void setItemData(Item item) {
        // Items that are null or lack sellerInfo are ignored, and lastItem keeps the previous
        // complete item so the view keeps showing it.
        if(item == null) {
            return;
        }
        if(item.sellerInfo == null) {
            return;
        }
        lastItem = item;

        // The closed box is used only for an item that is both closed and sold. A closed but
        // unsold item falls through to the open box with its counts.
        if (item.isClosed() && item.isSold()) {
            closedStatusBox.setVisibility(VISIBLE);
            openStatusBox.setVisibility(GONE);
            closedStatusPrice.setText(CurrencyUtils.SmartDecimalFormat.getEuro(item.currentPrice));

            // Any won type other than OFFER or BID is shown as a buy-now win.
            if (item.getWonAuctionType() == Item.WonAuctionType.OFFER) {
                closedStatusText.setText(getContext().getResources().getString(R.string.accepted_offer));
            } else if (item.getWonAuctionType() == Item.WonAuctionType.BID) {
                closedStatusText.setText(getContext().getResources().getString(R.string.won_bid));
            } else {
                closedStatusText.setText(getContext().getResources().getString(R.string.won_buy_now));
            }
        } else {
            closedStatusBox.setVisibility(GONE);
            openStatusBox.setVisibility(VISIBLE);
            bidsCounter.setText(Integer.toString(item.getAmountBids()));
            biddersCounter.setText(Integer.toString(item.bidderCount));

            // The colour is set on both branches because the views are reused. Example: 0 bids
            // turns the counter dark grey, and a later update to 3 bids restores the saved default
            // colours.
            if(item.getAmountBids() == 0) {
                bidsCounter.setTextColor(getResources().getColor(R.color.huutonet_grey_dark));
            } else {
                bidsCounter.setTextColor(bidsCounterDefaultColors);
            }

            if(item.bidderCount== 0) {
                biddersCounter.setTextColor(getResources().getColor(R.color.huutonet_grey_dark));
            } else {
                biddersCounter.setTextColor(biddersCounterDefaultColors);
            }

            // When auctioning is not allowed, the price row shows buyNowPrice under a buy-now
            // label instead of currentPrice.
            if(item.isAuctionAllowed()) {
                currentPriceLabel.setText(getContext().getResources().getString(R.string.current_price));
                currentPriceCounter.setText(CurrencyUtils.SmartDecimalFormat.getEuro(item.currentPrice));
            } else {
                currentPriceLabel.setText(getContext().getResources().getString(R.string.buy_now));
                currentPriceCounter.setText(CurrencyUtils.SmartDecimalFormat.getEuro(item.buyNowPrice));
            }
        }
    }
}
