/*
 * A region's name and value, whose string form is just the name.
 */
package fi.fenravo.huutonet.model;

public class Region extends JsonModel {

    public String name;
    public String value;

    public String toString() {
        return this.name;
    }

}
