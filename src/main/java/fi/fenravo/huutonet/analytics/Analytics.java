/*
 * Forwards app analytics to two sinks: most public send methods first call the matching
 * GoogleTagAnalytics method, then build a FenravoKit event and pass it to Engine.send.
 * Engine-bound events take one of three shapes: a SectionView for page views, a SearchView for
 * searches, or a UserInteractionEvent from createUserEvent for item actions. Most of them carry
 * the lgged and loginSource custom parameters. init calls Engine.init, registers the Krux and SAC
 * backends and then schedules the Krux consent calls through updateConsent. Login state comes from
 * the UserManager and SessionManager singletons, and convertTitle is a standalone text helper.
 */
package fi.fenravo.huutonet.analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.network.SessionManager;
import fi.fenravo.huutonet.utils.CurrencyUtils;
import fi.fenravo.kit.sanomakit_analytics_base.Engine;
import fi.fenravo.kit.sanomakit_analytics_base.backend.BackendBase;
import fi.fenravo.kit.sanomakit_analytics_base.backend.BackendType;
import fi.fenravo.kit.sanomakit_analytics_base.events.AppEvent;
import fi.fenravo.kit.sanomakit_analytics_base.events.SearchView;
import fi.fenravo.kit.sanomakit_analytics_base.events.SectionView;
import fi.fenravo.kit.sanomakit_analytics_krux.Krux;
import fi.fenravo.kit.sanomakit_analytics_sac.SAC;
import fi.fenravo.kit.sanomakit_base.InitializationException;
import fi.fenravo.kit.sanomakit_base.FenravoKit;

import java.util.Map;

import static fi.fenravo.huutonet.analytics.AnalyticsConstants.*;

/**
 * Static facade that sends each app event both to GoogleTagAnalytics and to the FenravoKit Engine,
 * adding the login flag and login source to every Engine event.
 */
public class Analytics {

    private static final String LOG_TAG = "Analytics";

    /**
     * Each step depends on the one before it: backends are registered only after Engine.init, and
     * the Launch event is sent only after both are registered. An exception at any step is logged
     * and skips the remaining steps, including GoogleTagAnalytics.init. updateConsent sits outside
     * the try, so the consent calls are still scheduled.
     */
    public static void init(Context context){
        try {
            // Engine debug output follows the app's debug flag through
            // AnalyticsConstants.LOG_DEBUG.
            Engine.DEBUG = LOG_DEBUG;
            Engine.init(context);

            Engine.getInstance().registerBackendInEngine(getKrux(context));

            Engine.getInstance().registerBackendInEngine(getSAC(context));

            Engine.send(new AppEvent(AppEvent.AppEventType.Launch));

            GoogleTagAnalytics.init(context);
        } catch (Exception e) {
            Log.e(LOG_TAG,  "failed to init analytics engine", e);
        }

        updateConsent();
    }

    /**
     * SAC backend, built with fixed site values and set to handle both view-event types through
     * SAC.ViewEventType.BOTH.
     */
    private static BackendBase getSAC(Context context) {
        return new SAC.Builder(context)
            .setSite("huuto")
            .setSiteId("huuto android")
            .setSupportedViewEventType(SAC.ViewEventType.BOTH)
            .build();
    }

