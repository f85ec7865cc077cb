/*
 * Krux transformer for seller contacts; every event gets the constant page name, as the event
 * carries no fields of its own.
 */
package fi.fenravo.kit.sanomakit_analytics_krux;

import android.support.annotation.NonNull;

import fi.fenravo.kit.sanomakit_analytics_base.events.ContactSellerEvent;

/**
 * Seller contacts become page views named "contact-seller".
 */
class KruxContactSellerEventTransformer extends KruxBaseEventTransformer<ContactSellerEvent> {

    private static final String PAGE_NAME = "contact-seller";

    /**
     * Strict mode is passed straight to the base transformer.
     */
    KruxContactSellerEventTransformer(boolean isStrictMode) {
        super(isStrictMode);
    }

    @Override
    String getPageName(@NonNull ContactSellerEvent event) {
        return PAGE_NAME;
    }
}
