/*
 * Asks a view's parents to scroll the view into sight after a short delay.
 */
package fi.fenravo.huutonet.utils;

import android.graphics.Rect;
import android.view.View;

public class ScrollUtils
{
    private static final int REQUEST_SCROLL_DELAY = 70;

    public static void requestOnScreen(final View view)
    {
        // Measures with UNSPECIFIED specs to get the view's natural size, then requests that
        // rectangle, in the view's own coordinates, once the posted delay has passed.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final Rect rect = new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                view.requestRectangleOnScreen(rect);
            }
        }, REQUEST_SCROLL_DELAY);
    }
}
