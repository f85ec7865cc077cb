/*
 * A recommendation click event: on top of the base content, it appends a "recs_item_selected"
 * entry holding the clicked item's index followed by that item's row values. One constructor looks
 * the item up by its id in the list and throws when the list is empty or the id is absent. The
 * other constructor accepts the item and its index exactly as given.
 */
package fi.fenravo.kit.sanomakit_analytics_sac.events;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import fi.fenravo.kit.sanomakit_analytics_sac.exception.RecommendationEventException;
import fi.fenravo.kit.sanomakit_analytics_sac.model.RecommendationItem;
import fi.fenravo.kit.sanomakit_analytics_sac.model.RecommendationList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendationsClickedEvent extends RecommendationBaseEvent {

    private static final String KEY_SELECTED_ITEM = "recs_item_selected";

    private RecommendationItem selectedRecommendation;
    private int indexOfSelectedItem;

    public RecommendationsClickedEvent(@NonNull RecommendationList recommendationList, @NonNull String selectedItemId) throws RecommendationEventException {
        super(recommendationList);

        if (recommendationList.getRecommendationItems() == null ||
                recommendationList.getRecommendationItems().isEmpty()) {
            throw new RecommendationEventException("No recommendation list is available.");
        }

        // Search for item by item id.
        RecommendationItem item = new RecommendationItem("", selectedItemId, "");
        int indexOf = recommendationList.getRecommendationItems().indexOf(item);
        if (indexOf == -1) {
            throw new RecommendationEventException("The given item id could not be found in the provided list.");
        }
        selectedRecommendation = recommendationList.getRecommendationItems().get(indexOf);
        indexOfSelectedItem = indexOf;
    }

    /**
     * Neither the item nor the index is checked against the list.
     */
    public RecommendationsClickedEvent(@NonNull RecommendationList recommendationList, @NonNull RecommendationItem selectedRecommendation, int indexOfSelectedItem) {
        super(recommendationList);
        this.selectedRecommendation = selectedRecommendation;
        this.indexOfSelectedItem = indexOfSelectedItem;
    }

    public RecommendationItem getSelectedRecommendation() {
        return selectedRecommendation;
    }

    public void setSelectedRecommendation(RecommendationItem selectedRecommendation) {
        this.selectedRecommendation = selectedRecommendation;
    }

    /**
     * Adds the recs_item_selected value to array.
     */
    @Override
    public JSONArray getCustomContent() {
        JSONArray jsonArray = super.getCustomContent();

        String selectedItemValue = getSelectedItemContent();
        JSONObject selectedItemObject = getJsonObject(KEY_SELECTED_ITEM, selectedItemValue);
        tryPutValue(selectedItemObject, jsonArray);

        return jsonArray;
    }

    /**
     * Example: index 2 and item (site s, id 7, type a) with no extra columns give "2,s,7,a". The
     * values use the same column order as each row in the base items string.
     */
    private String getSelectedItemContent() {
        List<String> values = getValuesFromRecommendation(this.selectedRecommendation);
        if (values != null && !values.isEmpty()) {
            List<String> items = new ArrayList<>();
            items.add(String.valueOf(indexOfSelectedItem));
            items.addAll(values);

            return TextUtils.join(",", items);
        } else {
            return "";
        }
    }

    @Override
    public String getType() {
        return "recs_clicked";
    }

}
