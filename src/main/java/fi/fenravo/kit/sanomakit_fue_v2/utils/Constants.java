/*
 * Groups request codes and string keys as nested interface constants, which are implicitly public
 * static final, so callers refer to them as Constants.RequestCode.NAME or Constants.Bundle.NAME.
 */
package fi.fenravo.kit.sanomakit_fue_v2.utils;

public interface Constants {

    /**
     * Values must stay distinct so that a result can be matched to the request that started it.
     */
    interface RequestCode {

        /**
         * Request used for FUE screens.
         */
        int FUE_SCREEN_REQUEST_CODE = 1;

        /**
         * Request used for service access.
         */
        int FUE_SERVICE_ACCESS_REQUEST = 2;
    }

    /**
     * Each key must stay unique, since a value stored under one key is read back only by the same
     * string.
     */
    interface Bundle {
        String FUE_CONFIG_FILE_NAME = "fueConfigFileName";
        String FUE_CAROUSEL_DATA = "fueCarouselData";
        String FUE_CAROUSEL_DIVIDER = "fueCarouselDivider";
        String FUE_BUTTON_DATA = "fueButtonData";
        String FUE_ACTUAL_SCREEN_TYPE = "fueActualScreenType";
        String FUE_IS_SKIP_PAGE = "fueIsSkipPage";
        String FUE_CONFIG = "fueConfig";
        String FUE_SCREEN_TYPE = "fueScreenType";
        String FUE_SCREEN_ORIENTATION = "fueScreenOrientation";
        String FUE_SKIP_PAGE = "fueSkipPage";
        String FUE_INCLUDED_SCREENS = "fueIncludedScreens";
    }
}
