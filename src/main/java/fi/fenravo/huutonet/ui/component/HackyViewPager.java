/*
 * ViewPager whose touch interception swallows IllegalArgumentException and
 * ArrayIndexOutOfBoundsException thrown by the base class.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that ignores exceptions thrown while intercepting touch events.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException|ArrayIndexOutOfBoundsException e) {
            // Returning false leaves this event to the children, so the pager does not intercept
            // it.
            return false;
        }
    }

}
