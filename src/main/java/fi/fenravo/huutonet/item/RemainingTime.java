/*
 * Shows how long an item has left, coloured as normal or urgent depending on whether it closes
 * within one day. The constructors inflate the layout and find the label, time and icon views; the
 * ones given an AttributeSet also read colours and backgrounds from XML and paint the text in the
 * normal colour. setItemData, from ItemDataObserver, picks the text by the item's atype, then
 * recolours all three views and swaps the background.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.ui.component.FontIcon;
import fi.fenravo.huutonet.utils.DateUtils;

/**
 * Item remaining time display that indicates urgency with its colors
 */
public class RemainingTime extends LinearLayout implements ItemDataObserver {

    private static final int DEFAULT_NORMAL_COLOR = Color.GRAY;
    private static final int DEFAULT_URGENT_COLOR = Color.RED;
    /**
     * Start at the defaults; readAttributes replaces them only when the attribute is set.
     */
    private int normalColor = DEFAULT_NORMAL_COLOR;
    private int urgentColor = DEFAULT_URGENT_COLOR;
    /**
     * Null unless given in XML; resetColor passes them to setBackground, so a null clears the
     * background.
     */
    private Drawable normalBackground;
    private Drawable urgentBackground;

    TextView labelTextView;

    TextView timeTextView;

    FontIcon iconView;

    /**
     * With no attributes the colours stay at their defaults, and the text keeps the layout's
     * colours until setItemData recolours it.
     */
    public RemainingTime(Context context) {
        super(context);
        inflateLayout(context);
    }

    public RemainingTime(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout(context);
        init(attrs);
    }

    public RemainingTime(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflateLayout(context);
        init(attrs);
    }

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.component_remainingtime, this);
        labelTextView = (TextView) findViewById(R.id.label);
        timeTextView = (TextView) findViewById(R.id.time);
        iconView = (FontIcon) findViewById(R.id.icon);
    }

    private void init(AttributeSet attrs) {
        readAttributes(attrs);
        labelTextView.setTextColor(normalColor);
        iconView.setTextColor(normalColor);
        timeTextView.setTextColor(normalColor);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray arr = null;
        try {
            // Reads two colours and two drawables by index from the RemainingTime styleable; the
            // finally block recycles the TypedArray even if reading throws.
            arr = getContext().obtainStyledAttributes(attrs, R.styleable.RemainingTime);
            normalColor = arr.getColor(1, normalColor);
            urgentColor = arr.getColor(3, urgentColor);
            normalBackground = arr.getDrawable(0);
            urgentBackground = arr.getDrawable(2);
        } finally {
            if (arr != null) {
                arr.recycle();
            }
        }
    }

    @Override
    public void setItemData(Item item) {
        // A null or "2" atype shows the closing time, and "1" shows the open days with the day
        // abbreviation, e.g. openDays 5 gives "5 " followed by the abbreviation; any other value
        // shows "?".
        if (item.atype == null || item.atype.equals("2")) {
            setClosingTime(item);
        } else if (item.atype.equals("1")) {
            String text = item.openDays + " " + getResources().getString(R.string.day_abbreviation);
            timeTextView.setText(text);
        } else {
            timeTextView.setText("?");
        }

        // Urgency is decided for every atype, even when the time text is "?".
        boolean isItemClosingSoon = DateUtils.isItemClosingWithinOneDay(item);
        resetColor(isItemClosingSoon);

    }

    private void setClosingTime(final Item item) {
        String closingTime = item.closingTime;
        // With no closing time, both texts stay as they were.
        if (Strings.isNullOrEmpty(closingTime))
            return;

        boolean isExpiredAlready = DateUtils.calculateDateDiffFromNow(closingTime).isNegative;
        // Only a negative difference from now switches the label to the closed text; otherwise the
        // label keeps its current text.
        if (isExpiredAlready) {
            labelTextView.setText(getResources().getString(R.string.item_closed));
        }

        timeTextView.setText(DateUtils.getRemainingTimeText(item, getResources()));
    }

    private void resetColor(boolean isItemClosingSoon) {
        if (isItemClosingSoon) {
            iconView.setTextColor(urgentColor);
            labelTextView.setTextColor(urgentColor);
            timeTextView.setTextColor(urgentColor);
            setBackground(urgentBackground);
        } else {
            iconView.setTextColor(normalColor);
            labelTextView.setTextColor(normalColor);
            timeTextView.setTextColor(normalColor);
            setBackground(normalBackground);
        }

    }

}
