/*
 * Stand-in: part of the replacement for the marketplace API server (and the analytics collector and
 * the RATAS targeting service) used for runs and tests. The API under /v1/, computed from the store.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubserver.Store.Bid;
import stubserver.Store.Category;
import stubserver.Store.Item;
import stubserver.Store.Offer;
import stubserver.Store.Question;
import stubserver.Store.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers every marketplace API call the app makes (see shared/analysis/data.md section 2): login
 * with tokens, search, hits, categories, items with bids, questions and offers, users with
 * feedbacks, settings, purchases, sales and favourites, and the publish flow with image uploads.
 */
final class Api implements HttpHandler {

    private static final String LOG_TAG = "MarketplaceServer";
    static final String PREFIX = "/v1/";
    private static final int DEFAULT_LIMIT = 50;
    private static final int FEEDBACK_PAGE_SIZE = 5;
    private static final int IMAGES_MAX = 8;
    private static final int OPEN_DAYS_MAX = 14;
    private static final List<String> CONDITIONS = Arrays.asList("new", "like-new", "good", "acceptable", "weak");
    private static final List<String> SALE_METHODS = Arrays.asList("auction", "buy-now", "hybrid");

    static final String NOT_IDENTIFIED = "User is not identified.";
    static final String INVALID_TOKEN = "Invalid token.";
    static final String INVALID_LOGIN = "Invalid user or password.";
    static final String BID_TOO_LOW = "Bid is too low.";

    private final Store store;
    private final String origin;

    /** One parsed request. */
    private static class Call {
        String method;
        String[] seg;
        Map<String, String> params;
        String token;
        List<Http.Part> parts;
    }

