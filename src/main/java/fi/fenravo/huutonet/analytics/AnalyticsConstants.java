/*
 * Holds the fixed keys and values that Analytics attaches to its tracking events, plus the debug
 * flag it passes on to Engine.
 */
package fi.fenravo.huutonet.analytics;

import fi.fenravo.huutonet.HuutoNetProperties;

public class AnalyticsConstants {

    /**
     * Read from HuutoNetProperties.DEBUG when this class initialises; Analytics.init copies it
     * into Engine.DEBUG.
     */
    public static final boolean LOG_DEBUG = HuutoNetProperties.DEBUG;

    /**
     * Sent as lgged, with "1" when UserManager reports a logged-in user and "0" otherwise.
     */
    public static final String CUSTOM_PARAM_LGGED = "lgged";
    public static final String CUSTOM_PARAM_VALUE_LOGGED_IN = "1";
    public static final String CUSTOM_PARAM_VALUE_LOGGED_OUT = "0";

    /**
     * Analytics.getLoginSource returns only the NORMAL value.
     */
    public static final String CUSTOM_PARAM_LOGIN_SOURCE = "loginSource";
    public static final String CUSTOM_PARAM_VALUE_LOGIN_SOURCE_FACEBOOK = "6";
    public static final String CUSTOM_PARAM_VALUE_LOGIN_SOURCE_NORMAL = "5";

    public static final String CUSTOM_PARAM_CATEGORY = "huuto_cat";

    /**
     * Analytics.createUserEvent adds these ajax keys, each only when its value is non-null.
     * ajaxcat holds the item's subcategory id and ajaxval the formatted price.
     */
    public static final String PARAM_AJAX_FUNC = "ajaxfunc";
    public static final String FUNC_HUUTO_KOHDESIVUTABIT = "Huuto_kohdesivutabit";
    public static final String FUNC_ASK_SELLER = "Huuto_kysymyyjalta";
    public static final String FUNC_BIDDED_AUCTION = "Huuto_bidded_auction";
    public static final String FUNC_BIDDED_BUYNOW = "Huuto_bidded_buynow";
    public static final String FUNC_BIDDED_QUESTION = "Huuto_bidded_question";

    public static final String PARAM_AJAX_PHASE = "ajaxphase";
    public static final String PHASE_OPENBOX = "openbox";
    public static final String PHASE_BIDDING = "bidding";
    public static final String PHASE_ACCEPTING = "accepting";

    public static final String PARAM_AJAX_CAT = "ajaxcat";
    public static final String PARAM_AJAX_VAL = "ajaxval";

    public static final String PARAM_AJAX_STATUS = "ajaxstatus";
    public static final String STATUS_ASK = "kysy";
    public static final String STATUS_BIDDED = "bidded";
    public static final String STATUS_CANCELLED = "cancelled";
    public static final String STATUS_ACCEPTED = "accepted";
    public static final String STATUS_REJECTED = "rejected";
    public static final String STATUS_ANSWER = "vastaa";
    public static final String STATUS_SEND_ANSWER = "laheta_vastaus";
    public static final String STATUS_SEND_QUESTION = "laheta_kysymys";


    /**
     * These are the only tab values Analytics.sendItemTabSelected accepts; any other string makes
     * it throw IllegalArgumentException.
     */
    public static final String ITEM_TAB_SUMMARY = "yhteenveto";
    public static final String ITEM_TAB_QUESTIONS = "kysymykset";
    public static final String ITEM_TAB_BIDS = "huudot";


    /**
     * These are the only states Analytics.sendItemPublishEvent accepts, and the check runs before
     * anything is sent.
     */
    public static final String ITEM_PUBLISH_PREVIEW = "esikatselu";
    public static final String ITEM_PUBLISH_DONE = "julkaistu";

    public static final String PROFILE_TAB_FAVORITES = "muistilista";
    public static final String PROFILE_TAB_PURCHASES = "ostot";
    public static final String PROFILE_TAB_SALES = "myynit";
}
