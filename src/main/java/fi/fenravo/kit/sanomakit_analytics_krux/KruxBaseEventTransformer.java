/*
 * Builds the page-attribute Bundle shared by every Krux event. The event's info value is stored as
 * its ordinal, and each Leiki keyword list is joined with commas under a short key. Custom
 * parameters for the Krux backend are added with a "cp_" prefix, and empty items are skipped.
 */
package fi.fenravo.kit.sanomakit_analytics_krux;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import fi.fenravo.kit.sanomakit_analytics_base.backend.BackendType;
import fi.fenravo.kit.sanomakit_analytics_base.events.Event;
import fi.fenravo.kit.sanomakit_base.SKLogger;

import java.util.List;
import java.util.Map;

/**
 * Base class for all transformations that related to a specific element. Can transform pageAttributes that is common
 * to all event from an event.
 *
 * @param <E> Class type of event to transform, e.g ArticleView.class
 */
abstract class KruxBaseEventTransformer<E extends Event> extends KruxEventTransformer<E> {

    private static final String PREFIX_CUSTOM_PARAMETER = "cp_";

    KruxBaseEventTransformer(boolean isStrictMode) {
        super(isStrictMode);
    }

    @Override
    Bundle getPageAttributesFromEvent(@NonNull E event) {
        Bundle bundle = new Bundle();

        if (event.getInfo() != null) {
            // Stores the enum ordinal, so the sent number depends on the enum's declaration order.
            bundle.putInt("info", event.getInfo().ordinal());
        }

        if (event.getLeikiInformation() != null) {
            // Each list is written only when non-empty; null or empty lists are skipped with a
            // warning.
            addItemToBundle(bundle, "kwLoc", event.getLeikiInformation().getLeikiLocation());
            addItemToBundle(bundle, "kwComp", event.getLeikiInformation().getLeikiCompany());
            addItemToBundle(bundle, "kwInd", event.getLeikiInformation().getLeikiIndustry());
            addItemToBundle(bundle, "kwCont", event.getLeikiInformation().getLeikiContent());
            addItemToBundle(bundle, "kwIab2", event.getLeikiInformation().getLeikiIAB());
            addItemToBundle(bundle, "brandsf", event.getLeikiInformation().getLeikiSmartSegments());
        }

        // Strict mode is passed through so the event decides which custom parameters to return.
        Map<String, String> customParameters = event.getCustomParameters(BackendType.KRUX, isStrictMode);
        if (customParameters != null && !customParameters.isEmpty()) {
            for (Map.Entry<String, String> entry : customParameters.entrySet()) {
                addCustomItemToBundle(bundle, entry.getKey(), entry.getValue());
            }
        }

        return bundle;
    }

    void addItemToBundle(Bundle bundle, String targetKey, List<String> value) {
        if (value == null || value.isEmpty()) {
            SKLogger.log(SKLogger.LogType.WARNING, "Values are null or empty for " + targetKey);
            return;
        }

        // For example ["a","b"] is stored as "a,b".
        bundle.putString(targetKey, TextUtils.join(",", value));
    }

    private void addCustomItemToBundle(Bundle bundle, String targetKey, String value) {
        // Entries with an empty key or value are skipped silently.
        if (TextUtils.isEmpty(targetKey) || TextUtils.isEmpty(value)) {
            return;
        }
        // For example key "foo" is stored as "cp_foo".
        bundle.putString(PREFIX_CUSTOM_PARAMETER + targetKey, value);
    }
}
