/*
 * ScrollView that reports its vertical scroll offset and its touch down and up events to one
 * listener. It can also block the scroll that the base class makes to bring a focused child's rect
 * into view, when it is marked as holding a tab group. requestChildRectangleOnScreen sets a
 * one-shot flag, and the next computeScrollDeltaToGetChildRectOnScreen clears it, so a scroll a
 * child asks for explicitly still goes through.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ObservedScrollView, with setScrollListener() method to get callbacks
 * when this view scrolls.
 */
public class ObservedScrollView extends ScrollView {

    private ScrollViewListener mScrollViewListener = null;
    private boolean childJustRequestedScroll;
    private boolean containsTabGroup = false;

    public ObservedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContainsTabGroup(boolean containsTabGroup) {
        this.containsTabGroup = containsTabGroup;
    }

    public boolean getContainsTabGroup() {
        return containsTabGroup;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollViewListener != null) {
            // Only the new vertical offset is passed on; horizontal values and the old offset are
            // dropped.
            mScrollViewListener.onScrollChanged(t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mScrollViewListener != null) {
            // Only down, up and cancel are reported; moves and extra pointer events are not.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mScrollViewListener.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mScrollViewListener.onUpOrCancelMotionEvent();
                    break;
            }
        }
        // The listener does not consume events; the base ScrollView always handles them too.
        return super.onTouchEvent(ev);
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public void setScrollListener(ScrollViewListener scrollViewListener) {
        this.mScrollViewListener = scrollViewListener;
    }

    public void removeCallbacks() {
        // Only the scroll listener is cleared.
        mScrollViewListener = null;
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // With a tab group and no explicit child request, 0 means no automatic scroll; otherwise
        // the flag is used once and cleared.
        if (containsTabGroup && !childJustRequestedScroll) {
            return 0;
        } else {
            if (childJustRequestedScroll) {
                childJustRequestedScroll = false;
            }
            return super.computeScrollDeltaToGetChildRectOnScreen(rect);
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // The flag is set before super because the base ScrollView computes its scroll delta
        // during this call.
        childJustRequestedScroll = true;
        return super.requestChildRectangleOnScreen(child, rectangle, immediate);
    }

    public interface ScrollViewListener {
        void onScrollChanged(int scrollY);
        void onDownMotionEvent();
        void onUpOrCancelMotionEvent();
    }

}
