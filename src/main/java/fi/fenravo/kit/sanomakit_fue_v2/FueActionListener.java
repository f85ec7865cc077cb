package fi.fenravo.kit.sanomakit_fue_v2;

import android.app.Activity;
import android.view.View;

import fi.fenravo.kit.sanomakit_fue_v2.model.OptionItem;
import fi.fenravo.kit.sanomakit_fue_v2.model.PermissionResult;

import java.util.List;

/**
 * Callbacks from FUE screens to the host app. The boolean ones report whether the host took over
 * the click; the void ones are notifications only and cannot stop the default handling.
 */
public interface FueActionListener {
    /**
     * When action button clicked after action completed.
     *
     * @param activity     The current fue activity.
     * @param permResult   The result of permission(s) request (if requested).
     * @return true if the button action was handled here, false otherwise.
     */
    boolean onActionButtonClicked(Activity activity, PermissionResult permResult);

    /**
     * When left arrow button clicked.
     *
     * @param activity       The current fue activity.
     * @param prevScreenType The type of previous screen.
     * @return true if the button action was handled here, false otherwise.
     */
    boolean onLeftButtonClicked(Activity activity, String prevScreenType);

    /**
     * When right arrow button clicked.
     *
     * @param activity       The current fue activity.
     * @param nextScreenType The type of next screen.
     * @return true if the button action was handled here, false otherwise.
     */
    boolean onRightButtonClicked(Activity activity, String nextScreenType);

    /**
     * When extra button (skip button) clicked.
     *
     * @param activity The current fue activity.
     * @param nextScreenType The type of next screen.
     */
    void onExtraButtonClicked(Activity activity, String nextScreenType);

    /**
     * When item's state inside a multi select option item changed.
     *
     * @param view The view which checked status changed.
     * @param checkedOptionItem The option item which has its check status changed.
     * @param allOptionItems The list of all option items of the parent option view.
     */
    void onOptionItemCheckedChanged(View view, OptionItem checkedOptionItem, List<OptionItem> allOptionItems);

    /**
     * Called when FUE operation finished.
     *
     * @param activity The current fue activity
     * @param isCompleted True if FUE finished completely, false if the user exits early
     */
    void onFueFinished(Activity activity, boolean isCompleted);
}
