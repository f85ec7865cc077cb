/*
 * String constants for a tag-based analytics layer: fixed label values (page types, customer
 * types, event categories and actions, tab and screen names) and the parameter keys they are sent
 * under. The class holds no state or logic and only extends AnalyticsConstants, so the names here
 * add to whatever that parent declares. The value groups pair with the key groups: for example, a
 * VALUE_PAGE_TYPE_* string goes under PARAM_PAGE_TYPE, a VALUE_EVENT_* string under
 * PARAM_EVENT_CATEGORY or PARAM_EVENT_ACTION, and a VALUE_SCREEN_* string under PARAM_SCREEN_NAME.
 */
package fi.fenravo.huutonet.analytics;

public class GoogleTagAnalyticsConstants extends AnalyticsConstants {

    /**
     * Human-readable page type labels. The casing is not uniform (MAIN is "Main Page" with a
     * capital P, the rest use lower-case "page"), so copy a literal exactly rather than retyping
     * it.
     */
    public static final String VALUE_PAGE_TYPE_PRODUCT = "Product page";
    public static final String VALUE_PAGE_TYPE_SEARCH = "Search page";
    public static final String VALUE_PAGE_TYPE_SIGN_IN = "Sign in page";
    public static final String VALUE_PAGE_TYPE_OTHER = "Other page";
    public static final String VALUE_PAGE_TYPE_CATEGORY = "Category page";
    public static final String VALUE_PAGE_TYPE_SEARCH_RESULTS = "Search results page";
    public static final String VALUE_PAGE_TYPE_REGISTRATION = "Registration page";
    public static final String VALUE_PAGE_TYPE_CHECKOUT = "Checkout page";
    public static final String VALUE_PAGE_TYPE_AD = "Ad creation page";
    public static final String VALUE_PAGE_TYPE_OWN_PAGE = "Own page";
    public static final String VALUE_PAGE_TYPE_MAIN = "Main Page";

    /**
     * Customer types are numeric codes held as strings, not ints, so they can be put straight into
     * string-valued parameters.
     */
    public static final String VALUE_CUST_TYPE_PRIVATE = "0";
    public static final String VALUE_CUST_TYPE_COMPANY = "1";
    public static final String VALUE_CUST_TYPE_COMPANY_SHOP = "2";

    /**
     * Event category labels. Each pairs with the VALUE_EVENT_ACTION_* labels below, for example
     * the price offer category with the seller accepted, seller rejected or buyer canceled
     * actions.
     */
    public static final String VALUE_EVENT_CATEGORY_PRICE_OFFER = "price offer";

    public static final String VALUE_EVENT_CATEGORY_ASK_SELLER = "ask the seller";

    public static final String VALUE_EVENT_CATEGORY_PRODUCTS_TAB = "Product page tabs";

    public static final String VALUE_EVENT_ACTION_SELLER_ACCEPTED = "seller accepted";
    public static final String VALUE_EVENT_ACTION_SELLER_REJECTED = "seller rejected";
    /**
     * The value uses the single-l spelling "canceled" while the constant name says CANCELLED, so
     * search by value as well as by name.
     */
    public static final String VALUE_EVENT_ACTION_BUYER_CANCELLED = "buyer canceled";
    public static final String VALUE_EVENT_ACTION_START_QUESTION = "start question";
    public static final String VALUE_EVENT_ACTION_SEND_QUESTION = "send question";
    public static final String VALUE_EVENT_ACTION_START_ANSWER = "start answer";
    public static final String VALUE_EVENT_ACTION_SEND_ANSWER = "send answer";

    /**
     * Lower-case tab identifiers for the product page tabs, meant to go with
     * VALUE_EVENT_CATEGORY_PRODUCTS_TAB.
     */
    public static final String VALUE_ITEM_TAB_SUMMARY = "summary";
    public static final String VALUE_ITEM_TAB_BIDS = "bids";
    public static final String VALUE_ITEM_TAB_QUESTIONS = "questions";

    /**
     * Keys are dotted paths whose first segment (page, user, product, transaction) names the
     * object they belong to. Keep that prefix when adding a key so it lands in the same group.
     */
    public static final String PARAM_PAGE_TITLE = "page.pageInfo.title";
    public static final String PARAM_PAGE_CATEGORY = "page.pageInfo.category";

    public static final String PARAM_PAGE_TYPE = "page.category.pageType";

    public static final String PARAM_PROFILE_ID = "user.profile.profileInfo.profileID";
    public static final String PARAM_CUSTOMER_TYPE = "user.segment.customerType";
    public static final String PARAM_LOGGED_IN = "user.segment.isLoggedIn";
    public static final String PARAM_SUBSCRIPTION_TYPE = "user.segment.subscriptionType";
    /**
     * The constant is named PARAM_ANDROID_ID but the key is user.fenravoMobID, so search for both
     * names.
     */
    public static final String PARAM_ANDROID_ID = "user.fenravoMobID";

    public static final String PARAM_PRODUCT_ID = "product.productInfo.productID";
    public static final String PARAM_PRODUCT_NAME = "product.productInfo.productName";
    public static final String PARAM_PRODUCT_QTY = "product.productInfo.quantity";
    public static final String PARAM_PRODUCT_PRICE = "product.productInfo.price";

    /**
     * The product.custom keys carry values that do not fit the productInfo group, such as the sell
     * style and the separate start, buy-now and current prices.
     */
    public static final String PARAM_CUSTOM_SELLSTYLE = "product.custom.sellstyle";
    public static final String PARAM_CUSTOM_CATEGORY = "product.custom.category";
    public static final String PARAM_CUSTOM_START_PRICE = "product.custom.startprice";
    public static final String PARAM_CUSTOM_BUY_NOW_PRICE = "product.custom.buynowprice";
    public static final String PARAM_CUSTOM_CURR_PRICE = "product.custom.currentprice";

    public static final String PARAM_TRANSACTION_ID = "transaction.transactionInfo.transactionID";
    public static final String PARAM_TRANSACTION_REVENUE = "transaction.transactionInfo.revenue";

    /**
     * These four keys are flat names with no dotted path, unlike every key above.
     */
    public static final String PARAM_SCREEN_NAME = "screenName";
    public static final String PARAM_EVENT_CATEGORY = "eventCategory";
    public static final String PARAM_EVENT_ACTION = "eventAction";
    public static final String PARAM_EVENT_LABEL = "eventLabel";

    /**
     * Screen name values. They are lower-case or camelCase identifiers, not human-readable labels.
     */
    public static final String VALUE_SCREEN_START_OFFER = "startoffer";
    public static final String VALUE_SCREEN_SEND_OFFER = "sendoffer";
    public static final String VALUE_SCREEN_CANCEL_OFFER = "canceloffer";
    public static final String VALUE_SCREEN_OFFER = "offer";
    public static final String VALUE_SCREEN_START_BID = "startbid";
    public static final String VALUE_SCREEN_SEND_BID = "sendbid";
    public static final String VALUE_SCREEN_START_BUYNOW = "startbuynow";
    public static final String VALUE_SCREEN_SEND_BUYNOW = "sendbuynow";
    public static final String VALUE_SCREEN_ASK_SELLER = "askTheSeller";
    public static final String VALUE_SCREEN_OPEN_TAB = "openTab";
    public static final String VALUE_SCREEN_OPEN_SCREEN = "openScreen";

}
