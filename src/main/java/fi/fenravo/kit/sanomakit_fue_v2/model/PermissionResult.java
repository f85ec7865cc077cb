/*
 * Immutable result for one screen type: a granted flag plus optional permission names and grant
 * results.
 */
package fi.fenravo.kit.sanomakit_fue_v2.model;

import android.support.annotation.Nullable;

public class PermissionResult {
    private String screenType;
    private boolean granted;
    private String[] permissions;
    private int[] grantResults;

    /**
     * Leaves permissions and grantResults null, which is why both getters are marked Nullable.
     */
    public PermissionResult(String screenType, boolean granted) {
        this.screenType = screenType;
        this.granted = granted;
    }

    /**
     * Arrays are kept as passed, not copied, and granted is stored separately rather than worked
     * out from grantResults.
     */
    public PermissionResult(String screenType, boolean granted, String[] permissions,
                            int[] grantResults) {
        this.screenType = screenType;
        this.granted = granted;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public String getScreenType() {
        return this.screenType;
    }

    public boolean isGranted() {
        return this.granted;
    }

    @Nullable
    public String[] getPermissions() {
        return permissions;
    }

    @Nullable
    public int[] getGrantResults() {
        return grantResults;
    }

}
