/*
 * Draft creation reply; an id that is zero or negative counts as failure.
 */
package fi.fenravo.huutonet.model;

public class CreateDraftResponse extends JsonModel {

    public int id;

    public boolean wasSuccessful() {
        return id > 0;
    }
}
