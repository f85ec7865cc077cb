/*
 * Renders one search result row for an Item: the constructor inflates the row layout and caches
 * its child views, setItem fills in the title, location, price, bid or offer counts, remaining
 * time and thumbnail, and recycle returns the row to a placeholder state so it can be reused for
 * another item. setItem runs pricing before remaining time, so a closed item's time logic can hide
 * counts that the pricing step just showed. loadImage and recycle share the image subscription
 * field, so only the latest thumbnail load stays active.
 */
package fi.fenravo.huutonet.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.network.ImageLoader;
import fi.fenravo.huutonet.utils.BitmapCache;
import fi.fenravo.huutonet.utils.CurrencyUtils;
import fi.fenravo.huutonet.utils.DateUtils;

import rx.Subscription;

public class ItemRowView extends LinearLayout implements Recycleable {

    private static final String LOG_TAG = ItemRowView.class.getSimpleName();

  /**
   * Formatted once when the class loads; recycle shows it as the placeholder price.
   */
  private static final String ZERO_EUR = CurrencyUtils.SmartDecimalFormat.getEuro(0.0);

    /**
     * Handle of the thumbnail load in progress; loadImage replaces it and recycle cancels it.
     */
    private Subscription imageSubscription;

    private ImageView imageView;
    private TextView titleView;
    private TextView mainPrice;
  private TextView orBuyNowText;
  private TextView orOffer;
  private TextView amountOffers;
    private TextView location;
    private TextView closed;
    private TextView amountBidders;
    private TextView remainingTime;
    private View root;

    /**
     * Read only in the constructor; setPricingDetails compares each item's seller id with this
     * user's id to hide the buy-now and offer hints on the viewer's own listings.
     */
    private User user;

    public ItemRowView(Context context, LayoutInflater inflater) {
        super(context);
    // Inflating with this view as the parent attaches the row layout to it, so the lookups below
    // search its children.
    View v = inflater.inflate(R.layout.item_row, this);
    root = v.findViewById(R.id.root);
    titleView = (TextView) v.findViewById(R.id.item_title);
    imageView = (ImageView) v.findViewById(R.id.item_image);
    mainPrice = (TextView) v.findViewById(R.id.main_price);
    orBuyNowText = (TextView) v.findViewById(R.id.or_buy_now);
    orOffer = (TextView) v.findViewById(R.id.or_offer);
    amountOffers = (TextView) v.findViewById(R.id.amount_offers);
    location = (TextView) v.findViewById(R.id.location);
    closed = (TextView) v.findViewById(R.id.closed);
    amountBidders = (TextView) v.findViewById(R.id.amount_bidders);
    remainingTime = (TextView) v.findViewById(R.id.remaining_time);
    // Both hints start hidden and are shown only by setPricingDetails.
    orBuyNowText.setVisibility(GONE);
    orOffer.setVisibility(GONE);

    user = UserManager.getInstance().getCurrentUser();
    }


    /**
     * Shows the message in the title slot only; every other field keeps what it had.
     */
    public void setError(String txt) {
        if(titleView != null) {
            titleView.setText(txt);
        }
    }

    public void setItem(Item item) {
    if(titleView != null) {
       // A null or empty title falls back to the item id, so the title slot always has text.
       if(Strings.isNullOrEmpty(item.title)) {
            titleView.setText("" + item.id);
        } else {
            titleView.setText(item.title);
        }
    }
    if(location != null) {
      location.setText(item.getLocation());
      // The text comes from getLocation, but visibility depends on whether the raw location field
      // is non-null.
      location.setVisibility(item.location != null ? View.VISIBLE : View.GONE);
    }

    // Pricing must run before remaining time, because a closed item hides the bidder and offer
    // counts set here.
    setPricingDetails(item);
    setRemainingTime(item);

        loadImage(item.getThumbnailUrl());
    }


   /**
    * Sends backgrounds to the inner root view rather than to this layout; recycle resets the row
    * drawable through this method.
    */
   @Override
   public void setBackground(Drawable background) {
        root.setBackground(background);
    }

  private void setPricingDetails(Item item) {
    Preconditions.checkNotNull(mainPrice);
    Preconditions.checkNotNull(orBuyNowText);
    Preconditions.checkNotNull(orOffer);
    Preconditions.checkNotNull(amountBidders);
    Preconditions.checkNotNull(amountOffers);

    // All optional labels are hidden first, so labels from a previously shown item cannot stay
    // visible.
    orBuyNowText.setVisibility(GONE);
    orOffer.setVisibility(GONE);
    amountBidders.setVisibility(GONE);
    amountOffers.setVisibility(GONE);

    // With both auction and buy-now, the current bid is the headline and the buy-now hint is
    // added. Buy-now alone shows the fixed price and auction alone shows the current bid. In
    // either single mode the offer hint appears only when nobody has bid and offers are allowed.
    if (item.isAuctionAllowed() && item.isBuyNowAllowed()) {
      mainPrice.setText(CurrencyUtils.SmartDecimalFormat.getEuro(item.currentPrice));
      if (item.getSellerId() != user.id) {
        orBuyNowText.setVisibility(VISIBLE);
      }
    } else if (item.isBuyNowAllowed()) {
      mainPrice.setText(CurrencyUtils.SmartDecimalFormat.getEuro(item.buyNowPrice));
      if (item.getSellerId() != user.id) {
        if (item.bidderCount == 0 && item.offersAllowed) {
          orOffer.setVisibility(VISIBLE);
        } else {
          orOffer.setVisibility(GONE);
        }
      }
    } else if (item.isAuctionAllowed()) {
      mainPrice.setText(CurrencyUtils.SmartDecimalFormat.getEuro(item.currentPrice));
      if (item.getSellerId() != user.id) {
        if (item.bidderCount == 0 && item.offersAllowed) {
          orOffer.setVisibility(VISIBLE);
        } else {
          orOffer.setVisibility(GONE);
        }
      }
    }

    // An asterisk is prefixed to the price while a reserve price exists and has not been exceeded.
    if (item.hasReservePrice && !item.hasReservePriceExceeded) {
      mainPrice.setText("*" + mainPrice.getText());
    }

    // Bidders take precedence over offers, so at most one count label is shown. A count of 1 uses
    // the singular string, and 3 gives "3 " plus the plural string.
    if (item.bidderCount > 0) {
      if (item.bidderCount == 1) {
        amountBidders.setText(item.bidderCount + " " + getResources().getString(R.string.a_bidder));
      } else {
        amountBidders.setText(item.bidderCount + " " + getResources().getString(R.string.bidders));
      }
      amountBidders.setVisibility(VISIBLE);
    } else if (item.offerCount > 0) {
      if (item.offerCount == 1) {
        amountOffers.setText(item.offerCount + " " + getResources().getString(R.string.an_offer));
      } else {
        amountOffers.setText(item.offerCount + " " +
            getResources().getString(R.string.offers_partitive));
      }
      amountOffers.setVisibility(VISIBLE);
    }
  }