    /** A status and a JSON body. */
    private static class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    Api(Store store, String origin) {
        this.store = store;
        this.origin = origin;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = parse(exchange);
            Answer answer;
            synchronized (store) {
                answer = route(call);
            }
            Http.sendJson(exchange, answer.status, answer.body);
        } catch (Http.ApiError e) {
            Http.sendError(exchange, e);
        } catch (RuntimeException e) {
            System.out.println(LOG_TAG + ": " + exchange.getRequestURI() + " failed: " + e);
            e.printStackTrace();
            Http.sendError(exchange, new Http.ApiError(500, "Internal error."));
        } finally {
            exchange.close();
        }
    }

    private Call parse(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getPath();
        String rest = path.length() > PREFIX.length() ? path.substring(PREFIX.length()) : "";
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        call.seg = rest.isEmpty() ? new String[0] : rest.split("/+");
        call.params = Http.parseParams(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(call.method) || "PUT".equals(call.method)) {
            byte[] body = Http.readBody(exchange);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                call.parts = Http.parseMultipart(type, body);
            } else {
                call.params.putAll(Http.parseParams(new String(body, StandardCharsets.UTF_8).trim()));
            }
        }
        call.token = exchange.getRequestHeaders().getFirst("x-huutoapitoken");
        return call;
    }

    // ------------------------------------------------------------------ routing

    // Dispatches on the method and the path with each numeric segment as '*'; "PUT items/1/offers/2"
    // becomes "PUT items/*/offers/*".
    private Answer route(Call c) {
        StringBuilder pattern = new StringBuilder(c.method).append(' ');
        for (int i = 0; i < c.seg.length; i++) {
            pattern.append(i > 0 ? "/" : "").append(c.seg[i].matches("\\d+") ? "*" : c.seg[i]);
        }
        switch (pattern.toString()) {
            case "POST authentication":
                return login(c);
            case "GET categories":
                return ok(categories(c));
            case "GET hits":
                return ok(hits(c));
            case "GET galleries/items":
                return ok(search(c, "galleries/items", true));
            case "GET items":
                return ok(search(c, "items", false));
            case "POST items":
                return createItem(c);
            case "GET items/*":
                return ok(itemJson(item(c), viewer(c)));
            case "PUT items/*":
                return updateItem(c, item(c));
            case "GET items/*/bids":
                return ok(bidsJson(item(c)));
            case "POST items/*/bids":
                return makeBid(c, item(c));
            case "GET items/*/questions":
                return ok(questionsJson(item(c)));
            case "POST items/*/questions":
                return askQuestion(c, item(c));
            case "PUT items/*/questions/*":
                return answerQuestion(c, item(c));
            case "GET items/*/offers":
                return ok(offersJson(item(c)));
            case "POST items/*/offers":
                return makeOffer(c, item(c));
            case "DELETE items/*/offers/*":
                c.params.put("status", "cancelled");
                return updateOffer(c, item(c));
            case "PUT items/*/offers/*":
                return updateOffer(c, item(c));
            case "GET items/*/descriptions":
                return ok(descriptionsJson(item(c)));
            case "POST items/*/images":
                return addImage(c, item(c));
            case "DELETE items/*/images/*":
                return deleteImage(c, item(c));
            case "GET users/*":
                return ok(userJson(user(c), viewer(c)));
            case "GET users/*/feedbacks":
                return ok(feedbacksJson(user(c), Math.max(1, Http.toInt(c.params.get("page"), 1))));
            case "GET users/*/settings":
                owner(c);
                return ok(settingsJson());
            case "GET users/*/purchases":
                return ok(listJson(purchases(c, owner(c)), c));
            case "GET users/*/sales":
                return ok(listJson(sales(c, owner(c)), c));
            case "GET users/*/favorites":
                return ok(listJson(favorites(owner(c)), c));
            case "POST users/*/favorites":
                return addFavorite(c, owner(c));
            case "DELETE users/*/favorites/*":
                User user = owner(c);
                user.favorites.remove(Integer.valueOf(Http.toInt(c.seg[3], -1)));
                return ok(Http.obj("links",
                        Http.obj("self", "users/" + user.id + "/favorites", "item", "items/" + c.seg[3])));
            default:
                throw new Http.ApiError(404, "Not found.");
        }
    }

    // ------------------------------------------------------------------ authentication

    private Answer login(Call c) {
        User user = store.userByName(String.valueOf(c.params.get("username")));
        Http.check(user != null && user.password.equals(c.params.get("password")), 401, INVALID_LOGIN);
        String id = store.newToken(user);
        Store.Token token = store.tokens.get(id);
        user.lastLogin = token.start;
        return ok(Http.obj(
                "authentication", Http.obj("token", Http.obj(
                        "id", id, "startTime", Store.iso(token.start), "expires", Store.iso(token.expires))),
                "links", Http.obj("user", "users/" + user.id)));
    }

    /** The user of a valid token, or null; unknown and expired tokens are ignored here. */
    private User viewer(Call c) {
        Store.Token token = c.token != null ? store.tokens.get(c.token.trim()) : null;
        if (token == null || token.expires <= System.currentTimeMillis()) {
            return null;
        }
        return store.users.get(token.userId);
    }

    private User requireUser(Call c) {
        Http.check(!Http.isEmpty(c.token), 401, NOT_IDENTIFIED);
        User user = viewer(c);
        Http.check(user != null, 401, INVALID_TOKEN);
        return user;
    }

    private User user(Call c) {
        User user = store.users.get(Http.toInt(c.seg[1], -1));
        Http.check(user != null, 404, "User not found.");
        return user;
    }

    /** The user in the path, who must be the caller. */
    private User owner(Call c) {
        User user = user(c);
        Http.check(requireUser(c).id == user.id, 403, "Access denied.");
        return user;
    }

    // ------------------------------------------------------------------ search

    private boolean matches(Item item, Map<String, String> p, boolean promotedOnly) {
        if (!store.isOnSale(item) || (promotedOnly && !item.promoted)) {
            return false;
        }
        String words = p.get("words");
        if (!Http.isEmpty(words)) {
            String text = (item.title + " " + item.description).toLowerCase();
            for (String word : words.toLowerCase().trim().split("\\s+")) {
                if (!text.contains(word)) {
                    return false;
                }
            }
        }
        int seller = Http.toInt(p.get("sellernro"), 0);
        if (seller > 0 && item.seller != seller) {
            return false;
        }
        int category = Http.toInt(p.get("category"), 0);
        if (category > 0 && !inCategory(item, category)) {
            return false;
        }
        if (!Http.isEmpty(p.get("region")) && !p.get("region").equals(item.region)) {
            return false;
        }
        String location = p.get("location");
        if (!Http.isEmpty(location)
                && (item.location == null || !item.location.toLowerCase().contains(location.toLowerCase()))) {
            return false;
        }
        double price = store.price(item);
        if (price < Http.toDouble(p.get("price_min"), 0) || price > Http.toDouble(p.get("price_max"), Double.MAX_VALUE)) {
            return false;
        }
        String condition = p.get("classification");
        return Http.isEmpty(condition) || !CONDITIONS.contains(condition) || condition.equals(item.condition);
    }

    private boolean inCategory(Item item, int categoryId) {
        for (Category cat = store.categoryById.get(item.categoryId); cat != null; cat = cat.parent) {
            if (cat.id == categoryId) {
                return true;
            }
        }
        return false;
    }

    private List<Item> find(Map<String, String> p, boolean promotedOnly) {
        List<Item> found = new ArrayList<Item>();
        for (Item item : store.items.values()) {
            if (matches(item, p, promotedOnly)) {
                found.add(item);
            }
        }
        final String sort = p.get("sort") != null ? p.get("sort") : "hits";
        Collections.sort(found, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                int result;
                if ("newest".equals(sort)) {
                    result = Long.compare(b.listTime, a.listTime);
                } else if ("closing".equals(sort) || "closing-time".equals(sort)) {
                    result = Long.compare(a.closingTime, b.closingTime);
                } else if ("lowprice".equals(sort)) {
                    result = Double.compare(store.price(a), store.price(b));
                } else if ("highprice".equals(sort)) {
                    result = Double.compare(store.price(b), store.price(a));
                } else if ("bidders".equals(sort)) {
                    result = Integer.compare(store.bidderCount(b), store.bidderCount(a));
                } else if ("title".equals(sort)) {
                    result = String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title);
                } else {
                    result = Integer.compare(b.bids.size(), a.bids.size());
                    if (result == 0) {
                        result = Long.compare(a.closingTime, b.closingTime);
                    }
                }
                return result != 0 ? result : Integer.compare(a.id, b.id);
            }
        });
        return found;
    }

    private Map<String, Object> search(Call c, String path, boolean promotedOnly) {
        List<Item> found = find(c.params, promotedOnly);
        int limit = Math.min(500, Math.max(1, Http.toInt(c.params.get("limit"), DEFAULT_LIMIT)));
        int page = Math.max(1, Http.toInt(c.params.get("page"), 1));
        int last = Math.max(1, (found.size() + limit - 1) / limit);
        User viewer = viewer(c);
        List<Object> rows = new ArrayList<Object>();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
            rows.add(itemJson(found.get(i), viewer));
        }
        String query = query(c.params, "page");
        return Http.obj("items", rows, "totalCount", found.size(), "updated", Store.iso(System.currentTimeMillis()),
                "links", Http.obj(
                        "gallery", link("galleries/items", query(c.params, "page", "limit")),
                        "next", page < last ? path + "?" + query + "page=" + (page + 1) : null,
                        "previous", page > 1 ? path + "?" + query + "page=" + (page - 1) : null,
                        "first", path + "?" + query + "page=1",
                        "last", path + "?" + query + "page=" + last));
    }

    private Map<String, Object> hits(Call c) {
        List<Item> found = find(c.params, false);
        Category selected = store.categoryById.get(Http.toInt(c.params.get("category"), 0));
        List<Category> facets = new ArrayList<Category>();
        if (selected == null) {
            facets.addAll(store.categories);
        } else {
            facets.add(selected);
            if (selected.subcategories != null) {
                facets.addAll(selected.subcategories);
            }
        }
        List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();
        for (Category cat : facets) {
            int count = 0;
            for (Item item : found) {
                count += inCategory(item, cat.id) ? 1 : 0;
            }
            if (count > 0) {
                String query = query(c.params, "category", "page", "limit") + "category=" + cat.id;
                categories.add(Http.obj("value", "" + cat.id, "name", cat.name, "count", count, "depth", cat.depth,
                        "links", Http.obj("self", "hits?" + query, "items", "items?" + query)));
            }
        }
        List<Map<String, Object>> regions = new ArrayList<Map<String, Object>>();
        for (Store.Region region : store.regions) {
            int count = 0;
            for (Item item : found) {
                count += region.value.equals(item.region) ? 1 : 0;
            }
            regions.add(Http.obj("value", region.value, "name", region.name, "count", count));
        }
        Comparator<Map<String, Object>> byCount = new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Integer.compare((Integer) b.get("count"), (Integer) a.get("count"));
            }
        };
        Collections.sort(categories, byCount);
        Collections.sort(regions, byCount);
        String query = query(c.params, "page", "limit");
        return Http.obj("totalCount", found.size(), "updated", Store.iso(System.currentTimeMillis()),
                "links", Http.obj("self", link("hits", query), "items", link("items", query)),
                "results", Http.obj("categories", categories, "region", regions));
    }

    /** path?query without a dangling '&' or '?'. */
    private static String link(String path, String query) {
        String trimmed = query.endsWith("&") ? query.substring(0, query.length() - 1) : query;
        return trimmed.isEmpty() ? path : path + "?" + trimmed;
    }

    /** The parameters without the skipped keys, as {@code k=v&} pairs ready for one more. */
    private static String query(Map<String, String> params, String... skip) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (Arrays.asList(skip).contains(e.getKey()) || Http.isEmpty(e.getValue())) {
                continue;
            }
            try {
                sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
            } catch (UnsupportedEncodingException ignored) {
                // UTF-8 is always there
            }
        }
        return sb.toString();
    }

    private Map<String, Object> categories(Call c) {
        int maxDepth = Http.toInt(c.params.get("max-depth"), 3);
        return Http.obj("title", "Osastot", "updated", Store.iso(store.started),
                "categories", categoryList(store.categories, maxDepth));
    }

    private List<Object> categoryList(List<Category> list, int maxDepth) {
        List<Object> result = new ArrayList<Object>();
        for (Category cat : list) {
            Map<String, Object> json = Http.obj("id", cat.id, "name", cat.name, "title", cat.name);
            if (cat.subcategories != null && cat.depth < maxDepth) {
                json.put("subcategories", categoryList(cat.subcategories, maxDepth));
            }
            result.add(json);
        }
        return result;
    }

    // ------------------------------------------------------------------ items

    private Item item(Call c) {
        Item item = store.items.get(Http.toInt(c.seg[1], -1));
        Http.check(item != null, 404, "Item not found.");
        if (!store.isPublished(item)) {
            User viewer = viewer(c);
            Http.check(viewer != null && viewer.id == item.seller, 404, "Item not found.");
        }
        return item;
    }

    private Map<String, Object> itemJson(Item item, User viewer) {
        User seller = store.users.get(item.seller);
        Category leaf = store.categoryById.get(item.categoryId);
        Category section = leaf != null ? leaf.parent : null;
        Category main = section != null ? section.parent : null;
        Map<String, Object> json = Http.obj("id", item.id, "originalId", item.id, "title", item.title,
                "description", item.description, "condition", item.condition,
                "seller", seller.username, "sellerId", seller.id,
                "category", categoryJson(leaf), "subCategory", categoryJson(leaf),
                "sectionCategory", categoryJson(section), "mainCategory", categoryJson(main),
                "mainCategoryId", main != null ? main.id : 0, "sectionCategoryId", section != null ? section.id : 0,
                "subCategoryId", leaf != null ? leaf.id : 0,
                // A published item has its times fixed; the client reads atype only for drafts
                // (RemainingTime shows openDays for atype 1).
                "saleMethod", item.saleMethod, "atype", store.isPublished(item) ? null : item.atype, "status", store.status(item),
                "listTime", item.listTime > 0 ? Store.iso(item.listTime) : null,
                "closingTime", item.closingTime > 0 ? Store.iso(item.closingTime) : null,
                "updated", Store.iso(item.updated), "openDays", item.openDays,
                "startingPrice", item.startingPrice, "currentPrice", item.currentPrice, "buyNowPrice", item.buyNowPrice,
                "minimumIncrease", item.minimumIncrease, "hasReservePrice", item.minimumPrice > 0,
                "hasReservePriceExceeded", item.minimumPrice > 0 && store.reserveMet(item), "taxPercentage", 0,
                "deliveryPrice", item.deliveryPrice, "deliveryTerms", item.deliveryTerms, "paymentTerms", item.paymentTerms,
                "paymentMethods", item.paymentMethods, "deliveryMethods", item.deliveryMethods,
                "postalCode", item.isAbroad || Http.isEmpty(item.postalCode) ? "00000" : item.postalCode,
                "location", item.location, "isAbroad", item.isAbroad, "offersAllowed", item.offersAllowed,
                "offerCount", item.offers.size(), "bidderCount", store.bidderCount(item), "quantity", item.quantity,
                "identificationRequired", 0, "minimumFeedback", 0, "images", imagesJson(item),
                "links", Http.obj("self", "items/" + item.id, "seller", "users/" + item.seller,
                        "descriptions", "items/" + item.id + "/descriptions", "bids", "items/" + item.id + "/bids"));
        // The reserve price itself is for the seller's eyes only.
        if (viewer != null && viewer.id == item.seller) {
            json.put("minimumPrice", item.minimumPrice);
        }
        return json;
    }

    private static Map<String, Object> categoryJson(Category cat) {
        return cat == null ? null : Http.obj("id", cat.id, "name", cat.name, "title", cat.name);
    }

    private List<Object> imagesJson(Item item) {
        List<Object> list = new ArrayList<Object>();
        for (Integer id : item.imageIds) {
            list.add(Http.obj("id", id, "links", imageLinks(store.images.get(id))));
        }
        return list;
    }

    private Map<String, Object> imageLinks(Store.Image image) {
        String base = origin + "/images/" + image.id + "/";
        return Http.obj("thumbnail", base + "thumbnail", "medium", base + "medium", "original", base + "original");
    }

    private Store.Image image(Item item, String idText) {
        Store.Image image = store.images.get(Http.toInt(idText, -1));
        Http.check(image != null && image.itemId == item.id, 404, "Image not found.");
        return image;
    }

    private Map<String, Object> bidsJson(Item item) {
        List<Bid> bids = new ArrayList<Bid>(item.bids);
        Collections.sort(bids, new Comparator<Bid>() {
            @Override
            public int compare(Bid a, Bid b) {
                int result = Double.compare(b.amount, a.amount);
                return result != 0 ? result : Long.compare(b.modified, a.modified);
            }
        });
        Bid winning = store.winningBid(item);
        List<Object> list = new ArrayList<Object>();
        for (Bid bid : bids) {
            list.add(Http.obj("amount", String.format(java.util.Locale.ROOT, "%.2f", bid.amount),
                    "modified", Store.iso(bid.modified), "bidder", store.users.get(bid.user).username,
                    "quantityMin", "1", "quantityMax", "1", "quantityWinning", bid == winning ? "1" : "0",
                    "isWinning", bid == winning,
                    "links", Http.obj("self", "items/" + item.id + "/bids/" + bid.id, "bidder", "users/" + bid.user)));
        }
        return Http.obj("title", "Huudot", "updated", Store.iso(item.updated), "bids", list);
    }

    private Map<String, Object> questionsJson(Item item) {
        String seller = store.users.get(item.seller).username;
        List<Object> list = new ArrayList<Object>();
        for (Question q : item.questions) {
            Map<String, Object> answer = Http.isEmpty(q.answer) ? null
                    : Http.obj("content", q.answer, "author", seller, "modified", Store.iso(q.answered));
            list.add(Http.obj("links", Http.obj("self", "items/" + item.id + "/questions/" + q.id,
                    "item", "items/" + item.id, "offer", null),
                    "seller", seller, "author", store.users.get(q.user).username, "content", q.content,
                    "modified", Store.iso(q.modified), "answer", answer));
        }
        return Http.obj("title", "Kysymykset", "updated", Store.iso(item.updated), "questions", list);
    }

    private Map<String, Object> offersJson(Item item) {
        String seller = store.users.get(item.seller).username;
        List<Object> list = new ArrayList<Object>();
        for (Offer offer : item.offers) {
            Map<String, Object> answer = Http.isEmpty(offer.answer) ? null
                    : Http.obj("content", offer.answer, "author", seller, "modified", Store.iso(offer.answered));
            list.add(Http.obj("links", Http.obj("self", "items/" + item.id + "/offers/" + offer.id,
                    "user", "users/" + offer.user, "item", "items/" + item.id),
                    "offerer", store.users.get(offer.user).username, "status", offer.status,
                    "created", Store.iso(offer.created), "amount", offer.amount,
                    "message", Http.obj("content", offer.message, "modified", Store.iso(offer.created)),
                    "answer", answer));
        }
        return Http.obj("title", "Hintaehdotukset", "updated", Store.iso(item.updated), "offers", list);
    }

    private Map<String, Object> descriptionsJson(Item item) {
        List<Object> list = new ArrayList<Object>();
        for (Store.Description d : item.descriptions) {
            list.add(Http.obj("created", Store.iso(d.created), "content", d.content));
        }
        return Http.obj("title", "Lisäkuvaukset", "updated", Store.iso(item.updated), "descriptions", list);
    }

    // ------------------------------------------------------------------ bids, offers, questions

    private Map<String, Object> itemLinks(Item item, String self) {
        return Http.obj("links", Http.obj("self", self, "item", "items/" + item.id));
    }

    private void requireOnSale(Item item) {
        Http.check(store.isOnSale(item), 400, "Item is not on sale.");
    }

    private Answer makeBid(Call c, Item item) {
        User user = requireUser(c);
        requireOnSale(item);
        Http.check(item.seller != user.id, 403, "Seller cannot bid on own item.");
        Http.check(!Http.isEmpty(c.params.get("bid")), 400, "Bid is missing.", "bid");
        double amount = Http.toDouble(c.params.get("bid"), 0);
        Bid bid;
        boolean buyNow = "buy-now".equals(item.saleMethod) || "hybrid".equals(item.saleMethod);
        if (buyNow && item.buyNowPrice > 0 && amount >= item.buyNowPrice - 0.005) {
            bid = store.sellDirect(item, user.id, item.buyNowPrice);
        } else {
            double minimum = item.bids.isEmpty() ? item.startingPrice : item.currentPrice + item.minimumIncrease;
            Http.check(!"buy-now".equals(item.saleMethod) && amount > 0 && amount >= minimum - 0.005, 400, BID_TOO_LOW);
            bid = new Bid();
            bid.id = store.newId();
            bid.user = user.id;
            bid.amount = amount;
            bid.modified = System.currentTimeMillis();
            item.bids.add(bid);
            item.currentPrice = amount;
            item.updated = bid.modified;
        }
        Map<String, Object> body = itemLinks(item, "items/" + item.id + "/bids/" + bid.id);
        body.put("isWinning", true);
        return new Answer(201, body);
    }

    private Answer makeOffer(Call c, Item item) {
        User user = requireUser(c);
        requireOnSale(item);
        Http.check(item.offersAllowed, 400, "Offers are not allowed for this item.");
        Http.check(item.seller != user.id, 403, "Seller cannot make an offer on own item.");
        double amount = Http.toDouble(c.params.get("offer"), 0);
        Http.check(amount > 0, 400, "Anna hintaehdotus euroina.", "offer");
        Offer offer = new Offer();
        offer.id = store.newId();
        offer.user = user.id;
        offer.amount = amount;
        offer.message = c.params.get("message");
        offer.status = "new";
        offer.created = System.currentTimeMillis();
        item.offers.add(offer);
        item.updated = offer.created;
        return new Answer(201, itemLinks(item, "items/" + item.id + "/offers/" + offer.id));
    }

    private Answer updateOffer(Call c, Item item) {
        User user = requireUser(c);
        Offer offer = null;
        for (Offer candidate : item.offers) {
            if (candidate.id == Http.toInt(c.seg[3], -1)) {
                offer = candidate;
            }
        }
        Http.check(offer != null, 404, "Offer not found.");
        String status = c.params.get("status");
        boolean answer = "accepted".equals(status) || "refused".equals(status);
        Http.check(answer || "cancelled".equals(status), 400, "Unknown offer status.", "status");
        Http.check(user.id == (answer ? item.seller : offer.user), 403, "Access denied.");
        Http.check("new".equals(offer.status), 400, "Offer has already been handled.");
        long now = System.currentTimeMillis();
        if ("accepted".equals(status)) {
            requireOnSale(item);
            store.sellDirect(item, offer.user, offer.amount);
        }
        offer.status = status;
        if (answer && !Http.isEmpty(c.params.get("message"))) {
            offer.answer = c.params.get("message");
            offer.answered = now;
        }
        item.updated = now;
        return ok(itemLinks(item, "items/" + item.id + "/offers/" + offer.id));
    }

    private Answer askQuestion(Call c, Item item) {
        User user = requireUser(c);
        requireOnSale(item);
        Http.check(item.seller != user.id, 403, "Seller cannot ask about own item.");
        Http.check(!Http.isEmpty(c.params.get("question")), 400, "Kirjoita kysymys.", "question");
        Question question = new Question();
        question.id = store.newId();
        question.user = user.id;
        question.content = c.params.get("question").trim();
        question.modified = System.currentTimeMillis();
        item.questions.add(question);
        item.updated = question.modified;
        return new Answer(201, itemLinks(item, "items/" + item.id + "/questions/" + question.id));
    }

    private Answer answerQuestion(Call c, Item item) {
        User user = requireUser(c);
        Question question = null;
        for (Question candidate : item.questions) {
            if (candidate.id == Http.toInt(c.seg[3], -1)) {
                question = candidate;
            }
        }
        Http.check(question != null, 404, "Question not found.");
        Http.check(user.id == item.seller, 403, "Access denied.");
        Http.check(!Http.isEmpty(c.params.get("answer")), 400, "Kirjoita vastaus.", "answer");
        question.answer = c.params.get("answer").trim();
        question.answered = System.currentTimeMillis();
        item.updated = question.answered;
        return ok(itemLinks(item, "items/" + item.id + "/questions/" + question.id));
    }

    // ------------------------------------------------------------------ users

    private Map<String, Object> userJson(User user, User viewer) {
        boolean full = viewer != null && (viewer.id == user.id || trading(user, viewer) || trading(viewer, user));
        Map<String, Object> address = Http.obj("zip", user.zip, "town", user.town);
        if (full) {
            address = Http.obj("fullname", user.fullname, "email", user.email, "telephone", user.telephone,
                    "mobile", user.mobile, "street", user.street, "zip", user.zip, "town", user.town);
        }
        return Http.obj("id", user.id, "username", user.username, "usertype", user.usertype == null ? "" : user.usertype,
                "roles", user.roles, "updated", Store.iso(user.updated), "lastLogin", Store.iso(user.lastLogin),
                "description", user.description, "address", address, "links", Http.obj("self", "users/" + user.id));
    }

    /** Whether buyer bought a closed item from seller: they then see each other's contact details. */
    private boolean trading(User seller, User buyer) {
        for (Item item : store.items.values()) {
            User itemBuyer = item.seller == seller.id ? store.buyer(item) : null;
            if (itemBuyer != null && itemBuyer.id == buyer.id) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> feedbacksJson(User user, int page) {
        List<Store.Feedback> all = new ArrayList<Store.Feedback>();
        int positive = 0;
        int neutral = 0;
        int negative = 0;
        for (Store.Feedback f : store.feedbacks) {
            if (f.user == user.id) {
                all.add(f);
                positive += f.rating > 0 ? 1 : 0;
                neutral += f.rating == 0 ? 1 : 0;
                negative += f.rating < 0 ? 1 : 0;
            }
        }
        Collections.sort(all, new Comparator<Store.Feedback>() {
            @Override
            public int compare(Store.Feedback a, Store.Feedback b) {
                return Long.compare(b.created, a.created);
            }
        });
        int pages = Math.max(1, (all.size() + FEEDBACK_PAGE_SIZE - 1) / FEEDBACK_PAGE_SIZE);
        List<Object> list = new ArrayList<Object>();
        for (int i = (page - 1) * FEEDBACK_PAGE_SIZE; i < Math.min(all.size(), page * FEEDBACK_PAGE_SIZE); i++) {
            Store.Feedback f = all.get(i);
            list.add(Http.obj("id", "" + f.id, "role", f.role, "user", user.username, "created", Store.iso(f.created),
                    "rating", f.rating, "feedback", f.feedback, "response", f.response == null ? "" : f.response,
                    "author", store.users.get(f.author).username));
        }
        String path = "users/" + user.id + "/feedbacks?page=";
        return Http.obj("title", "Palautteet: " + user.username, "updated", Store.iso(System.currentTimeMillis()),
                "feedbacks", list,
                "links", Http.obj("next", page < pages ? path + (page + 1) : null,
                        "previous", page > 1 ? path + (page - 1) : null),
                "summary", Http.obj("feedbackCount", all.size(), "positiveCount", positive, "neutralCount", neutral,
                        "negativeCount", negative, "balance", positive - negative));
    }

    private Map<String, Object> settingsJson() {
        Map<String, Object> days = Http.obj("max", OPEN_DAYS_MAX, "min", 1);
        return Http.obj("item", Http.obj("openDays", Http.obj("hybrid", days, "buyNow", days, "auction", days),
                "image", Http.obj("max", IMAGES_MAX, "min", 0, "isAllowed", "1", "isRequired", "0")));
    }

    /** Items the user bid on or made an offer for, filtered by status and won/lost. */
    private List<Item> purchases(Call c, User user) {
        List<String> statuses = statuses(c);
        boolean won = Http.toBool(c.params.get("won"));
        boolean lost = Http.toBool(c.params.get("lost"));
        List<Item> list = new ArrayList<Item>();
        for (Item item : store.items.values()) {
            boolean took = false;
            for (Bid bid : item.bids) {
                took |= bid.user == user.id;
            }
            for (Offer offer : item.offers) {
                took |= offer.user == user.id;
            }
            if (!took || !store.isPublished(item) || !statusMatches(item, statuses)) {
                continue;
            }
            User buyer = store.buyer(item);
            boolean isBuyer = buyer != null && buyer.id == user.id;
            if ((won && !(store.isClosed(item) && isBuyer)) || (lost && !(store.isClosed(item) && !isBuyer))) {
                continue;
            }
            list.add(item);
        }
        return sortByClosing(list);
    }

    /** The user's published items, filtered by status and sold=1/0. */
    private List<Item> sales(Call c, User user) {
        List<String> statuses = statuses(c);
        String sold = c.params.get("sold");
        List<Item> list = new ArrayList<Item>();
        for (Item item : store.items.values()) {
            if (item.seller != user.id || !store.isPublished(item) || !statusMatches(item, statuses)) {
                continue;
            }
            if (sold != null && !(store.isClosed(item) && (store.buyer(item) != null) == Http.toBool(sold))) {
                continue;
            }
            list.add(item);
        }
        return sortByClosing(list);
    }

    /** The status parameter as a list, e.g. "open,waiting"; "all" when absent. */
    private static List<String> statuses(Call c) {
        String status = c.params.get("status");
        return Arrays.asList((Http.isEmpty(status) ? "all" : status).split(","));
    }

    private boolean statusMatches(Item item, List<String> statuses) {
        return statuses.contains("all") || statuses.contains(store.status(item));
    }

    private static List<Item> sortByClosing(List<Item> list) {
        Collections.sort(list, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                return Long.compare(a.closingTime, b.closingTime);
            }
        });
        return list;
    }

    /** Favourites oldest first, as added. */
    private List<Item> favorites(User user) {
        List<Item> list = new ArrayList<Item>();
        for (Integer id : user.favorites) {
            Item item = store.items.get(id);
            if (item != null && store.isPublished(item)) {
                list.add(item);
            }
        }
        return list;
    }

    private Map<String, Object> listJson(List<Item> list, Call c) {
        int limit = Http.toInt(c.params.get("limit"), 0);
        int page = Math.max(1, Http.toInt(c.params.get("page"), 1));
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < list.size(); i++) {
            if (limit <= 0 || (i >= (page - 1) * limit && i < page * limit)) {
                rows.add(itemJson(list.get(i), viewer(c)));
            }
        }
        return Http.obj("totalCount", list.size(), "updated", Store.iso(System.currentTimeMillis()), "items", rows);
    }

    private Answer addFavorite(Call c, User user) {
        int itemId = Http.toInt(c.params.get("itemid"), -1);
        Item item = store.items.get(itemId);
        Http.check(item != null && store.isPublished(item), 404, "Item not found.");
        if (!user.favorites.contains(itemId)) {
            user.favorites.add(itemId);
        }
        return new Answer(201, itemLinks(item, "users/" + user.id + "/favorites/" + itemId));
    }

    // ------------------------------------------------------------------ publishing

    private Item newItem(User user) {
        Item item = new Item();
        item.seller = user.id;
        item.state = "draft";
        item.atype = "1";
        item.saleMethod = "auction";
        item.minimumIncrease = 1.0;
        item.descriptions = new ArrayList<Store.Description>();
        item.bids = new ArrayList<Bid>();
        item.questions = new ArrayList<Question>();
        item.offers = new ArrayList<Offer>();
        item.imageIds = new ArrayList<Integer>();
        item.paymentMethods = new ArrayList<String>();
        item.deliveryMethods = new ArrayList<String>();
        item.updated = System.currentTimeMillis();
        return item;
    }

    private Answer createItem(Call c) {
        User user = requireUser(c);
        Item item = newItem(user);
        if (!"draft".equals(c.params.get("status"))) {
            apply(item, c.params, user);
            throwIfInvalid(validate(item, user));
            item.state = "preview";
        }
        item.id = store.newItemId();
        store.items.put(item.id, item);
        return new Answer(201, Http.obj("id", item.id, "links", Http.obj("self", "items/" + item.id)));
    }

    private Answer updateItem(Call c, Item item) {
        User user = requireUser(c);
        Http.check(user.id == item.seller, 403, "Access denied.");
        Http.check(!store.isPublished(item), 400, "Item is already published.");
        if ("published".equals(c.params.get("status"))) {
            throwIfInvalid(validate(item, user));
            publish(item);
        } else {
            Item candidate = newItem(user);
            apply(candidate, c.params, user);
            throwIfInvalid(validate(candidate, user));
            apply(item, c.params, user);
            item.state = "preview";
            item.updated = System.currentTimeMillis();
        }
        return ok(Http.obj("id", item.id, "links", Http.obj("self", "items/" + item.id)));
    }

    private void publish(Item item) {
        long now = System.currentTimeMillis();
        if ("1".equals(item.atype)) {
            item.listTime = now;
            item.closingTime = now + item.openDays * 24L * Store.HOUR;
        } else {
            item.openDays = (int) Math.max(1, Math.round((item.closingTime - item.listTime) / (24.0 * Store.HOUR)));
        }
        item.currentPrice = "buy-now".equals(item.saleMethod) ? item.buyNowPrice : item.startingPrice;
        item.state = "published";
        item.updated = now;
    }

    private void apply(Item item, Map<String, String> p, User user) {
        item.title = p.get("title") != null ? p.get("title").trim() : null;
        item.categoryId = Http.toInt(p.get("categoryId"), 0);
        item.description = p.get("description");
        item.condition = p.get("condition");
        item.isAbroad = Http.toBool(p.get("isLocationAbroad"));
        item.postalCode = item.isAbroad || p.get("postalCode") == null ? null : p.get("postalCode").trim();
        item.quantity = Http.toInt(p.get("quantity"), 1);
        item.saleMethod = p.get("saleMethod");
        item.offersAllowed = Http.toBool(p.get("offersAllowed"));
        item.atype = p.get("atype");
        item.openDays = Http.toInt(p.get("openDays"), 0);
        item.listTime = "2".equals(item.atype) ? Store.parseIso(p.get("listTime")) : 0;
        item.closingTime = "2".equals(item.atype) ? Store.parseIso(p.get("closingTime")) : 0;
        item.buyNowPrice = Http.toDouble(p.get("buyNowPrice"), 0);
        item.startingPrice = "buy-now".equals(item.saleMethod) ? 0 : Http.toDouble(p.get("startingPrice"), -1);
        boolean plus = user.hasRole("huutoplus");
        double increase = plus ? Http.toDouble(p.get("minimumIncrease"), 0) : 0;
        // No increase given (0) means the default of one euro; a negative one fails validation.
        item.minimumIncrease = increase == 0 ? 1.0 : increase;
        item.minimumPrice = plus ? Http.toDouble(p.get("minimumPrice"), 0) : 0;
        item.deliveryMethods = indexed(p, "deliveryMethods");
        item.paymentMethods = indexed(p, "paymentMethods");
        item.deliveryPrice = Http.isEmpty(p.get("deliveryPrice")) ? null
                : Double.valueOf(Http.toDouble(p.get("deliveryPrice"), -1));
        item.deliveryTerms = p.get("deliveryTerms");
        item.paymentTerms = p.get("paymentTerms");
        item.region = item.isAbroad ? null : store.regionForPostalCode(item.postalCode);
        // The seller's town when the item is there, else the region's name.
        item.location = !Http.isEmpty(p.get("location")) ? p.get("location") : item.isAbroad ? "Ulkomaat"
                : item.postalCode != null && item.postalCode.equals(user.zip) ? user.town : store.regionName(item.region);
    }

    /** Values of {@code name[0]}, {@code name[1]}, … in index order. */
    private static List<String> indexed(Map<String, String> p, String name) {
        TreeMap<Integer, String> values = new TreeMap<Integer, String>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String key = e.getKey();
            if (key.startsWith(name + "[") && key.endsWith("]") && !Http.isEmpty(e.getValue())) {
                values.put(Http.toInt(key.substring(name.length() + 1, key.length() - 1), values.size()), e.getValue());
            }
        }
        return new ArrayList<String>(values.values());
    }

    /** Field errors of an item about to be previewed or published; the first is what the client shows. */
    private List<Map<String, Object>> validate(Item item, User user) {
        List<Map<String, Object>> errors = new ArrayList<Map<String, Object>>();
        long now = System.currentTimeMillis();
        boolean auction = !"buy-now".equals(item.saleMethod);
        rule(errors, !user.hasContactInfo(), "address", "Täydennä yhteystietosi ennen ilmoituksen jättämistä.");
        rule(errors, Http.isEmpty(item.title), "title", "Otsikko puuttuu.");
        rule(errors, item.title != null && item.title.length() > 60, "title",
                "Otsikko on liian pitkä (enintään 60 merkkiä).");
        Category category = store.categoryById.get(item.categoryId);
        rule(errors, category == null || category.depth != 3, "categoryId", "Valitse alaosasto.");
        rule(errors, Http.isEmpty(item.description), "description", "Kuvaus puuttuu.");
        rule(errors, !CONDITIONS.contains(item.condition), "condition", "Valitse kunto.");
        rule(errors, !item.isAbroad && (item.postalCode == null || !item.postalCode.matches("\\d{5}")
                || "00000".equals(item.postalCode)), "postalCode", "Postinumero on virheellinen.");
        rule(errors, !SALE_METHODS.contains(item.saleMethod), "saleMethod", "Valitse myyntitapa.");
        rule(errors, SALE_METHODS.contains(item.saleMethod) && auction && item.startingPrice <= 0,
                "startingPrice", "Anna lähtöhinta.");
        rule(errors, !"auction".equals(item.saleMethod) && SALE_METHODS.contains(item.saleMethod) && item.buyNowPrice <= 0,
                "buyNowPrice", "Anna Osta heti -hinta.");
        rule(errors, "hybrid".equals(item.saleMethod) && item.buyNowPrice > 0 && item.buyNowPrice <= item.startingPrice,
                "buyNowPrice", "Osta heti -hinnan on oltava lähtöhintaa suurempi.");
        rule(errors, auction && item.minimumIncrease < 0, "minimumIncrease", "Korotus ei voi olla negatiivinen.");
        rule(errors, "1".equals(item.atype) && (item.openDays < 1 || item.openDays > OPEN_DAYS_MAX),
                "openDays", "Ilmoitusajan on oltava 1-" + OPEN_DAYS_MAX + " päivää.");
        rule(errors, "2".equals(item.atype) && (item.listTime < 0 || item.closingTime <= Math.max(now, item.listTime)
                || item.closingTime - item.listTime > OPEN_DAYS_MAX * 24L * Store.HOUR),
                "closingTime", "Päättymisajan on oltava tulevaisuudessa ja enintään " + OPEN_DAYS_MAX
                        + " päivää alkamisesta.");
        rule(errors, !"1".equals(item.atype) && !"2".equals(item.atype), "atype", "Valitse ilmoitusaika.");
        rule(errors, item.quantity != 1, "quantity", "Määrän on oltava 1.");
        rule(errors, item.deliveryMethods == null || item.deliveryMethods.isEmpty(), "deliveryMethods",
                "Valitse toimitustapa.");
        rule(errors, item.deliveryPrice != null && item.deliveryPrice < 0, "deliveryPrice",
                "Toimitusmaksu on virheellinen.");
        rule(errors, item.paymentMethods == null || item.paymentMethods.isEmpty(), "paymentMethods", "Valitse maksutapa.");
        return errors;
    }

    private static void rule(List<Map<String, Object>> errors, boolean broken, String field, String message) {
        if (broken) {
            errors.add(Http.fieldError(field, message));
        }
    }

    private static void throwIfInvalid(List<Map<String, Object>> errors) {
        if (!errors.isEmpty()) {
            throw new Http.ApiError(400, errors);
        }
    }

    private Answer addImage(Call c, Item item) {
        User user = requireUser(c);
        Http.check(user.id == item.seller, 403, "Access denied.");
        Http.check(!store.isPublished(item), 400, "Item is already published.");
        Http.check(item.imageIds.size() < IMAGES_MAX, 400, "Kuvia voi olla enintään " + IMAGES_MAX + ".", "image");
        Http.Part image = null;
        if (c.parts != null) {
            for (Http.Part part : c.parts) {
                if (image == null && ("image".equals(part.name) || part.filename != null) && part.body.length > 0) {
                    image = part;
                }
            }
        }
        Http.check(image != null, 400, "Kuva puuttuu.", "image");
        Store.Image stored = store.addImage(item.id, image.body);
        item.imageIds.add(stored.id);
        item.updated = System.currentTimeMillis();
        Map<String, Object> links = imageLinks(stored);
        links.put("image", "items/" + item.id + "/images/" + stored.id);
        links.put("item", "items/" + item.id);
        return new Answer(201, Http.obj("id", stored.id, "links", links));
    }

    private Answer deleteImage(Call c, Item item) {
        User user = requireUser(c);
        Http.check(user.id == item.seller, 403, "Access denied.");
        Store.Image image = image(item, c.seg[3]);
        item.imageIds.remove(Integer.valueOf(image.id));
        store.images.remove(image.id);
        item.updated = System.currentTimeMillis();
        return ok(itemLinks(item, "items/" + item.id));
    }

    // ------------------------------------------------------------------ small helpers

    private static Answer ok(Object body) {
        return new Answer(200, body);
    }
}
