package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import fi.fenravo.huutonet.R;

/**
 * Front layer of a sliding button, clipped so that only the slid part of its width is drawn
 */
public class SlidingButtonFront extends RelativeLayout {

    private static final String LOG_TAG = "SlidingButtonFront";
    private View progressBar;
    /**
     * Clip region for the children, rebuilt on every percentage change.
     */
    private Path mask;
    private float percentageShown = 0;

    public SlidingButtonFront(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SlidingButtonFront(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SlidingButtonFront(Context context) {
        super(context, null);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.component_slidingbutton_front, this);
        progressBar = findViewById(R.id.progressbar);
        // INVISIBLE keeps its space in the layout while hidden.
        progressBar.setVisibility(INVISIBLE);
        mask = new Path();
        setPercentageShown(0f);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Clips only the children; the background is drawn before dispatchDraw and is not clipped.
        canvas.clipPath(mask);
        super.dispatchDraw(canvas);
    }

    /**
     * Make progress bar visible on the center of the button
     */
    public void showProgressBar() {
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Change the fraction of the button's width which is shown
     *
     * @param percentage a float between 0 - 1.
     */
    public void setPercentageShown(float percentage) {
        percentageShown = percentage;
        mask.rewind();
        // Uses the size at call time. Before layout the width is 0 and the mask is empty, and a
        // resize does not rebuild it. Example: 0.5 of a 300 px width shows 150 px.
        mask.addRect(0, 0, getWidth() * percentageShown, getHeight(), Path.Direction.CW);
        invalidate();
    }

    /**
     * @return float a float between 0 - 1
     */
    public float getPercentageShown() {
        return percentageShown;
    }
}
