/*
 * Krux transformer for job applications; every application gets the same fixed page name, whatever
 * the event holds.
 */
package fi.fenravo.kit.sanomakit_analytics_krux;

import android.support.annotation.NonNull;

import fi.fenravo.kit.sanomakit_analytics_base.events.ApplyJobEvent;

/**
 * Job applications become page views named "apply-job".
 */
class KruxApplyJobEventTransformer extends KruxBaseEventTransformer<ApplyJobEvent> {

    private static final String PAGE_NAME = "apply-job";

    /**
     * The strict-mode flag is handed to the base transformer unchanged.
     */
    KruxApplyJobEventTransformer(boolean isStrictMode) {
        super(isStrictMode);
    }

    @Override
    String getPageName(@NonNull ApplyJobEvent event) {
        return PAGE_NAME;
    }
}
