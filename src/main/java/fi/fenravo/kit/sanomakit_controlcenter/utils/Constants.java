/*
 * Shared constants: two integer request codes that tell the location permission requests apart,
 * and the key strings used to pass privacy option data through a Bundle.
 */
package fi.fenravo.kit.sanomakit_controlcenter.utils;

public class Constants {

    public static final int LOCATION_WHILE_USING_REQUEST_CODE = 1;
    public static final int LOCATION_ALWAYS_REQUEST_CODE = 2;

    public interface Bundle {
        String SELECTED_PRIVACY_OPTION = "selectedPrivacyOption";
        String DESCRIPTION = "description";
        String PRIVACY_OPTION = "privacyOption";
        String PRIVACY_CONTENT = "privacyContent";
        String PRIVACY_URL = "privacyUrl";
    }
}
