package fi.fenravo.kit.sanomakit_fue_v2;

import android.support.annotation.Nullable;

/**
 * Lets the host app attach runtime permission requests to particular screens. A null result means
 * the screen needs no permission request.
 */
public interface FuePermissionProvider {
    /**
     * Provides array of permissions for each type of screen that needs to show a permission request dialog.
     * If the provider provides permission(s) for a screen, the permission(s) must be requested when the
     * screen finished. The request result is wrapped inside a {@link fi.fenravo.kit.sanomakit_fue_v2.model.PermissionResult}
     * and returned to the user through the onActionButtonClicked implementation.
     *
     * @param screenType = a string represents screen to provide permission request for.
     * @return array of permission(s) which one can request or null if no permission available for requesting permission.
     */
    @Nullable String[] getPermissionForScreen(String screenType);
}
