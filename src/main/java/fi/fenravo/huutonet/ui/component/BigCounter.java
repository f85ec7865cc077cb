/*
 * Compound view showing a counter button with a caption above or below it. Constructors read XML
 * attributes, then inflate the layout, choose the counter background and caption position from
 * them, and fill in the initial caption and counter. Taps on any of the three children go to the
 * one listener stored by the overridden setOnClickListener.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.annotations.UsedByLayouts;

public class BigCounter extends RelativeLayout {

    private Button counter;
    private TextView textTop;
    private TextView textBottom;

    private int textPositionAttr;
    private int backgroundAttr;
    private String textAttr;
    private String counterAttr;

    private OnClickListener onClickListener;

    @UsedByLayouts
    public BigCounter(Context context) {
        super(context);
        init(context, null);
    }

    @UsedByLayouts
    public BigCounter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @UsedByLayouts
    public BigCounter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setCounter(String newValue) {
        // A null value leaves the counter unchanged.
        if(newValue != null) {
            counter.setText(newValue);
            // Only with the default background does the value drive the activated state: "3"
            // activates the counter and "0" deactivates it.
            if(backgroundAttr == 0)
            counter.setActivated(!"0".equals(newValue));
        }
    }

    public void setCounter(int newValue) {
        setCounter(String.valueOf((newValue)));
    }

    public String getCounter() {
        return (counter.getText() != null)?counter.getText().toString():null;
    }

    public void setText(String text) {
        // Position 0 writes to the top caption and any other value to the bottom one, matching the
        // child left visible by inflation.
        if(textPositionAttr == 0) {
            textTop.setText(text);
        } else {
            textBottom.setText(text);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        readAttributes(attrs);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.component_bigcounter, this);

        textTop = (TextView)findViewById(R.id.counter_text_top);
        textBottom = (TextView)findViewById(R.id.counter_text_bottom);
        counter = (Button)findViewById(R.id.counter_button);

        // Background 1 also switches to the alternate text color; any other value keeps the
        // layout's own background.
        if(backgroundAttr == 0) {
            counter.setBackground(context.getResources().getDrawable(R.drawable.big_counter));
        } else if (backgroundAttr == 1) {
            counter.setBackground(context.getResources().getDrawable(R.drawable.big_counter_alt));
            counter.setTextColor(context.getResources().getColor(R.color.huutonet_brown));
        }

        if(textPositionAttr == 0) {
            textTop.setVisibility(View.VISIBLE);
            textBottom.setVisibility(View.GONE);
        } else {
            textTop.setVisibility(View.GONE);
            textBottom.setVisibility(View.VISIBLE);
        }

        // Runs after the position is chosen, so the caption lands in the visible view.
        setText(textAttr);
        setCounter(counterAttr);
        counter.setOnClickListener(new ClickListener());
        // Each child gets its own forwarding listener, so the view handed on is the child tapped,
        // not this layout.
        textTop.setOnClickListener(new ClickListener());
        textBottom.setOnClickListener(new ClickListener());
    }

    private void readAttributes(AttributeSet attrs) {
        if(attrs == null) {
            return;
        }
        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.BigCounter);
            // The caption defaults to the bottom when attributes exist, while a counter built
            // without attributes keeps 0 and shows it on top.
            textPositionAttr = a.getInt(3, 1);
            backgroundAttr = a.getInt(2, 0);
            textAttr = a.getString(0);
            counterAttr = a.getString(1);
        } finally {
            if(a != null) {
                a.recycle();
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener is only stored; none is attached to this layout itself, so taps outside the
        // three children are not reported.
        onClickListener = listener;
    }

    class ClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            // Before a listener is set, taps do nothing.
            if(onClickListener != null) {
                onClickListener.onClick(view);
            }
        }
    }
}
