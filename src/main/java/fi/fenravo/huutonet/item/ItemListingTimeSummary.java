/*
 * A view showing an item's listing timing: opening date, closing date, total duration and
 * remaining time. The closing-date wording depends on whether the closing time is already past.
 * The last item is kept so the view can rebuild itself: detaching removes every child and nulls
 * root, and the next attach inflates again and reapplies that item.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.ui.annotations.UsedByLayouts;
import fi.fenravo.huutonet.utils.DateUtils;

public class ItemListingTimeSummary extends LinearLayout implements ItemDataObserver {

    private ViewGroup root;
    private TextView openingDate;
    private TextView closingDate;
    private TextView duration;
    private RemainingTime remainingTime;
    /**
     * Holds the last non-null item so it can be reapplied after a detach and reattach.
     */
    private Item lastItem;

    @UsedByLayouts
    public ItemListingTimeSummary(Context context) {
        super(context);
        init(context);
    }

    @UsedByLayouts
    public ItemListingTimeSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @UsedByLayouts
    public ItemListingTimeSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this view as the parent returns this view, so root is the section itself
        // and removeAllViews empties it.
        root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_listingtime_summary, this);
        openingDate = findViewById(R.id.opening_date);
        closingDate = findViewById(R.id.closing_date);
        duration = findViewById(R.id.duration);
        remainingTime = findViewById(R.id.remaining_time);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // root is null only after a detach, so the first attach does not inflate twice. If no item
        // was ever set, setItemData returns at once.
        if (root == null) {
            init(getContext());
            setItemData(lastItem);
        }
    }

    /**
     * Children are removed on detach and rebuilt on the next attach. Nulling root makes a second
     * detach a no-op.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (root != null) {
            root.removeAllViews();
            root = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setItemData(Item item) {
        if (item == null)
            return;

        // Stored before the views are filled, so a later reattach can redraw even if this pass
        // throws.
        lastItem = item;
        remainingTime.setItemData(item);

        /* Opening date */
        openingDate.setText(Html.fromHtml(String.format(
                getResources().getString(R.string.date_it_was_announced),
                DateUtils.convertISOtoFull(item.listTime)
        )));

        /* Closing date */
        closingDate.setText(Html.fromHtml(String.format(
                DateUtils.isInPast(item.closingTime) ?
                        getResources().getString(R.string.date_it_closed) :
                        getResources().getString(R.string.date_it_closes),
                DateUtils.convertISOtoFull(item.closingTime))
        ));

        /* Duration */
        setDuration(item);
    }

    private void setDuration(Item item) {
    	 // If either timestamp is missing, the duration view keeps its previous text and
    	 // visibility.
    	 if (Strings.isNullOrEmpty(item.listTime) ||
    			 Strings.isNullOrEmpty(item.closingTime))
    		 return;
        DateUtils.DateDiffResult dateDiff = DateUtils.calculateDateDiff(item.listTime, item.closingTime);
        if (dateDiff.isNegative) {
            /* Not possible */
            duration.setVisibility(View.GONE);
        } else {
            duration.setVisibility(View.VISIBLE);
            // Only the largest non-zero unit is shown. For example, 2 days and 5 hours shows 2
            // with the day abbreviation, and 0 days and 3 hours shows 3 with the hour
            // abbreviation. A span under one minute hides the view.
            if (dateDiff.days > 0) {
                setDurationText(dateDiff.days, R.string.day_abbreviation);
            } else if (dateDiff.hours > 0) {
                setDurationText(dateDiff.hours, R.string.hour_abbreviation);
            } else if (dateDiff.minutes > 0) {
                setDurationText(dateDiff.minutes, R.string.min_abbreviation);
            } else {
                duration.setVisibility(View.GONE);
            }
        }
    }

    private void setDurationText(long duration, int abbrResource) {
        // The duration_prefix format receives the number, a space and the lowercased abbreviation,
        // and the result is parsed as HTML.
        this.duration.setText(Html.fromHtml(String.format(
                getResources().getString(R.string.duration_prefix),
                Long.toString(duration) + " " + (getResources().getString(abbrResource)).toLowerCase()
        )));
    }
}
