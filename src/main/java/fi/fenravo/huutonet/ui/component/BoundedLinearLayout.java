/*
 * LinearLayout whose measured width and height are capped by bounds read from XML, by shrinking
 * the size in the incoming measure specs before normal measuring.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import fi.fenravo.huutonet.R;

/**
 * LinearLayout with bounded width/height.
 */
public class BoundedLinearLayout extends LinearLayout {

    private final int mBoundedWidth;
    private final int mBoundedHeight;

    public BoundedLinearLayout(Context context) {
        super(context);
        // Built in code, the layout has no bounds and measures like a plain LinearLayout.
        mBoundedWidth = 0;
        mBoundedHeight = 0;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedLinearLayout);
        mBoundedWidth = a.getDimensionPixelSize(1, 0);
        mBoundedHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Adjust width as necessary
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // A bound of 0 disables the cap. Example: bound 300 with AT_MOST 500 becomes AT_MOST 300,
        // while an offer of 200 stays as it is; the mode is kept either way.
        if (mBoundedWidth > 0 && mBoundedWidth < measuredWidth) {
            int measureMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedWidth, measureMode);
        }
        // Adjust height as necessary
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Height follows the same rule with its own bound.
        if (mBoundedHeight > 0 && mBoundedHeight < measuredHeight) {
            int measureMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedHeight, measureMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
