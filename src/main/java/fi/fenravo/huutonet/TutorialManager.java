package fi.fenravo.huutonet;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

/**
 * One-time tutorial hints: the swipe hints of the search results and the item pages, the filter
 * options hint of the search screen and the rotate hint of the publish form. Each hint is shown
 * at most MAX_VIEWS_OF_HINT times; the times are counted in SharedPreferences, so the limit holds
 * across restarts. Cancelling a hint (the user did what it tells) stops it for good.
 */
public class TutorialManager {

    private static final String PREFERENCES_NAME = "tutorial";
    private static final int MAX_VIEWS_OF_HINT = 3;

    private static final String KEY_SWIPE_SEARCH = "search_view_counts";
    private static final String KEY_SEARCH_FILTER_OPTIONS = "search_filter_options_view_counts";
    private static final String KEY_SWIPE_ITEM = "item_view_counts";
    private static final String KEY_ROTATE = "rotate_view_counts";

    public static boolean showHintSwipeSearch(Context context, TextView hint) {
        return showHint(context, hint, KEY_SWIPE_SEARCH);
    }

    public static void cancelHintSwipeSearch(Context context, TextView hint) {
        cancelHint(context, hint, KEY_SWIPE_SEARCH);
    }

    public static boolean showHintSearchFilterOptions(Context context, TextView hint) {
        return showHint(context, hint, KEY_SEARCH_FILTER_OPTIONS);
    }

    public static void cancelHintSearchFilterOptions(Context context, TextView hint) {
        cancelHint(context, hint, KEY_SEARCH_FILTER_OPTIONS);
    }

    /**
     * The hint view may be null: the caller then shows the hint itself when this returns true.
     */
    public static boolean showHintSwipeItem(Context context, TextView hint) {
        return showHint(context, hint, KEY_SWIPE_ITEM);
    }

    public static void cancelHintSwipeItem(Context context, TextView hint) {
        cancelHint(context, hint, KEY_SWIPE_ITEM);
    }

    public static boolean showHintRotate(Context context, TextView hint) {
        return showHint(context, hint, KEY_ROTATE);
    }

    /**
     * Shows the hint while the count is under the limit, otherwise hides it. A view is counted when
     * the hint appears; a hint already shown stays, uncounted (the search screen calls again when
     * its results arrive).
     *
     * @return whether the hint is to be shown
     */
    private static boolean showHint(Context context, TextView hint, String key) {
        SharedPreferences preferences = getPreferences(context);
        int views = preferences.getInt(key, 0);
        boolean shown = hint != null && hint.getVisibility() == View.VISIBLE;
        boolean show = shown || views < MAX_VIEWS_OF_HINT;
        if (show && !shown) {
            preferences.edit().putInt(key, views + 1).apply();
        }
        if (hint != null) {
            hint.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        return show;
    }

    private static void cancelHint(Context context, TextView hint, String key) {
        getPreferences(context).edit().putInt(key, MAX_VIEWS_OF_HINT).apply();
        if (hint != null) {
            hint.setVisibility(View.GONE);
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
