/*
 * Shows the bids tab of an item: it passes the item to the auction, offer and listing-time
 * summaries, rebuilds one BidRow per bid and one OfferComponent per offer, and sets the starting
 * price. The item is kept in lastItem so that after a detach removes all children, a later attach
 * can inflate the layout again and repopulate it. setOnItemUpdateListener only reaches offer
 * components already in offerList, so it takes effect on new offers only if called after
 * setItemData.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Bid;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.Offer;
import fi.fenravo.huutonet.ui.annotations.IgnoreInspection;
import fi.fenravo.huutonet.ui.annotations.UsedByLayouts;
import fi.fenravo.huutonet.utils.CurrencyUtils;
import fi.fenravo.huutonet.utils.DateUtils;

public class ItemBidsTab extends LinearLayout implements ItemDataObserver {

	@IgnoreInspection
	private static final String LOG_TAG = "ItemBidsTab";

	private AuctionSummary auctionSummary;
	private ItemListingTimeSummary itemListingTimeSummary;
	private OfferSummary offerSummary;

	private LinearLayout bidsList;
	private LinearLayout biddingStartedRow;
	private TextView biddingStartedTime;
	private LinearLayout offerList;
	private TextView startingPrice;

	private OnItemUpdateListener onUpdateListener;

	/**
	 * Stored before the bids null check, so it also holds items that have no bids.
	 */
	private Item lastItem;

	@UsedByLayouts
	public ItemBidsTab(Context context) {
		super(context);
		init(context);
	}

	@UsedByLayouts
	public ItemBidsTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@UsedByLayouts
	public ItemBidsTab(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.item_tab_bids, this);

		this.auctionSummary = (AuctionSummary)findViewById(R.id.auction_summary);
		this.offerSummary = (OfferSummary)findViewById(R.id.offer_summary);
		this.itemListingTimeSummary = (ItemListingTimeSummary)findViewById(R.id.item_listingtime_summary);

		this.bidsList = (LinearLayout)findViewById(R.id.bids_list);
		this.biddingStartedRow = (LinearLayout)findViewById(R.id.bidding_started_row);
		this.biddingStartedTime = (TextView)findViewById(R.id.bidding_started_time);

		this.offerList = (LinearLayout)findViewById(R.id.offer_list);
		this.startingPrice = (TextView) findViewById(R.id.starting_price);
	}

	public void setItemData(Item item) {
		if(item == null) return;
		this.lastItem = item;
		// With no bids, the summaries and both lists keep whatever an earlier call put in them.
		if(item.bids == null) return;


		auctionSummary.setItemData(item);
		offerSummary.setItemData(item);
		itemListingTimeSummary.setItemData(item);

		//------Populate Bids------
		bidsList.removeAllViews();
		// Both lists are cleared first, so repeated calls replace the rows instead of adding to
		// them.
		offerList.removeAllViews();

		// After the loop this holds the last bid in list order, whose modified time is shown as
		// the time bidding started.
		Bid bid = null;
		for(Bid b : item.bids.bids) {
			bid = b;
			BidRow bidRow = new BidRow(getContext(), bid, item.isSold(), item.getWonAuctionType());
			bidsList.addView(bidRow);
		}

		// if bidding has started we have to show time stamp below current bid
		if(!item.hasAcceptedOffer() && item.getAmountOffers() > 0 && item.getAmountBids() > 0) {
			// This row appears only when offers exist, bids exist and no offer has been accepted.
			biddingStartedTime.setText(DateUtils.convertISOtoLong(bid.modified));
			biddingStartedRow.setVisibility(VISIBLE);
		} else {
			biddingStartedRow.setVisibility(GONE);
		}

		//------Populate offers------

		if(item.offers != null) {
			// Offers are added in the order sortDesc returns.
			for(Offer offer : item.offers.sortDesc()) {
				OfferComponent offerComponent = new OfferComponent(getContext());
				offerComponent.setItemData(item, offer);
				offerList.addView(offerComponent);
			}
		}

		startingPrice.setText(CurrencyUtils.SmartDecimalFormat.getEuro(item.startingPrice));

	}

	public void setOnItemUpdateListener(OnItemUpdateListener onUpdateListener) {
		this.onUpdateListener = onUpdateListener;

		// Only children that are OfferComponent get the listener; a null listener clears it from
		// them.
		for(int i=0; i < offerList.getChildCount(); i++) {
			View view = offerList.getChildAt(i);
			if(view instanceof OfferComponent) {
				((OfferComponent)view).setOnItemUpdateListener(onUpdateListener);
			}
		}

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// No children means a detach removed the inflated layout, so it is inflated again and
		// refilled from lastItem; a null lastItem makes setItemData return at once.
		if(getChildCount() == 0) {
			init(getContext());
			setItemData(lastItem);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the children makes the next attach rebuild the layout; offerList still holds
		// its offer components here, so the null listener below clears theirs.
		removeAllViews();
		setOnItemUpdateListener(null);
		super.onDetachedFromWindow();
	}

}
