/*
 * Builds a Request for each API call from plain values. Almost every builder starts from
 * createBasicRequest, which adds the session token header when the session is valid, then sets the
 * HTTP method and adds parameters as strings. The login request is the exception: it carries no
 * token header. Numbers and booleans are turned into text by concatenation or as "1"/"0".
 */
package fi.fenravo.huutonet.network;

import android.content.Context;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.User;

import java.util.Map;
import java.util.Set;

public class RequestFactory {

    /**
     * Built from a bare Request, without createBasicRequest, so it never carries the token header.
     */
    public static Request createLoginRequest(String username, String password){

        Request request = new Request();
        request.setMethod(Request.HttpMethod.POST);
        request.addParameter("username", username);
        request.addParameter("password", password);

        return request;
    }

    /**
     * Creates a request with headers filled
     * @param context - required
     * @return request for sending using HttpManager
     */
    public static Request createBasicRequest(Context context){

        Request request = new Request();
        request.setMethod(Request.HttpMethod.GET);

        // The token header is added only while SessionManager finds a non-empty token whose expiry
        // is still in the future; otherwise the request goes out without it.
        if (SessionManager.getInstance().isSessionValid(context)) {

            request.addHeader("x-huutoapitoken", SessionManager.getInstance().getToken(context));
        }

        return request;
    }

    public static Request createCategoriesRequest(Context context){

        Request request = createBasicRequest(context);
        // Asks for a category tree limited to three levels.
        request.addParameter("max-depth", Integer.toString(3));

        return request;
    }

    /**
     * Every filter entry is copied, including null values; filters must not be null, since its
     * keySet is read. The page index here counts from zero, so page 0 is sent as "1". Because page
     * and limit are added after the filters, they replace any filter entries with the same keys.
     */
    public static Request createSearchRequest(Context context, int page, int limit, Map<String, String> filters){

        Request request = createBasicRequest(context);

        Set keys = filters.keySet();
        for (Object key : keys){

            request.addParameter((String) key, filters.get((String)key));
        }

        request.addParameter("page", Integer.toString(page+1));
        request.addParameter("limit", Integer.toString(limit));

        return request;
    }

    public static Request createSearchHitsRequest(Context context, Map<String, String> filters){

        Request request = createBasicRequest(context);

        Set keys = filters.keySet();
        for (Object key : keys){

            // Unlike createSearchRequest, entries whose value is null are skipped.
            if (filters.get((String)key) != null){

                request.addParameter((String) key, filters.get((String)key));
            }
        }

        return request;
    }

    /**
     * Builds exactly the same request as createSearchHitsRequest.
     */
    public static Request createPromitionsRequest(Context context, Map<String, String> filters){

        return createSearchHitsRequest(context, filters);
    }

    public static Request createDraftItemRequest(Context context){

        Request request = createBasicRequest(context);

        request.setMethod(Request.HttpMethod.POST);
        request.addParameter("status", "draft");

        return request;
    }

    /**
     * Maps an Item onto the create/edit parameters. item.atype must not be null, because equals is
     * called on it.
     */
    public static Request createPublishItemRequest(Context context, Item item){

        User user = UserManager.getInstance().getCurrentUser();

        Request request = createBasicRequest(context);

        // An id of zero or below marks an item the server has not seen yet, so it is created with
        // POST; a positive id is sent with PUT.
        if (item.id <= 0){

            request.setMethod(Request.HttpMethod.POST);

        } else {

            // to support editing of existing items
            request.setMethod(Request.HttpMethod.PUT);
        }

        request.addParameter("title", item.title);
        request.addParameter("categoryId", "" + item.subCategoryId);
        request.addParameter("description", item.description);
        request.addParameter("condition", item.condition);
        request.addParameter("location", item.location);
        request.addParameter("postalCode", item.postalCode);
        request.addParameter("isLocationAbroad", item.isAbroad ? "1" : "0");
        request.addParameter("quantity", "" + item.quantity);
        request.addParameter("buyNowPrice", "" + item.buyNowPrice);
        request.addParameter("saleMethod", item.saleMethod);
        request.addParameter("status", item.status);
        request.addParameter("offersAllowed", item.offersAllowed ? "1" : "0");
        request.addParameter("atype", item.atype);

        // atype "2" sends an explicit list time and closing time, atype "1" sends a number of open
        // days, and any other value sends neither.
        if (item.atype.equals("2")){

            request.addParameter("listTime", item.listTime);
            request.addParameter("closingTime", item.closingTime);

        } else if (item.atype.equals("1")){

            request.addParameter("openDays", "" + item.openDays);
        }

        // Compared without regard to case, so a saleMethod of "Buy-Now" also omits startingPrice.
        // Minimum increase and minimum price are sent only when the current user exists and is a
        // HuutoPlus user.
        if (!"buy-now".equalsIgnoreCase(item.saleMethod)){

            request.addParameter("startingPrice", "" + item.startingPrice);

            if (user != null && user.isHuutoPlusUser()){

                request.addParameter("minimumIncrease", "" + item.minimumIncrease);
                request.addParameter("minimumPrice", "" + item.minimumPrice);
            }
        }

        // Methods are sent as indexed keys; for example, a list of two methods gives
        // deliveryMethods[0] and deliveryMethods[1]. deliveryPrice is added only when the delivery
        // list exists.
        if (item.deliveryMethods != null) {

            for (int i = 0; i < item.deliveryMethods.size(); i++) {

                String method = item.deliveryMethods.get(i);

                request.addParameter("deliveryMethods[" + i + "]", method);
            }

            // set the param even if the value is null
            request.addParameter("deliveryPrice", item.deliveryPrice != null ? "" + item.deliveryPrice : null);
        }

        if (item.paymentMethods != null) {

            for (int i = 0; i < item.paymentMethods.size(); i++) {

                String method = item.paymentMethods.get(i);

                request.addParameter("paymentMethods[" + i + "]", method);
            }
        }

        // Terms are omitted when null or empty, rather than sent as blank values.
        if (!Strings.isNullOrEmpty(item.deliveryTerms)){

            request.addParameter("deliveryTerms", item.deliveryTerms);
        }

        if (!Strings.isNullOrEmpty(item.paymentTerms)){

            request.addParameter("paymentTerms", item.paymentTerms);
        }

        return request;
    }