    /**
     * new Handler() binds to the Looper of the calling thread, so the caller must be on a thread
     * that has one, such as the main thread. handleKruxConsent later runs on that same thread.
     * Each call schedules its own separate round of three Krux requests.
     */
    public static void updateConsent() {
        // Krux consent requests are sent with a 2 second delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handleKruxConsent();
            }
        }, 2000);
    }

    /**
     * Krux backend, built with a fixed config id.
     */
    private static BackendBase getKrux(@NonNull Context context) {
        return new Krux.Builder(context)
                .setConfigId("slnedax33")
                .build();
    }

    /**
     * Builds three bundles and sends them to the registered Krux backend as a get-consent request,
     * a set-consent request and a portability request. Any exception is caught and logged,
     * including a ClassCastException or NullPointerException when getBackend returns something
     * other than a Krux instance. The delayed Runnable therefore never throws.
     */
    private static void handleKruxConsent() {
        try {
            // consent requests per event
            Bundle idParametersEvent = getIdParameters();
            // addPolicyRegimeParameter mutates the bundle in place, so only the two consent
            // bundles receive the "pr" key.
            addPolicyRegimeParameter(idParametersEvent);
            Bundle consentAttributesEvent = getConsentAttributes();
            addPolicyRegimeParameter(consentAttributesEvent);
            // consent request per portability
            Bundle portabilityConsumerParameters = getIdParameters();
            Krux backend = (Krux) Engine.getInstance().getBackend(BackendType.KRUX);
            backend.getConsentRequest(idParametersEvent);
            backend.setConsentRequest(consentAttributesEvent);
            backend.portabilityConsumerRequest(portabilityConsumerParameters);
        } catch (Exception e) {
            Log.e("Huuto", "Failed to get Krux backend", e);
        }
    }
    /**
     * The consent flag comes from FenravoKit. If FenravoKit is not initialised, it defaults to true,
     * so every flag is sent as 1.
     */
    private static Bundle getConsentAttributes() {
        boolean consentValue;
        try {
            consentValue = FenravoKit.getInstance().isUserUnderConsent();
        } catch (InitializationException e) {
            e.printStackTrace();
            consentValue = true;
        }
        // Example: a consent value of true gives 1 under all six keys, and false gives 0 under all
        // six.
        int consentStatus = consentValue ? 1 : 0;
        Bundle cons = new Bundle();
        // every Krux consent flag gets the same status
        cons.putInt("dc", consentStatus);
        cons.putInt("cd", consentStatus);
        cons.putInt("tg", consentStatus);
        cons.putInt("al", consentStatus);
        cons.putInt("sh", consentStatus);
        cons.putInt("re", consentStatus);
        return cons;
    }
    /**
     * If FenravoKit is not initialised, the exception fires before any put, so an empty bundle is
     * returned and the requests still go out without ids.
     */
    private static Bundle getIdParameters() {
        Bundle idParameters = new Bundle();
        try {
            idParameters.putString("idv", FenravoKit.getInstance().getAdvertisingId());
            idParameters.putString("dt", "aaid");
            idParameters.putString("idt", "device");
        } catch (InitializationException e) {
            Log.e("Huuto", "Failed to set AAID to Krux");
        }
        return idParameters;
    }
    /**
     * Returns nothing and changes the bundle passed in, so callers must pass the same bundle they
     * later send.
     */
    private static void addPolicyRegimeParameter(Bundle bundle) {
        bundle.putString("pr", "gdpr");
    }

    /**
     * Unlike the other send methods, the Engine event here is sent as built, without the lgged or
     * loginSource parameters.
     */
    public static void sendLoginViewed(Context context) {
        GoogleTagAnalytics.sendLoginViewed(context);
        Engine.send(new LoginPageViewedEvent());
    }

    public static void sendMainPageViewed(Context context){
        GoogleTagAnalytics.sendMainPageViewed(context);

        // getUser supplies the current user, or a User holding only the session username when
        // UserManager has none.
        MainPageViewedEvent event = new MainPageViewedEvent(getUser(context));

        // The SectionView takes its refs, visibility time, event type and title from the app's own
        // event object. This is the only page view in this file that passes true as the fourth
        // argument; the others pass false.
        SectionView sectionViewEvent = new SectionView(
            event.getContentRef(), event.getActionRef(), null, true,
            event.getVisibilityTime(), event.getEventType(), event.constructTitle("android.huuto.net"));
        sectionViewEvent.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        sectionViewEvent.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(sectionViewEvent);
    }

    /**
     * A null item is logged at debug level and dropped before either tracker is called. position
     * and previousSize are passed on to both GoogleTagAnalytics and ItemViewedEvent.
     */
    public static void sendItemViewed(Context context, Item item, int position, int previousSize){
        if (item == null) {
            Log.d(LOG_TAG, "null item in analytics, position: " + position);
            return;
        }

        GoogleTagAnalytics.sendItemViewed(context, item, position, previousSize);
        ItemViewedEvent event = new ItemViewedEvent(item, getUser(context), previousSize, position);

        SectionView sectionViewEvent = new SectionView(
            event.getContentRef(), event.getActionRef(), null, false,
            event.getVisibilityTime(), event.getEventType(), event.constructTitle("android.huuto.net"));
        sectionViewEvent.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        sectionViewEvent.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        // getCategory yields the subcategory id as text, or an empty string when the item has
        // none, so huuto_cat is present on every item view that is sent.
        sectionViewEvent.addCustomParameter(CUSTOM_PARAM_CATEGORY, getCategory(item));
        Engine.send(sectionViewEvent);
    }

    /**
     * A null item returns silently. tab must be non-null and one of the three ITEM_TAB constants;
     * otherwise the method throws before anything is sent, from equals on null or with
     * IllegalArgumentException.
     */
    public static void sendItemTabSelected(Context context, Item item, String tab){
        if (item == null) {
            return;
        }
        if (!tab.equals(ITEM_TAB_SUMMARY) && !tab.equals(ITEM_TAB_QUESTIONS) && !tab.equals(ITEM_TAB_BIDS)) {
            throw new IllegalArgumentException();
        }
        GoogleTagAnalytics.sendItemTabSelected(context, item, tab);

        // The tab name travels as ajaxphase, and no ajaxval or ajaxstatus key is added because
        // both arguments are null.
        UserInteractionEvent event = createUserEvent(item, FUNC_HUUTO_KOHDESIVUTABIT, tab, null, null);
        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    public static void sendSearchFiltersViewedEvent(Context context) {
        GoogleTagAnalytics.sendSearchFiltersViewedEvent(context);

        SearchFiltersPageViewedEvent event = new SearchFiltersPageViewedEvent(getUser(context));
        SectionView sectionViewEvent = new SectionView(
            event.getContentRef(), event.getActionRef(), null, false,
            event.getVisibilityTime(), event.getEventType(), event.constructTitle("android.huuto.net"));
        sectionViewEvent.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        sectionViewEvent.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(sectionViewEvent);
    }

    public static void sendSearchCategoriesViewedEvent(Context context) {
        GoogleTagAnalytics.sendSearchCategoriesViewedEvent(context);
        // Missing Sanomakit event, do nothing.
    }

    /**
     * resultCount and previousSize reach GoogleTagAnalytics and SearchResultsEvent. The SearchView
     * sent to Engine holds only the search term and category id, which the SearchResultsEvent
     * helpers read from criteria.
     */
    public static void sendSearchEvent(Context context, Map<String,String> criteria, int resultCount, int previousSize) {
        GoogleTagAnalytics.sendSearchResultsEvent(context, criteria, resultCount, previousSize);
        SearchResultsEvent event = new SearchResultsEvent(criteria, previousSize, resultCount);
        SearchView fenravoKitEvent = new SearchView(event.getSearchTerm(criteria), event.getCategoryId(criteria));

        fenravoKitEvent.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        fenravoKitEvent.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(fenravoKitEvent);
    }

    /**
     * segment goes unchanged to GoogleTagAnalytics and to UserProfileViewedEvent, which builds the
     * refs and title of the view.
     */
    public static void sendProfileViewedEvent(Context context, String segment) {
        GoogleTagAnalytics.sendProfileViewedEvent(context, segment);

        UserProfileViewedEvent event = new UserProfileViewedEvent(getUser(context), segment);

        SectionView sectionViewEvent = new SectionView(
            event.getContentRef(), event.getActionRef(), null, false,
            event.getVisibilityTime(), event.getEventType(), event.constructTitle("android.huuto.net"));
        sectionViewEvent.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        sectionViewEvent.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(sectionViewEvent);
    }

    /**
     * Uses the no-argument ItemPublishedEvent, whereas sendItemPublishEvent uses the
     * item-and-state form.
     */
    public static void sendItemPublishStartedEvent(Context context) {
        GoogleTagAnalytics.sendItemPublishStartedEvent(context);

        ItemPublishedEvent event = new ItemPublishedEvent();

        SectionView sectionViewEvent = new SectionView(
            event.getContentRef(), event.getActionRef(), null, false,
            event.getVisibilityTime(), event.getEventType(), event.constructTitle("android.huuto.net"));
        sectionViewEvent.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        sectionViewEvent.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(sectionViewEvent);
    }

    /**
     * state must be ITEM_PUBLISH_PREVIEW or ITEM_PUBLISH_DONE. Any other non-null value throws
     * IllegalArgumentException before either tracker is called, and a null state throws from
     * equals.
     */
    public static void sendItemPublishEvent(Context context, Item item, String state) {
        if (!state.equals(ITEM_PUBLISH_PREVIEW) && !state.equals(ITEM_PUBLISH_DONE)) {
            throw new IllegalArgumentException();
        }
        GoogleTagAnalytics.sendItemPublishEvent(context, item, state);

        ItemPublishedEvent event = new ItemPublishedEvent(item, state);
        SectionView sectionViewEvent = new SectionView(
            event.getContentRef(), event.getActionRef(), null, false,
            event.getVisibilityTime(), event.getEventType(), event.constructTitle("android.huuto.net"));
            sectionViewEvent.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
            sectionViewEvent.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(sectionViewEvent);
    }

    /**
     * The bid and buy-now methods share one pattern. Opening uses PHASE_OPENBOX with the price and
     * no status; confirming uses PHASE_BIDDING with the price and STATUS_BIDDED.
     * FUNC_BIDDED_AUCTION and FUNC_BIDDED_BUYNOW tell the two flows apart.
     */
    public static void sendStartBid(Context context, Item item, double price) {
        if (item == null) return;
        GoogleTagAnalytics.sendStartBid(context, item, price);

        // The price is formatted by getURLSafeEuro before it becomes ajaxval.
        UserInteractionEvent event = createUserEvent(item, FUNC_BIDDED_AUCTION, PHASE_OPENBOX,
            CurrencyUtils.DecimalFormat.getURLSafeEuro(price), null);

        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    public static void sendConfirmBid(Context context, Item item, double price) {
        if (item == null) return;
        GoogleTagAnalytics.sendConfirmBid(context, item, price);

        UserInteractionEvent event = createUserEvent(item, FUNC_BIDDED_AUCTION, PHASE_BIDDING,
            CurrencyUtils.DecimalFormat.getURLSafeEuro(price), STATUS_BIDDED);

        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    public static void sendStartBuyNow(Context context, Item item, double price) {
        if (item == null) return;
        GoogleTagAnalytics.sendStartBuyNow(context, item, price);

        UserInteractionEvent event = createUserEvent(item, FUNC_BIDDED_BUYNOW, PHASE_OPENBOX,
            CurrencyUtils.DecimalFormat.getURLSafeEuro(price), null);

        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    public static void sendConfirmBuyNow(Context context, Item item, double price) {
        if (item == null) return;
        GoogleTagAnalytics.sendConfirmBuyNow(context, item, price);

        UserInteractionEvent event = createUserEvent(item, FUNC_BIDDED_BUYNOW, PHASE_BIDDING,
            CurrencyUtils.DecimalFormat.getURLSafeEuro(price), STATUS_BIDDED);
        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    /**
     * The question and answer events use FUNC_ASK_SELLER with no phase or value, and differ only
     * in ajaxstatus. A null item returns before either tracker is called.
     */
    public static void sendStartQuestion(Context context, Item item) {
        if (item == null) return;
        GoogleTagAnalytics.sendStartQuestion(context, item);

        UserInteractionEvent event = createUserEvent(item, FUNC_ASK_SELLER, null, null, STATUS_ASK);
        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    public static void sendPostQuestion(Context context, Item item) {
        if (item == null) return;
        GoogleTagAnalytics.sendPostQuestion(context, item);

        UserInteractionEvent event = createUserEvent(item, FUNC_ASK_SELLER, null, null, STATUS_SEND_QUESTION);
        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    public static void sendStartAnswer(Context context, Item item) {
        if (item == null) return;
        GoogleTagAnalytics.sendStartAnswer(context, item);

        UserInteractionEvent event = createUserEvent(item, FUNC_ASK_SELLER, null, null, STATUS_ASK);
        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    public static void sendPostAnswer(Context context, Item item) {
        if (item == null) return;
        GoogleTagAnalytics.sendPostAnswer(context, item);

        UserInteractionEvent event = createUserEvent(item, FUNC_ASK_SELLER, null, null, STATUS_SEND_ANSWER);
        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    /**
     * All offer events use FUNC_BIDDED_QUESTION. Start sets only PHASE_OPENBOX. Post and cancel
     * use PHASE_BIDDING with STATUS_BIDDED or STATUS_CANCELLED. Accept and reject use
     * PHASE_ACCEPTING with STATUS_ACCEPTED or STATUS_REJECTED.
     */
    public static void sendStartOffer(Context context, Item item) {
        if (item == null) return;
        GoogleTagAnalytics.sendStartOffer(context, item);

        UserInteractionEvent event = createUserEvent(item, FUNC_BIDDED_QUESTION, PHASE_OPENBOX, null, null);
        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    public static void sendPostOffer(Context context, Item item, double price) {
        if (item == null) return;
        GoogleTagAnalytics.sendPostOffer(context, item, price);

        UserInteractionEvent event = createUserEvent(item, FUNC_BIDDED_QUESTION, PHASE_BIDDING,
            CurrencyUtils.DecimalFormat.getURLSafeEuro(price), STATUS_BIDDED);

        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    public static void sendCancelOffer(Context context, Item item, float price) {
        if (item == null) return;
        GoogleTagAnalytics.sendCancelOffer(context, item, price);

        UserInteractionEvent event = createUserEvent(item, FUNC_BIDDED_QUESTION, PHASE_BIDDING,
            CurrencyUtils.DecimalFormat.getURLSafeEuro(price), STATUS_CANCELLED);

        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    public static void sendAcceptOffer(Context context, Item item, float price) {
        if (item == null) return;
        GoogleTagAnalytics.sendAcceptOffer(context, item, price);

        UserInteractionEvent event = createUserEvent(item, FUNC_BIDDED_QUESTION, PHASE_ACCEPTING,
            CurrencyUtils.DecimalFormat.getURLSafeEuro(price), STATUS_ACCEPTED);

        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    public static void sendRejectOffer(Context context, Item item, float price) {
        if (item == null) return;
        GoogleTagAnalytics.sendRejectOffer(context, item, price);

        UserInteractionEvent event = createUserEvent(item, FUNC_BIDDED_QUESTION, PHASE_ACCEPTING,
            CurrencyUtils.DecimalFormat.getURLSafeEuro(price), STATUS_REJECTED);

        event.addCustomParameter(CUSTOM_PARAM_LGGED, getUserLoggedIn(context));
        event.addCustomParameter(CUSTOM_PARAM_LOGIN_SOURCE, getLoginSource());
        Engine.send(event);
    }

    /**
     * Adds each ajax key only when its value is non-null, so a step without a phase, value or
     * status leaves that key out instead of sending an empty value. item must be non-null because
     * item.subCategory is read, and every caller returns early on a null item. Example:
     * sendPostQuestion passes FUNC_ASK_SELLER, null, null, STATUS_SEND_QUESTION, so the event
     * holds ajaxfunc and ajaxstatus, plus ajaxcat when the item has a subcategory.
     */
    private static UserInteractionEvent createUserEvent(Item item, String ajaxfunc, String ajaxphase, String ajaxval, String ajaxstatus) {
        UserInteractionEvent event = new UserInteractionEvent(item, null);
        if (ajaxfunc != null) event.addCustomParameter(PARAM_AJAX_FUNC, ajaxfunc);
        if (ajaxphase != null) event.addCustomParameter(PARAM_AJAX_PHASE, ajaxphase);
        // The subcategory id becomes text through string concatenation, and an item without a
        // subcategory sends no ajaxcat key.
        if (item.subCategory != null) event.addCustomParameter(PARAM_AJAX_CAT, "" + item.subCategory.id);
        if (ajaxval != null) event.addCustomParameter(PARAM_AJAX_VAL, ajaxval);
        if (ajaxstatus != null) event.addCustomParameter(PARAM_AJAX_STATUS, ajaxstatus);
        return event;
    }

    /**
     * Maps UserManager's login state to "1" or "0" for the lgged parameter.
     */
    private static String getUserLoggedIn(Context context) {
        if (UserManager.getInstance().isUserLoggedIn()) {
            return CUSTOM_PARAM_VALUE_LOGGED_IN;
        }
        return CUSTOM_PARAM_VALUE_LOGGED_OUT;
    }

    private static String getCategory(Item item) {
        if (item.subCategory != null) {
            return String.valueOf(item.subCategory.id);
        }
        return "";
    }

    /**
     * When UserManager has no current user, a new User is built holding only the username that
     * SessionManager returns for this context. All its other fields keep their defaults.
     */
    private static User getUser(Context context) {
        User user = UserManager.getInstance().getCurrentUser();
        if(user == null) {
            user = new User();
            user.username = SessionManager.getInstance().getUsername(context);
        }
        return user;
    }

    /**
     * Turns a title into a lowercase slug of a-z, 0-9, hyphen and underscore. Spaces become
     * hyphens, slashes become underscores, and the listed umlaut and ring letters become a, o or
     * u. Example: " Sää / Ölj " trims to "Sää / Ölj", becomes "Sää-_-Ölj", then "Saa-_-olj", and
     * lowercases to "saa-_-olj", which the final strip keeps whole. A null title yields "".
     */
    public static String convertTitle(String title) {
        String trimmed = title != null ? title.trim() : "";
        String convertedTitle = trimmed.replaceAll(" ", "-");
        convertedTitle = convertedTitle.replaceAll("/", "_");
        convertedTitle = convertedTitle.replaceAll("ä", "a");
        convertedTitle = convertedTitle.replaceAll("å", "a");
        convertedTitle = convertedTitle.replaceAll("ö", "o");
        convertedTitle = convertedTitle.replaceAll("ü", "u");
        convertedTitle = convertedTitle.replaceAll("Ä", "a");
        convertedTitle = convertedTitle.replaceAll("Å", "a");
        convertedTitle = convertedTitle.replaceAll("Ö", "o");
        convertedTitle = convertedTitle.replaceAll("Ü", "u");

        // The entity forms must be replaced before the final strip, which would otherwise remove
        // only the & and ; and leave "auml" or "ouml" in the slug.
        convertedTitle = convertedTitle.replaceAll("&auml;", "a");
        convertedTitle = convertedTitle.replaceAll("&ouml;", "o");
        convertedTitle = convertedTitle.replaceAll("&Auml;", "a");
        convertedTitle = convertedTitle.replaceAll("&Ouml;", "o");

        // Lowercasing must come before the strip, whose class allows only lowercase letters. Any
        // other non-ASCII letter is removed entirely, so "café" gives "caf".
        convertedTitle = convertedTitle.toLowerCase();
        convertedTitle = convertedTitle.replaceAll("[^a-z0-9-_]", "");
        return convertedTitle;
    }

    /**
     * Always returns the normal login-source code, so every event that carries loginSource reports
     * "5".
     */
    private static String getLoginSource() {
        return CUSTOM_PARAM_VALUE_LOGIN_SOURCE_NORMAL;
    }
}
