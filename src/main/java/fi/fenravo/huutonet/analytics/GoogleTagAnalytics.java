package fi.fenravo.huutonet.analytics;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.User;

import java.util.Map;

import static fi.fenravo.huutonet.analytics.GoogleTagAnalyticsConstants.*;

/**
 * Sends the app's analytics events to the Tag Manager data layer. Each event is one pushed map
 * keyed as GoogleTagAnalyticsConstants describes: the event name under DataLayer.EVENT_KEY
 * (openScreen for page views, openTab for item tabs, the VALUE_SCREEN_ names for purchase, offer
 * and question steps), the user's login state and type, and the page and product data that the
 * event has. init puts the device id into the data layer once.
 */
public class GoogleTagAnalytics {

    private static final String TITLE_LOGIN = "Kirjautuminen";
    private static final String TITLE_MAIN = "Etusivu";
    private static final String TITLE_SEARCH_FILTERS = "Hakuehdot";
    private static final String TITLE_SEARCH_CATEGORIES = "Osastot";
    private static final String TITLE_SEARCH_RESULTS = "Hakutulokset";
    private static final String TITLE_OWN_PAGE = "Oma sivu";
    private static final String TITLE_NEW_ITEM = "Uusi ilmoitus";

    private static final String SUBSCRIPTION_PLUS = "huutoplus";
    private static final String SUBSCRIPTION_NONE = "none";

    public static void init(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        getDataLayer(context).push(DataLayer.mapOf(PARAM_ANDROID_ID, androidId));
    }

    //region Page views
    public static void sendLoginViewed(Context context) {
        pushScreen(context, VALUE_PAGE_TYPE_SIGN_IN, TITLE_LOGIN, null);
    }

    public static void sendMainPageViewed(Context context) {
        pushScreen(context, VALUE_PAGE_TYPE_MAIN, TITLE_MAIN, null);
    }

    public static void sendSearchFiltersViewedEvent(Context context) {
        pushScreen(context, VALUE_PAGE_TYPE_SEARCH, TITLE_SEARCH_FILTERS, null);
    }

    public static void sendSearchCategoriesViewedEvent(Context context) {
        pushScreen(context, VALUE_PAGE_TYPE_CATEGORY, TITLE_SEARCH_CATEGORIES, null);
    }

    public static void sendItemPublishStartedEvent(Context context) {
        pushScreen(context, VALUE_PAGE_TYPE_AD, TITLE_NEW_ITEM, null);
    }

    /**
     * The search term is the title (a generic one without a term); the category id of the search,
     * if any, is the page category. The pager positions are not sent.
     */
    public static void sendSearchResultsEvent(Context context, Map<String, String> criteria, int position, int previousPosition) {
        String words = criteria != null ? criteria.get("words") : null;
        String category = criteria != null ? criteria.get("category") : null;
        pushScreen(context, VALUE_PAGE_TYPE_SEARCH_RESULTS,
                words != null && words.length() > 0 ? words : TITLE_SEARCH_RESULTS, category);
    }

    /**
     * @param segment the profile tab, e.g. AnalyticsConstants.PROFILE_TAB_FAVORITES; sent as the
     *                page category
     */
    public static void sendProfileViewedEvent(Context context, String segment) {
        pushScreen(context, VALUE_PAGE_TYPE_OWN_PAGE, TITLE_OWN_PAGE, segment);
    }

    /**
     * The pager positions are not sent.
     */
    public static void sendItemViewed(Context context, Item item, int position, int previousPosition) {
        Map<String, Object> data = screen(context, VALUE_PAGE_TYPE_PRODUCT, item.title, getMainCategoryName(item));
        addProduct(data, item, item.currentPrice);
        push(context, data);
    }

    /**
     * @param state AnalyticsConstants.ITEM_PUBLISH_PREVIEW or ITEM_PUBLISH_DONE; sent as the page
     *              category
     */
    public static void sendItemPublishEvent(Context context, Item item, String state) {
        Map<String, Object> data = screen(context, VALUE_PAGE_TYPE_AD, TITLE_NEW_ITEM, state);
        if (item != null) {
            addProduct(data, item, item.currentPrice);
        }
        push(context, data);
    }
    //endregion

