/*
 * Lets a view be given the ScrollView that contains it.
 */
package fi.fenravo.huutonet.item;

import android.widget.ScrollView;

public interface ScrollPermission {
    void setParentScrollView(ScrollView scrollView);
}
