/*
 * Page-view event for search results. It turns a map of query parameters into a path-style
 * tracking URL and a title led by the search term. The action reference comes from the direction
 * of a swipe between two positions. Each key lookup goes through a getter that tolerates a null
 * map.
 */
package fi.fenravo.huutonet.analytics;

import fi.fenravo.kit.sanomakit_analytics_base.ActionRef;
import fi.fenravo.kit.sanomakit_analytics_base.events.CustomContentView;

import java.util.Map;

public class SearchResultsEvent extends CustomContentView {

    /**
     * May be null. Every getter then returns null, so the URL is just "/hakutulos" and the title
     * starts with " - Haku".
     */
    private Map<String, String> queryParams;

    public SearchResultsEvent(Map<String, String> queryParams, int oldPosition, int newPosition) {
        super(null, null, getActionRef(oldPosition, newPosition), null, null, (String[]) null);

        this.queryParams = queryParams;
    }

    /**
     * Same rule as the item view, but with the category swipe refs: old 1, new 0 gives
     * SwipeLeftCat, and equal positions give Click.
     */
    private static ActionRef getActionRef(int oldPosition, int newPosition) {
        if (oldPosition > newPosition) {
            return ActionRef.getInstance(ActionRef.StandardActionRef.SwipeLeftCat);
        } else if (oldPosition < newPosition){
            return ActionRef.getInstance(ActionRef.StandardActionRef.SwipeRightCat);
        } else {
            return ActionRef.getInstance(ActionRef.StandardActionRef.Click);
        }
    }

    /*
     * Placements in URL:
     * seller (sellernro) - /seller/nro
     * price low (price_min) - /price_min/xx
     * price high (price_max) - /price_max/xx
     * search term (words) - /words/abc
     * sorting order (sort) - /sort/order_value
     * category (category) - /category/catnro
     * region (region) - /region/regionval
     * classification (classification) - /classification/classval
     */
    @Override
    public String constructUrl(String site) {

        StringBuilder buff = new StringBuilder();

        buff.append("http://");
        buff.append(site);
        buff.append("/hakutulos");

        String sellerId = getSellerId(queryParams);
        if (sellerId != null) {
            buff.append("/seller/");
            buff.append(sellerId);
        }

        String priceMin = getPriceMin(queryParams);
        if (priceMin != null) {
            buff.append("/price_min/");
            buff.append(priceMin);
        }

        String priceMax = getPriceMax(queryParams);
        if (priceMax != null) {
            buff.append("/price_max/");
            buff.append(priceMax);
        }

        String searchTerm = getSearchTerm(queryParams);
        if (searchTerm != null) {
            buff.append("/words/");
            buff.append(searchTerm);
        }

        String sortOption = getSortOption(queryParams);
        if (sortOption != null) {
            buff.append("/sort/");
            buff.append(sortOption);
        }

        String currentCatetory = getCategoryId(queryParams);
        if (currentCatetory != null) {
            buff.append("/category/");
            buff.append(currentCatetory);
        }

        String region = getRegion(queryParams);
        if (region != null) {
            buff.append("/region/");
            buff.append(region);
        }

        String classification = getClassification(queryParams);
        if (classification != null) {
            buff.append("/classification/");
            buff.append(classification);
        }

        return buff.toString();
    }

    /**
     * Shortcut that reads the category from this event's own parameters.
     */
    public String getCategoryId() {
        return getCategoryId(queryParams);
    }

    @Override
    public String constructTitle(String site) {

        // Set page title
        String searchTerm = getSearchTerm(queryParams);

        // Without a search term the title begins with " - Haku - ", with nothing before the dash.
        if (searchTerm == null) {
            searchTerm = "";
        }

        return searchTerm + " - Haku - " + site;
    }

    public String getSearchTerm(Map<String, String> parameters) {
        return (parameters != null) ? parameters.get("words") : null;
    }

    /**
     * The map key is "sellernro", but the URL segment it fills is "/seller/".
     */
    public String getSellerId(Map<String, String> parameters) {
        return (parameters != null) ? parameters.get("sellernro") : null;
    }

    public String getCategoryId(Map<String, String> parameters) {
        return (parameters != null) ? parameters.get("category") : null;
    }

    private String getSortOption(Map<String, String> parameters) {
        return (parameters != null) ? parameters.get("sort") : null;
    }

    private String getPriceMin(Map<String, String> parameters) {
        return (parameters != null) ? parameters.get("price_min") : null;
    }

    private String getPriceMax(Map<String, String> parameters) {
        return (parameters != null) ? parameters.get("price_max") : null;
    }

    private String getRegion(Map<String, String> parameters) {
        return (parameters != null) ? parameters.get("region") : null;
    }

    private String getClassification(Map<String, String> parameters) {
        return (parameters != null) ? parameters.get("classification") : null;
    }

}
