/*
 * An offer reply that counts as successful when a self link is present, rather than an item link.
 */
package fi.fenravo.huutonet.model;

@SuppressWarnings("UnusedDeclaration")
public class MakeOfferResponse extends ItemResponse {

    public boolean wasSuccessful() {
        return links != null && links.self != null;
    }

}
