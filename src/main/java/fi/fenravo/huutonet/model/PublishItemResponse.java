/*
 * A publish reply whose item id is the received id field.
 */
package fi.fenravo.huutonet.model;

public class PublishItemResponse extends JsonModel {

    public int id;

    public int getItemId() {
        return id;
    }
}
