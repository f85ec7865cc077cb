/*
 * Holds the search filter values as public fields. isFilterSet reports whether any of them differs
 * from its neutral value, and reset puts every field back to that neutral state.
 */
package fi.fenravo.huutonet.search;

import com.google.common.base.Strings;

public class FilterOptions {
    public String query;
    public String sortBy;

    public int secCategory;
    public int subCategory;

    public String location;
    public String region;

    public double priceMin;
    public double priceMax;

    public String seller;
    public String condition;

    /**
     * The query is never checked. The neutral values are: null or empty strings, sort "hits",
     * condition "none", zero or lower prices and categories, and priceMax of 0 or
     * Double.MAX_VALUE. A category of -1 ("All") counts as unset.
     */
    public boolean isFilterSet() {
        if (!Strings.isNullOrEmpty(sortBy) && !sortBy.equals("hits")) {
            return true;
        }

        if (!Strings.isNullOrEmpty(location)) {
            return true;
        }

        if (!Strings.isNullOrEmpty(condition) && !condition.equals("none")) {
            return true;
        }

        if (!Strings.isNullOrEmpty(region)) {
            return true;
        }

        if (!Strings.isNullOrEmpty(seller)) {
            return true;
        }

        if (priceMin > 0) {
            return true;
        }

        if (priceMax > 0 && priceMax < Double.MAX_VALUE) {
            return true;
        }

        if (secCategory > 0) {
            return true;
        }

        if (subCategory > 0) {
            return true;
        }

        return false;
    }

    public void reset() {
        this.sortBy = null;
        this.query = null;
        this.location = null;
        this.region = null;
        this.condition = null;
        this.seller = null;
        this.secCategory = 0;
        this.subCategory = 0;
        this.priceMin = 0;
        // Unlike a new instance, where priceMax defaults to 0, reset marks "no upper limit" with
        // Double.MAX_VALUE. isFilterSet treats both as unset.
        this.priceMax = Double.MAX_VALUE;
    }
}
