/*
 * Node of the category tree: subcategories come from the data, while Categories fills in parent,
 * depth and isMainCategory.
 */
package fi.fenravo.huutonet.model;

import java.util.ArrayList;
import java.util.List;

public class Category extends JsonModel {

    public int id;
    public String name;
    public String title;

    public List<Category> subcategories;

    public boolean isMainCategory;
    public int depth;

    public Category parent;

    /**
     * A missing list yields a new empty list each time, so anything added to it is not kept.
     */
    public List<Category> getSubCategories() {
        if(subcategories == null ){
            return new ArrayList<Category>();
        }
        return subcategories;
    }

    /**
     * Returns 0 until a Categories walk has linked a parent.
     */
    public int getParentId() {
        if (parent != null) {
            return parent.id;
        } else {
            return 0;
        }
    }

    /**
     * Prefers title, falling back to name.
     */
    public String getName() {
        if (title != null) {
            return title;
        } else {
            return name;
        }
    }
}