    public static Request createAddImageRequest(Context context){

        Request request = createBasicRequest(context);

        request.setMethod(Request.HttpMethod.POST);

        return request;
    }

    public static Request createDeleteImageRequest(Context context){

        Request request = createBasicRequest(context);

        request.setMethod(Request.HttpMethod.DELETE);

        return request;
    }

    /**
     * Changes only the status to published, with PUT; nothing from item is sent.
     */
    public static Request createConfirmPublishRequest(Context context, Item item){

        Request request = createBasicRequest(context);

        request.setMethod(Request.HttpMethod.PUT);
        request.addParameter("status", "published");

        return request;
    }

    /**
     * The bid is sent as Java's text form of the double, so 10 becomes "10.0" and 12.5 becomes
     * "12.5"; automate is sent as 1 or 0.
     */
    public static Request createMakeBidRequest(Context context, double bid, int quantityMin, int quantityMax, boolean automate){

        Request request = createBasicRequest(context);

        request.setMethod(Request.HttpMethod.POST);
        request.addParameter("bid", "" + bid);
        request.addParameter("quantityMin", "" + quantityMin);
        request.addParameter("quantityMax", "" + quantityMax);
        request.addParameter("automate", "" + (automate ? 1 : 0));

        return request;
    }

    public static Request createMakeOfferRequest(Context context, double offer, String message){

        Request request = createBasicRequest(context);

        request.setMethod(Request.HttpMethod.POST);
        request.addParameter("offer", "" + offer);
        request.addParameter("message", message);

        return request;
    }

    public static Request createDeleteOfferRequest(Context context){

        Request request = createBasicRequest(context);

        request.setMethod(Request.HttpMethod.DELETE);

        return request;
    }

    public static Request createMakeQuestionRequest(Context context, String question){

        Request request = createBasicRequest(context);

        request.setMethod(Request.HttpMethod.POST);
        request.addParameter("question", question);

        return request;
    }

    public static Request createAnswerQuestionRequest(Context context, String answer){

        Request request = createBasicRequest(context);

        request.setMethod(Request.HttpMethod.PUT);
        request.addParameter("answer", answer);

        return request;
    }

    /**
     * The message is optional and omitted when null; an empty string is still sent.
     */
    public static Request createUpdateOfferRequest(Context context, String status, String message){

        Request request = createBasicRequest(context);

        request.setMethod(Request.HttpMethod.PUT);
        request.addParameter("status", status);

        if (message != null){

            request.addParameter("message", message);
        }

        return request;
    }

    /**
     * Sorted by closing time with no limit, whereas the overload taking a limit adds a limit and
     * no sort.
     */
    public static Request createUserFavoritesRequest(Context context) {

        Request request = createBasicRequest(context);

        request.addParameter("sort", "closing-time");

        return request;
    }

    /**
     * The limit is sent only when positive. A non-null filter name becomes its own parameter with
     * the value "1".
     */
    public static Request createUserPurchasesRequest(Context context, String status, String filter, int limit) {

        Request request = createBasicRequest(context);

        request.addParameter("status", status);
        request.addParameter("sort", "closing-time");

        if (limit > 0){

            request.addParameter("limit", "" + limit);
        }

        if (filter != null) {

            request.addParameter(filter, "1");
        }

        return request;
    }

    public static Request createUserSalesRequest(Context context, String status, String filter, int limit) {

        Request request = createBasicRequest(context);

        request.addParameter("status", status);
        request.addParameter("sort", "closing-time");

        if (limit > 0){

            request.addParameter("limit", "" + limit);
        }

        // "sold" and "not-sold", in any case, become sold=1 and sold=0. Any other non-null filter
        // is sent as its own parameter with the value "1".
        if (filter != null && filter.equalsIgnoreCase("sold")) {

            request.addParameter("sold", "1");

        } else if (filter != null && filter.equalsIgnoreCase("not-sold")) {

            request.addParameter("sold", "0");

        } else if (filter != null) {

            request.addParameter(filter, "1");
        }

        return request;
    }

    /**
     * The limit is always added, even when it is zero or negative.
     */
    public static Request createUserFavoritesRequest(Context context, int limit) {

        Request request = createBasicRequest(context);

        request.addParameter("limit", "" + limit);

        return request;
    }

    public static Request createAddFavoriteRequest(Context context, int itemId) {

        Request request = createBasicRequest(context);

        request.setMethod(Request.HttpMethod.POST);
        request.addParameter("itemid", "" + itemId);

        return request;
    }

    public static Request createRemoveFavoriteRequest(Context context) {

        Request request = createBasicRequest(context);

        request.setMethod(Request.HttpMethod.DELETE);

        return request;
    }
}
