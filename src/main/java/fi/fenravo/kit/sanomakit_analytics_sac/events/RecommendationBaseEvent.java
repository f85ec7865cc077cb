/*
 * Builds an event's custom content from a RecommendationList as a JSON array of {"key", "value"}
 * objects. The array holds, in order: site, context and algorithm; the list's custom values; its
 * details, with a prefix added to each key; the SAC backend custom parameters; and finally one
 * packed string describing all items. Custom values, details and parameters with an empty key or
 * value, or with one of the reserved list keys, are skipped. The items string is a small table: a
 * header row of field names taken from the first item, then one row per item, with cells joined by
 * "," and rows joined by "|". Subclasses supply getType and may append further entries to the
 * array.
 */
package fi.fenravo.kit.sanomakit_analytics_sac.events;

import android.text.TextUtils;
import android.util.Log;

import fi.fenravo.kit.sanomakit_analytics_base.backend.BackendType;
import fi.fenravo.kit.sanomakit_analytics_base.events.Event;
import fi.fenravo.kit.sanomakit_analytics_sac.model.RecommendationItem;
import fi.fenravo.kit.sanomakit_analytics_sac.model.RecommendationList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RecommendationBaseEvent extends Event {
    private static final String TAG = RecommendationBaseEvent.class.getName();

    private static final String KEY_SITE = "recs_site";
    private static final String KEY_CONTEXT = "recs_context";
    private static final String KEY_ALGORITHM = "recs_algorithm";
    private static final String KEY_DETAILS_PREFIX = "recs_details_";
    private static final String KEY_ITEM = "recs_items";
    private static final String KEY_SIT = "sit";
    private static final String KEY_CID = "cid";
    private static final String KEY_TYPE = "type";

    private RecommendationList recommendationList;
    /**
     * These keys are reserved for the fixed entries, so isValidKeyValue stops custom values,
     * details and parameters from duplicating them.
     */
    private List<String> notAllowedRecommendationListKeys = Arrays.asList(KEY_SITE, KEY_CONTEXT, KEY_ALGORITHM, KEY_ITEM);
    /**
     * These names are reserved for the first three columns of every item row, so map entries with
     * these keys are left out of both the header and the rows.
     */
    private List<String> notAllowedRecommendationItemKeys = Arrays.asList(KEY_SIT, KEY_CID, KEY_TYPE);

    public RecommendationBaseEvent(RecommendationList recommendationList) {
        this.recommendationList = recommendationList;
    }

    public RecommendationList getRecommendationList() {
        return recommendationList;
    }

    public void setRecommendationList(RecommendationList recommendationList) {
        this.recommendationList = recommendationList;
    }

    /**
     * @return A JSON array [{"key": site, "value": siteValue}, {"key": context, "value": contextValue} ...]
     */
    public JSONArray getCustomContent() {
        JSONArray jsonArray = new JSONArray();

        // A null list gives an empty array instead of an array of empty entries.
        if (recommendationList == null) {
            return jsonArray;
        }

        // These three entries are added even when the getter returns null. Android's
        // JSONObject.put removes the mapping for a null value, so the entry is left with only
        // "key".
        tryPutValue(getJsonObject(KEY_SITE, recommendationList.getSite()), jsonArray);

        tryPutValue(getJsonObject(KEY_CONTEXT, recommendationList.getContext()), jsonArray);

        tryPutValue(getJsonObject(KEY_ALGORITHM, recommendationList.getAlgorithm()), jsonArray);

        // Add custom key-value pairs to array.
        if (recommendationList.getCustomValues() != null && !recommendationList.getCustomValues().isEmpty()) {
           addRecommendationCustomValuesToArray(jsonArray);
        }

        // Add details to array.
        if (recommendationList.getDetails() != null && !recommendationList.getDetails().isEmpty()) {
            addRecommendationDetailsToArray(jsonArray);
        }

        // The same parameter map is also appended as extra columns in every item row through
        // getFieldNames and getValuesFromRecommendation.
        Map<String, String> customParameters = getCustomParameters(BackendType.SAC);
        if (customParameters != null && !customParameters.isEmpty()) {
            addBackendCustomParametersToArray(customParameters, jsonArray);
        }

        // items value
        String preparedItemsValue = getPreparedItems(recommendationList.getRecommendationItems());
        // When there are no items, preparedItemsValue is null, so this entry carries only "key".
        JSONObject preparedValueObject = getJsonObject(KEY_ITEM, preparedItemsValue);
        tryPutValue(preparedValueObject, jsonArray);

        return jsonArray;
    }

    private void addRecommendationCustomValuesToArray(JSONArray jsonArray) {
        for (Map.Entry<String, String> customValue : recommendationList.getCustomValues().entrySet()) {
            if (isValidKeyValue(customValue)) {
                JSONObject customValueObject = getJsonObject(customValue.getKey(), customValue.getValue());
                tryPutValue(customValueObject, jsonArray);
            }
        }
    }

    private void addRecommendationDetailsToArray(JSONArray jsonArray) {
        for (Map.Entry<String, String> detail : recommendationList.getDetails().entrySet()) {
            if (isValidKeyValue(detail)) {
                StringBuilder key = new StringBuilder(detail.getKey());
                // Detail "foo" becomes "recs_details_foo", while "recs_details_foo" is kept
                // unchanged. Validation in isValidKeyValue happens before the prefix is added.
                if (!key.toString().startsWith(KEY_DETAILS_PREFIX)) {
                    key.insert(0, KEY_DETAILS_PREFIX);
                }

                JSONObject detailObject = getJsonObject(key.toString(), detail.getValue());
                tryPutValue(detailObject, jsonArray);
            }
        }
    }

    private void addBackendCustomParametersToArray(Map<String, String> customParameters, JSONArray jsonArray) {
        for (Map.Entry<String, String> customParameter : customParameters.entrySet()) {
            if (isValidKeyValue(customParameter)) {
                JSONObject customParameterObject = getJsonObject(customParameter.getKey(), customParameter.getValue());
                tryPutValue(customParameterObject, jsonArray);
            }
        }
    }

    /**
     * Returns false for a null or empty key or value, and for any of the four reserved list keys.
     */
    private boolean isValidKeyValue(Map.Entry<String, String> entry) {
        return !TextUtils.isEmpty(entry.getKey()) &&
               !TextUtils.isEmpty(entry.getValue()) &&
               !notAllowedRecommendationListKeys.contains(entry.getKey());
    }

    /**
     * A null array or object is silently ignored.
     */
    void tryPutValue(JSONObject jsonObject, JSONArray jsonArray) {
        if (jsonArray == null || jsonObject == null) {
            return;
        }
        jsonArray.put(jsonObject);
    }

    /**
     * Used to create a json object in the form {"key": key, "value": value}
     *
     * @param key   value for "key"
     * @param value value for "value"
     * @return JSONObject to be added to a JSONArray
     */
    JSONObject getJsonObject(String key, Object value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", key);
            jsonObject.put("value", value);
        } catch (JSONException e) {
            // On failure, the object is returned with whatever was put before the exception.
            Log.e(TAG, "Failed to add key: %s to JSON.", e);
        }

        return jsonObject;
    }

    /**
     * Returns null for a null or empty list. Example: items (s1, 1, t) and (s2, 2, u) with no
     * custom values or parameters give "sit,cid,type|s1,1,t|s2,2,u". The header uses only the
     * first item's custom-value keys, while each row uses its own item's values. Columns therefore
     * line up only when every item's map has the same keys in the same iteration order.
     */
    private String getPreparedItems(List<RecommendationItem> recommendationItems) {
        String preparedItemsValue = null;
        if (recommendationItems != null && !recommendationItems.isEmpty()) {
            // The extra slot is for the header row.
            List<List<String>> rows = new ArrayList<>(recommendationItems.size() + 1);
            List<String> fieldNames = getFieldNames(recommendationItems.get(0));
            rows.add(fieldNames);

            for (RecommendationItem recommendationItem : recommendationItems) {
                List<String> valuesFromRecommendation = getValuesFromRecommendation(recommendationItem);
                rows.add(valuesFromRecommendation);
            }

            List<String> joined = new ArrayList<>();
            for (List<String> row : rows) {
                String joinedRow = TextUtils.join(",", row);
                joined.add(joinedRow);
            }
            preparedItemsValue = TextUtils.join("|", joined);
        }
        return preparedItemsValue;
    }

    private List<String> getFieldNames(RecommendationItem recommendationItem) {
        List<String> fieldNames = new ArrayList<>();
        fieldNames.add("sit");
        fieldNames.add("cid");
        fieldNames.add("type");

        Map<String, String> customValues = recommendationItem.getCustomValues();
        addValues(customValues, fieldNames);

        Map<String, String> params = getCustomParameters(BackendType.SAC);
        addValues(params, fieldNames);

        return fieldNames;
    }

    List<String> getValuesFromRecommendation(RecommendationItem recommendationItem) {
        List<String> values = new ArrayList<>();

        values.add(recommendationItem.getSite());
        values.add(recommendationItem.getItemId());
        values.add(recommendationItem.getType());

        Map<String, String> customValues = recommendationItem.getCustomValues();
        addMapValues(customValues, values);

        Map<String, String> params = getCustomParameters(BackendType.SAC);
        addMapValues(params, values);

        return values;
    }

    /**
     * Add the keys of the map to the list, skipping the reserved item keys.
     *
     * @param params map whose keys are added to list
     * @param values list to which keys are added
     */
    private void addValues(Map<String, String> params, List<String> values) {
        if (params == null || params.isEmpty()) {
            return;
        }
        Set<String> keys = params.keySet();
        for (String key : keys) {
            if (notAllowedRecommendationItemKeys.contains(key)) {
                continue;
            }

            values.add(key);
        }
    }

    /**
     * Add the values of the map to the list, skipping entries with reserved item keys.
     *
     * @param params map whose values are added to list
     * @param values list to which values are added
     */
    private void addMapValues(Map<String, String> params, List<String> values) {
        if (params == null || params.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (notAllowedRecommendationItemKeys.contains(entry.getKey())) {
                continue;
            }

            values.add(entry.getValue());
        }
    }

    /**
     * Each subclass returns the event type string.
     */
    public abstract String getType();
}
