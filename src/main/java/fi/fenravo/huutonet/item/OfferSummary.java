package fi.fenravo.huutonet.item;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.Offer;
import fi.fenravo.huutonet.ui.annotations.UsedByLayouts;
import fi.fenravo.huutonet.utils.CurrencyUtils;

public class OfferSummary extends LinearLayout implements ItemDataObserver {
    private ViewGroup root;
    private TextView offersCounter;
    private TextView highestOffer;
    private ColorStateList defaultCounterColors;
    private ColorStateList defaultHighestColors;
    private Item lastItem;

    @UsedByLayouts
    public OfferSummary(Context context) {
        super(context);
        init(context);
    }

    @UsedByLayouts
    public OfferSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @UsedByLayouts
    public OfferSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        root = (ViewGroup) inflater.inflate(R.layout.offer_summary, this);

        offersCounter = (TextView) findViewById(R.id.offers_counter);
        highestOffer = (TextView) findViewById(R.id.highest_offer);
        defaultCounterColors = offersCounter.getTextColors();
        defaultHighestColors = highestOffer.getTextColors();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (root == null) {
            init(getContext());
            setItemData(lastItem);
        }
    }

    /**
     * Remove all children from root ViewGroup and drops the reference to it.
     * Checks if root is null so the removal runs only once.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (root != null) {
            root.removeAllViews();
            root = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Shows the offer count and the highest offer of the item.
     */
    @Override
    public void setItemData(Item item) {
        if (item == null) {
            return;
        }
        lastItem = item;

        offersCounter.setText(Integer.toString(item.getAmountOffers()));
        if (item.getAmountOffers() == 0) {
            offersCounter.setTextColor(getResources().getColor(R.color.huutonet_brown_light));
        } else {
            offersCounter.setTextColor(defaultCounterColors);
        }

        Offer highest = item.getHighestOffer();
        if (highest != null) {
            this.highestOffer.setText(CurrencyUtils.SmartDecimalFormat.getEuro(highest.amount));
            this.highestOffer.setTextColor(defaultHighestColors);
        } else {
            this.highestOffer.setText(CurrencyUtils.SmartDecimalFormat.getEuro(0.0));
            this.highestOffer.setTextColor(getResources().getColor(R.color.huutonet_brown_light));
        }
    }
}
