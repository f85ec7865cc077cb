/*
 * Holds a three-level category tree and flattens it on demand for the UI. Each flattening walk
 * also sets depth, isMainCategory and parent on the nodes it visits, so parent lookups depend on a
 * walk having run. Both flat lists are built once and cached, so later changes to categories do
 * not show up in them.
 */
package fi.fenravo.huutonet.model;

import java.util.ArrayList;
import java.util.List;

public class Categories extends JsonModel {

    public String title;
    public String updated;

    /**
     * Cache for getMainAndSectionCategories, holding levels one and two.
     */
    List<Category> flatlist;
    /**
     * Cache for getAllCategories, holding all three levels.
     */
    List<Category> allCategoryList;

    public List<Category> categories;

    public List<Category> getMainCategories() {
        if(categories == null ){
            return new ArrayList<Category>();
        }
        return categories;
    }

    /**
     * Third-level nodes get parent and depth set but are left out of the list. For example, main A
     * with child B and grandchild C yields [A, B], while C still links to B.
     */
    public List<Category> getMainAndSectionCategories() {
        if (categories == null) {
            return new ArrayList<Category>();
        }

        if (flatlist == null) {
            flatlist = new ArrayList<Category>();
            // ui needs flat list to handle open states and item positions
            for (Category mainCat : categories) {
                mainCat.isMainCategory = true;
                mainCat.depth = 1;
                flatlist.add(mainCat);

                for (Category cat : mainCat.getSubCategories()) {
                    cat.parent = mainCat;
                    cat.depth = 2;
                    flatlist.add(cat);
                    for (Category subCat : cat.getSubCategories()) {
                        subCat.parent = cat;
                        subCat.depth = 3;
                    }
                }
            }
        }
        return flatlist;

    }

    /**
     * Pre-order listing: each main category, then each child followed by its own children, giving
     * A, B, C for that tree.
     */
    public List<Category> getAllCategories() {
        if (categories == null) {
            return new ArrayList<Category>();
        }

        if (allCategoryList == null) {
            allCategoryList = new ArrayList<Category>();
            // ui needs flat list to handle open states and item positions
            for (Category mainCat : categories) {
                mainCat.isMainCategory = true;
                mainCat.depth = 1;
                allCategoryList.add(mainCat);

                for (Category cat : mainCat.getSubCategories()) {
                    cat.parent = mainCat;
                    cat.depth = 2;
                    allCategoryList.add(cat);
                    for (Category subCat : cat.getSubCategories()) {
                        subCat.parent = cat;
                        subCat.depth = 3;
                        allCategoryList.add(subCat);
                    }
                }
            }
        }
        return allCategoryList;
    }

    /**
     * Searches depth first and returns the first node with the id, checking a main category before
     * its descendants.
     */
    public Category findCagetoryById(int id) {

        if (categories == null) {
            return null;
        }
        for (Category mainCat : categories) {
            if (id == mainCat.id) {
                return mainCat;
            }
            for (Category cat : mainCat.getSubCategories()) {
                if (id == cat.id) {
                    return cat;
                }
                for (Category subCat : cat.getSubCategories()) {
                    if (id == subCat.id) {
                        return subCat;
                    }
                }
            }
        }
        return null;
    }

    public Category findMainCategoryForCategoryName(String name) {
        // Calling getAllCategories here also sets every parent link that lookForParent climbs.
        if (getAllCategories() == null || getAllCategories().isEmpty()) {
            return null;
        }
        for (Category category : getAllCategories()) {
            // Matches either the raw name or the title, and the first hit in tree order wins.
            if (name.equals(category.name) || name.equals(category.title)) {
                return lookForParent(category);
            }
        }
        return null;
    }

    /**
     * Follows parent links up to the node that has none, which is the main category.
     */
    private Category lookForParent(Category category) {
        if (category.parent == null) {
            return category;
        }
        return lookForParent(category.parent);
    }

}