    /**
     * @param tab one of the AnalyticsConstants.ITEM_TAB_ values, sent as the matching
     *            VALUE_ITEM_TAB_ action
     */
    public static void sendItemTabSelected(Context context, Item item, String tab) {
        String action;
        if (ITEM_TAB_BIDS.equals(tab)) {
            action = VALUE_ITEM_TAB_BIDS;
        } else if (ITEM_TAB_QUESTIONS.equals(tab)) {
            action = VALUE_ITEM_TAB_QUESTIONS;
        } else {
            action = VALUE_ITEM_TAB_SUMMARY;
        }
        Map<String, Object> data = event(context, VALUE_SCREEN_OPEN_TAB, VALUE_EVENT_CATEGORY_PRODUCTS_TAB, action, item);
        addProduct(data, item, item.currentPrice);
        push(context, data);
    }

    //region Bids and buy now
    public static void sendStartBid(Context context, Item item, double price) {
        pushProductEvent(context, VALUE_SCREEN_START_BID, item, price);
    }

    public static void sendConfirmBid(Context context, Item item, double price) {
        pushProductEvent(context, VALUE_SCREEN_SEND_BID, item, price);
    }

    public static void sendStartBuyNow(Context context, Item item, double price) {
        pushProductEvent(context, VALUE_SCREEN_START_BUYNOW, item, price);
    }

    /**
     * A confirmed buy-now is a transaction: its id is the item id and its revenue the price.
     */
    public static void sendConfirmBuyNow(Context context, Item item, double price) {
        Map<String, Object> data = user(context);
        data.put(DataLayer.EVENT_KEY, VALUE_SCREEN_SEND_BUYNOW);
        addProduct(data, item, price);
        data.put(PARAM_TRANSACTION_ID, String.valueOf(item.id));
        data.put(PARAM_TRANSACTION_REVENUE, price);
        push(context, data);
    }
    //endregion

    //region Questions and answers
    public static void sendStartQuestion(Context context, Item item) {
        pushAskSeller(context, VALUE_EVENT_ACTION_START_QUESTION, item);
    }

    public static void sendPostQuestion(Context context, Item item) {
        pushAskSeller(context, VALUE_EVENT_ACTION_SEND_QUESTION, item);
    }

    public static void sendStartAnswer(Context context, Item item) {
        pushAskSeller(context, VALUE_EVENT_ACTION_START_ANSWER, item);
    }

    public static void sendPostAnswer(Context context, Item item) {
        pushAskSeller(context, VALUE_EVENT_ACTION_SEND_ANSWER, item);
    }
    //endregion

    //region Offers
    public static void sendStartOffer(Context context, Item item) {
        pushProductEvent(context, VALUE_SCREEN_START_OFFER, item, item.currentPrice);
    }

    public static void sendPostOffer(Context context, Item item, double price) {
        pushProductEvent(context, VALUE_SCREEN_SEND_OFFER, item, price);
    }

    public static void sendCancelOffer(Context context, Item item, float price) {
        pushOfferEvent(context, VALUE_SCREEN_CANCEL_OFFER, VALUE_EVENT_ACTION_BUYER_CANCELLED, item, price);
    }

    public static void sendAcceptOffer(Context context, Item item, float price) {
        pushOfferEvent(context, VALUE_SCREEN_OFFER, VALUE_EVENT_ACTION_SELLER_ACCEPTED, item, price);
    }

    public static void sendRejectOffer(Context context, Item item, float price) {
        pushOfferEvent(context, VALUE_SCREEN_OFFER, VALUE_EVENT_ACTION_SELLER_REJECTED, item, price);
    }
    //endregion

    private static void pushScreen(Context context, String pageType, String title, String category) {
        push(context, screen(context, pageType, title, category));
    }

    private static void pushProductEvent(Context context, String eventName, Item item, double price) {
        Map<String, Object> data = user(context);
        data.put(DataLayer.EVENT_KEY, eventName);
        addProduct(data, item, price);
        push(context, data);
    }

