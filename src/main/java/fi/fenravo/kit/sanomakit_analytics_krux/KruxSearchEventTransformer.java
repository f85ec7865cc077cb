/*
 * Krux transformer for searches; the page name is fixed, so the search terms and category never
 * appear in it.
 */
package fi.fenravo.kit.sanomakit_analytics_krux;

import android.support.annotation.NonNull;

import fi.fenravo.kit.sanomakit_analytics_base.events.SearchView;

/**
 * Searches become page views named "search".
 */
class KruxSearchEventTransformer extends KruxBaseEventTransformer<SearchView> {

    private static final String PAGE_NAME = "search";

    /**
     * Passes strict mode on unchanged.
     */
    KruxSearchEventTransformer(boolean isStrictMode) {
        super(isStrictMode);
    }

    @Override
    String getPageName(@NonNull SearchView event) {
        return PAGE_NAME;
    }
}
