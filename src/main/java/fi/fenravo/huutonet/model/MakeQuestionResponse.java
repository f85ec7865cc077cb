/*
 * A question reply that counts as successful when a self link is present, rather than an item
 * link.
 */
package fi.fenravo.huutonet.model;

public class MakeQuestionResponse extends ItemResponse {

    public boolean wasSuccessful() {
        return links != null && links.self != null;
    }
}
