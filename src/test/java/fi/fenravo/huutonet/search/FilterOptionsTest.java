/*
 * Checks FilterOptions.isFilterSet. It is false for fresh options, for a text query with the
 * default values, and after reset. It is true for a price cap, a seller or a non-default sort.
 */
package fi.fenravo.huutonet.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * FilterOptions.isFilterSet, which lights the active-filter indicator: defaults count as unset.
 */
public class FilterOptionsTest {

    @Test
    public void defaultsAreUnsetAndEachChosenFilterIsSet() {
        FilterOptions options = new FilterOptions();
        assertFalse(options.isFilterSet());
        // A text query alone does not count as a filter, and neither do the values "hits", "none"
        // and -1 set next.
        options.query = "sohva";
        options.sortBy = "hits";
        options.condition = "none";
        options.secCategory = -1;
        assertFalse(options.isFilterSet());
        options.reset();
        assertFalse(options.isFilterSet());

        options.priceMax = 100;
        assertTrue(options.isFilterSet());
        // Each case starts from reset, so only one option is set at a time.
        options.reset();
        options.seller = "1004";
        assertTrue(options.isFilterSet());
        options.reset();
        options.sortBy = "lowprice";
        assertTrue(options.isFilterSet());
    }
}
