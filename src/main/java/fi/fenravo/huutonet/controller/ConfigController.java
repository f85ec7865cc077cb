/*
 * Singleton that fetches reference data, the category list and a search-hits response, as JSON
 * GETs through one shared static JsonClient. initInstance must run before getInstance, which
 * otherwise returns null.
 */
package fi.fenravo.huutonet.controller;

import android.content.Context;

import fi.fenravo.huutonet.model.Categories;
import fi.fenravo.huutonet.model.SearchHitsResponse;
import fi.fenravo.huutonet.network.JsonClient;
import fi.fenravo.huutonet.network.Request;
import fi.fenravo.huutonet.network.RequestFactory;

import rx.Observable;

public class ConfigController {

    private static final String LOG_TAG = "ConfigController";

    private static ConfigController instance = null;
    private Context context = null;
    private static JsonClient jsonClient;

    private ConfigController(Context context) {
        this.context = context;
    }

    /**
     * Repeat calls are ignored, so the first Context passed is the one every request is built
     * with, and the static client is created only once.
     */
    public static synchronized void initInstance(Context context) {
        if (instance == null) {
            instance = new ConfigController(context);
            jsonClient = new JsonClient(context);
        }
    }

    public static synchronized ConfigController getInstance() {
        return instance;
    }

    public Observable<Categories> getCategories() {
        final Request request = RequestFactory.createCategoriesRequest(context);
        return jsonClient.doGet("categories", request, Categories.class);
    }

    public Observable<SearchHitsResponse> getRegions() {
        // Uses a basic request, while the categories call uses a dedicated categories request.
        final Request request = RequestFactory.createBasicRequest(context);
        return jsonClient.doGet("hits", request, SearchHitsResponse.class);
    }

}
