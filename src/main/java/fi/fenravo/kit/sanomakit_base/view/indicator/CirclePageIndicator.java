package fi.fenravo.kit.sanomakit_base.view.indicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Page indicator of circles for a ViewPager, as the kit's layouts name it. All drawing and paging
 * comes from ViewPagerIndicator's CirclePageIndicator, which also reads the vpi attributes
 * (fillColor, pageColor, radius, strokeColor, ...).
 */
public class CirclePageIndicator extends com.viewpagerindicator.CirclePageIndicator {

    public CirclePageIndicator(Context context) {
        super(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