    private static void pushAskSeller(Context context, String action, Item item) {
        push(context, event(context, VALUE_SCREEN_ASK_SELLER, VALUE_EVENT_CATEGORY_ASK_SELLER, action, item));
    }

    private static void pushOfferEvent(Context context, String eventName, String action, Item item, double price) {
        Map<String, Object> data = event(context, eventName, VALUE_EVENT_CATEGORY_PRICE_OFFER, action, item);
        addProduct(data, item, price);
        push(context, data);
    }

    /**
     * A page view: openScreen with the title as the screen name, the page data and the user data.
     * A null category is left out.
     */
    private static Map<String, Object> screen(Context context, String pageType, String title, String category) {
        Map<String, Object> data = user(context);
        data.put(DataLayer.EVENT_KEY, VALUE_SCREEN_OPEN_SCREEN);
        data.put(PARAM_SCREEN_NAME, title);
        data.put(PARAM_PAGE_TITLE, title);
        data.put(PARAM_PAGE_TYPE, pageType);
        if (category != null) {
            data.put(PARAM_PAGE_CATEGORY, category);
        }
        return data;
    }

    /**
     * A categorised event labelled with the item id, with the user data.
     */
    private static Map<String, Object> event(Context context, String eventName, String category, String action, Item item) {
        Map<String, Object> data = user(context);
        data.put(DataLayer.EVENT_KEY, eventName);
        data.put(PARAM_EVENT_CATEGORY, category);
        data.put(PARAM_EVENT_ACTION, action);
        data.put(PARAM_EVENT_LABEL, String.valueOf(item.id));
        return data;
    }

    /**
     * The current user's login state, type and subscription; the profile id only when logged in.
     */
    private static Map<String, Object> user(Context context) {
        User user = UserManager.getInstance().getCurrentUser();
        boolean loggedIn = user.isUserLoggedIn();
        Map<String, Object> data = DataLayer.mapOf(
                PARAM_LOGGED_IN, loggedIn ? CUSTOM_PARAM_VALUE_LOGGED_IN : CUSTOM_PARAM_VALUE_LOGGED_OUT,
                PARAM_CUSTOMER_TYPE, getCustomerType(user),
                PARAM_SUBSCRIPTION_TYPE, user.isHuutoPlusUser() ? SUBSCRIPTION_PLUS : SUBSCRIPTION_NONE);
        if (loggedIn) {
            data.put(PARAM_PROFILE_ID, String.valueOf(user.id));
        }
        return data;
    }

    private static String getCustomerType(User user) {
        if (user.isShop()) {
            return VALUE_CUST_TYPE_COMPANY_SHOP;
        } else if (user.isCompany()) {
            return VALUE_CUST_TYPE_COMPANY;
        }
        return VALUE_CUST_TYPE_PRIVATE;
    }

    /**
     * The product data of the item; price is the amount of the event (bid, offer, buy-now price)
     * or the item's current price.
     */
    private static void addProduct(Map<String, Object> data, Item item, double price) {
        data.put(PARAM_PRODUCT_ID, String.valueOf(item.id));
        data.put(PARAM_PRODUCT_NAME, item.title);
        data.put(PARAM_PRODUCT_QTY, item.quantity);
        data.put(PARAM_PRODUCT_PRICE, price);
        data.put(PARAM_CUSTOM_SELLSTYLE, item.saleMethod);
        data.put(PARAM_CUSTOM_CATEGORY, item.subCategory != null ? String.valueOf(item.subCategory.id) : "");
        data.put(PARAM_CUSTOM_START_PRICE, item.startingPrice);
        data.put(PARAM_CUSTOM_BUY_NOW_PRICE, item.buyNowPrice);
        data.put(PARAM_CUSTOM_CURR_PRICE, item.currentPrice);
    }

    private static String getMainCategoryName(Item item) {
        return item.mainCategory != null ? item.mainCategory.getName() : null;
    }

    private static void push(Context context, Map<String, Object> data) {
        getDataLayer(context).push(data);
    }

    private static DataLayer getDataLayer(Context context) {
        return TagManager.getInstance(context).getDataLayer();
    }
}
