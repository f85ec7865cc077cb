package fi.fenravo.kit.sanomakit_analytics_sac.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of recommendations shown to the user: where, in what context and by which algorithm it
 * was made, and its items in display order. Custom values and details are added to the maps that
 * the getters return.
 */
public class RecommendationList {

    private final String site;
    private final String context;
    private final String algorithm;
    private final List<RecommendationItem> recommendationItems;
    private final Map<String, String> customValues = new LinkedHashMap<>();
    private final Map<String, String> details = new LinkedHashMap<>();

    public RecommendationList(String site, String context, String algorithm,
                              List<RecommendationItem> recommendationItems) {
        this.site = site;
        this.context = context;
        this.algorithm = algorithm;
        this.recommendationItems = recommendationItems;
    }

    public String getSite() {
        return site;
    }

    public String getContext() {
        return context;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * @return the live map of custom values, in insertion order
     */
    public Map<String, String> getCustomValues() {
        return customValues;
    }

    /**
     * @return the live map of details, in insertion order
     */
    public Map<String, String> getDetails() {
        return details;
    }

    public List<RecommendationItem> getRecommendationItems() {
        return recommendationItems;
    }
}
