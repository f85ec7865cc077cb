/*
 * Tells the signed-in user about their own bid on an open item: the amount of their highest bid,
 * and whether they are currently winning or have been outbid. setItemData hides the section first
 * and shows it only when the item is open, a user id other than 0 is present, and that user has a
 * bid on the item. On detach the children are dropped and root is nulled, and the next attach
 * inflates the layout again and replays lastItem.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.model.Bid;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.utils.CurrencyUtils;

public class BidNotificationSection extends LinearLayout implements ItemDataObserver {

    private ViewGroup root;
    private TextView yourBidIs;
    private TextView youAreWinning;
    private TextView yourBidSurpassed;
    private Item lastItem;

    public BidNotificationSection(Context context) {
        super(context);
        init(context);
    }

    public BidNotificationSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BidNotificationSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(root == null) {
            init(getContext());
            // lastItem may still be null at this point, and setItemData handles that case by
            // leaving the section hidden.
            setItemData(lastItem);
        }
    }

    private void init(Context context) {
        root = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.section_item_bid_notification, this);
        yourBidIs = (TextView) findViewById(R.id.your_bid_is);
        youAreWinning = (TextView) findViewById(R.id.you_are_winning);
        yourBidSurpassed = (TextView) findViewById(R.id.your_bid_surpassed);

        // Everything starts hidden until setItemData finds a bid by the current user.
        setVisibility(GONE);
        youAreWinning.setVisibility(GONE);
        yourBidSurpassed.setVisibility(GONE);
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
        // lastItem is stored before any check, so even a null or closed item replaces the one that
        // is replayed on reattach.
        lastItem = item;
        setVisibility(GONE);

        // A current user id of 0 is treated as no signed-in user.
        if(item == null || item.isClosed() || getCurrentUserId() == 0) {
            return;
        }

        Bid userHighestBid = item.getUserHighestBid(getCurrentUserId());
        if(userHighestBid == null) {
            return;
        }

        setVisibility(VISIBLE);

        yourBidIs.setText(Html.fromHtml(
                    String.format(
                            getResources().getString(R.string.you_have_bidded_x),
                            CurrencyUtils.SmartDecimalFormat.getEuro(userHighestBid.amount))));

        // Exactly one of the two messages is shown: winning when the item's winning bidder id
        // equals the current user id, and outbid otherwise.
        youAreWinning.setVisibility(isCurrentUserWinner(item) ? VISIBLE : GONE);
        yourBidSurpassed.setVisibility(isCurrentUserWinner(item) ? GONE : VISIBLE);
    }

    public boolean isVisible() {
        return this.getVisibility() == VISIBLE;
    }

    private int getCurrentUserId() {
        return UserManager.getInstance().getCurrentUser().id;
    }

    private boolean isCurrentUserWinner(Item item) {
            return item.getWinningBidderId() == getCurrentUserId();
    }
}
