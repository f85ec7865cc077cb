/*
 * A search-hit summary with totals, promotions and result lists per region and per category, each
 * result carrying a count and a depth. Categories are returned sorted by count, largest first. An
 * empty promotions list is reported as null, just like a missing one.
 */
package fi.fenravo.huutonet.model;

import com.google.common.collect.ComparisonChain;

import java.util.Collections;
import java.util.List;

public class SearchHitsResponse extends JsonModel {

    public class Links {
        public String self;
        public String items;
    }

    public class Result implements Comparable<Result>{
        public String value;
        public String name;
        public int count;
        public int depth;
        public Links links;

        /**
         * Passing the other result's count first reverses the order, so counts 5 and 2 sort as 5
         * then 2. Results with equal counts compare as equal.
         */
        public int compareTo(Result result) {
            return ComparisonChain.start()
                .compare(result.count, this.count)
                .result();
        }
    }

    public class Results {
        public List<Result> region;
        public List<Result> categories;
    }

    public List<Item> promotions;
    public int totalCount;
    public String updated;
    public Links links;
    public Results results;

    public List<Item> getPromotions() {
        return promotions == null || promotions.isEmpty() ? null : promotions;
    }

    public List<SearchHitsResponse.Result> getCategories() {
        if(results != null && results.categories != null) {
            // Sorts the stored list in place, so every later reader of results.categories also
            // sees it sorted.
            Collections.sort(results.categories);
            return results.categories;
        }
        return null;
    }

}