    private void setRemainingTime(Item item) {
      // With no closing time, the remaining-time label is left as it was.
      if(remainingTime == null) {
            return;
        }
      if(Strings.isNullOrEmpty(item.closingTime)) {
            return;
        }

       DateUtils.DateDiffResult dateDiffResult = DateUtils.calculateDateDiffFromNow(item.closingTime);
        String text;
       // A negative difference means the item has closed: the countdown gives way to a closed
       // label with the closing time, and the location and counts are hidden.
       if(dateDiffResult.isNegative) {
           remainingTime.setVisibility(GONE);
          if(closed != null) {
           closed.setVisibility(VISIBLE);
           closed.setText(getResources().getString(R.string.closed) + " " + DateUtils.convertISOtoLong(item.closingTime));
          }

          if(location != null) location.setVisibility(GONE);
          if(amountBidders != null) amountBidders.setVisibility(GONE);
          if(amountOffers != null) amountOffers.setVisibility(GONE);
        } else {

          // Only the largest nonzero unit is shown, so 2 days 5 hours gives "2 " plus the day
          // abbreviation. Anything under one hour falls back to minutes, which may be 0.
          if(dateDiffResult.days > 0) {
               text = dateDiffResult.days + " " + getResources().
                  getString(R.string.day_abbreviation) + " ";
          }
          else if(dateDiffResult.hours > 0) {
            text = dateDiffResult.hours + " " + getResources().
                  getString(R.string.hour_abbreviation) + " ";
          }
          else {
            text = dateDiffResult.minutes + " " + getResources().
                  getString(R.string.min_abbreviation);
          }

          remainingTime.setVisibility(View.VISIBLE);
          remainingTime.setText(text);

          // less than one day (in seconds) left
          if(dateDiffResult.totalSeconds <= 86400L) {
            // Reached when at most 86400 seconds remain; the test is inclusive, so exactly one day
            // left is already urgent.
            remainingTime.setTextColor(getResources().getColor(R.color.search_item_urgent_label));
          }
          else {
            remainingTime.setTextColor(getResources().getColor(R.color.search_item_label));
          }
        }
    }

    /**
     * Cancels any pending load for a previous item before starting the new one, so each row has at
     * most one active load.
     */
    private void loadImage(String imageUrl) {
        if(imageSubscription != null) {
            imageSubscription.unsubscribe();
            imageSubscription = null;
        }
        imageSubscription = ImageLoader.loadImage(getContext(), imageView, imageUrl);
    }

    /**
     * Returns the row to its placeholder look: the default background, a "..." title, a zero
     * price, and every optional label and the image hidden.
     */
    @Override
    public void recycle() {
      if(root != null) {
        setBackground(getResources().getDrawable(R.drawable.search_item_row));
        }
      if(titleView != null) {
            titleView.setText("...");
        }
        if(mainPrice != null) {
          mainPrice.setText(ZERO_EUR);
        }
        if(amountBidders != null) {
          amountBidders.setVisibility(GONE);
        }
      if(amountOffers != null) {
        amountOffers.setVisibility(GONE);
      }
        if(remainingTime != null) {
            remainingTime.setVisibility(GONE);
        }
        if(orBuyNowText != null) {
          orBuyNowText.setVisibility(GONE);
        }
      if(orOffer != null) {
        orOffer.setVisibility(GONE);
      }
        if(location != null) {
            location.setVisibility(GONE);
        }
        if(closed != null) {
            closed.setVisibility(GONE);
        }
        if(imageView != null) {
            // INVISIBLE, unlike GONE, keeps the image's space in the layout while a new one loads.
            imageView.setVisibility(INVISIBLE);

          Drawable d = imageView.getDrawable();
            // Only bitmap drawables are released. Locking on the bitmap keeps the cache check and
            // the recycle together for other code that synchronizes on the same bitmap.
            if (d instanceof BitmapDrawable) {
              Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

              // bitmaps still held by the cache must not be recycled
              synchronized (bitmap) {
                if (!BitmapCache.contains(bitmap)) {
                  bitmap.recycle();
                }
              }
            }

            // The pending load is cancelled here as well, so it cannot set an image on a row that
            // has been reset.
            if(imageSubscription != null) {
                imageSubscription.unsubscribe();
                imageSubscription = null;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Marks the row pressed as soon as the finger goes down, then lets the default handling
        // process the event and supply the return value.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        }
        return super.onTouchEvent(event);
    }

}
