package fi.fenravo.kit.sanomakit_analytics_sac.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One recommended item. Two items are equal when their item ids are, so an item can be found in a
 * list with a probe that carries only the id.
 */
public class RecommendationItem {

    private final String site;
    private final String itemId;
    private final String type;
    private final Map<String, String> customValues = new LinkedHashMap<>();

    public RecommendationItem(String site, String itemId, String type) {
        this.site = site;
        this.itemId = itemId;
        this.type = type;
    }

    public String getSite() {
        return site;
    }

    public String getItemId() {
        return itemId;
    }

    public String getType() {
        return type;
    }

    /**
     * @return the live map of custom values, in insertion order
     */
    public Map<String, String> getCustomValues() {
        return customValues;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecommendationItem)) {
            return false;
        }
        String otherId = ((RecommendationItem) other).itemId;
        return itemId != null ? itemId.equals(otherId) : otherId == null;
    }

    @Override
    public int hashCode() {
        return itemId != null ? itemId.hashCode() : 0;
    }
}
