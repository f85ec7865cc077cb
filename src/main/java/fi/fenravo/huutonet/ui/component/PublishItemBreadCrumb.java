/*
 * Breadcrumb of three TextViews inflated from a layout, where setActive gives one crumb the active
 * text style and the rest the inactive style. The first crumb is made active right after
 * inflation.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;

import java.util.ArrayList;

/**
 * A breadcrumb view for publishing an item. There are three crumbs,
 * and only one of them can be active at once.
 */
public class PublishItemBreadCrumb extends LinearLayout {

    /**
     * Crumb numbers start at 1 and are the values setActive accepts.
     */
    public static final int BREADCRUMB_1 = 1;
    public static final int BREADCRUMB_2 = 2;
    public static final int BREADCRUMB_3 = 3;
    private TextView breadcrumb1;
    private TextView breadcrumb2;
    private TextView breadcrumb3;

    public PublishItemBreadCrumb(Context context) {
        super(context);
        inflateLayout(context);
    }

    public PublishItemBreadCrumb(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    /**
     * Inflate layout and find the breadcrumb views.
     *
     * @param context Context within which to inflate layout.
     */
    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.component_publish_item_breadcrumb, this);
        breadcrumb1 = (TextView) findViewById(R.id.breadcrumb_1);
        breadcrumb2 = (TextView) findViewById(R.id.breadcrumb_2);
        breadcrumb3 = (TextView) findViewById(R.id.breadcrumb_3);

        // Every new breadcrumb starts with the first crumb active.
        setActive(BREADCRUMB_1);
    }

    public void setActive(int breadCrumb) {
        // The list is rebuilt on each call so that removing the active crumb leaves exactly the
        // crumbs to style as inactive.
        ArrayList<TextView> breadCrumbs = new ArrayList<>();
        breadCrumbs.add(breadcrumb1);
        breadCrumbs.add(breadcrumb2);
        breadCrumbs.add(breadcrumb3);

        TextView active;
        switch (breadCrumb) {
            case BREADCRUMB_1:
                active = breadcrumb1;
                break;
            case BREADCRUMB_2:
                active = breadcrumb2;
                break;
            case BREADCRUMB_3:
                active = breadcrumb3;
                break;
            default:
                // An unknown number leaves no crumb active.
                active = null;
                break;
        }

        // With active null, nothing is removed, so all three crumbs get the inactive style.
        breadCrumbs.remove(active);

        for (TextView inActive : breadCrumbs) {
            inActive.setTextAppearance(getContext(), R.style.PublishItemBreadcrumbInactive);
        }

        if (active != null) {
            active.setTextAppearance(getContext(), R.style.PublishItemBreadcrumbActive);
        }
    }
}
