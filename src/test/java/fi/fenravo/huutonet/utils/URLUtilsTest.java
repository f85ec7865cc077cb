/*
 * Checks two URLUtils helpers on fixed inputs: building a query string from an ordered map, and
 * reading the integer at the end of a path or full URL.
 */
package fi.fenravo.huutonet.utils;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class URLUtilsTest {

    @Test
    public void encodesValuesOnlyAndDropsNulls() {
        // LinkedHashMap keeps insertion order, so the expected strings can list words before
        // deliveryMethods[0]. The null-valued category must be left out entirely.
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("words", "vanha tuoli, puu");
        parameters.put("deliveryMethods[0]", "pickup");
        parameters.put("category", null);

        // Only values are encoded (space to +, comma to %2C) and the key's brackets stay literal.
        // The one-argument form prefixes ?, false omits it, and an empty map gives "" with no ?.
        assertEquals("?words=vanha+tuoli%2C+puu&deliveryMethods[0]=pickup", URLUtils.encodeUrlParameters(parameters));
        assertEquals("words=vanha+tuoli%2C+puu&deliveryMethods[0]=pickup", URLUtils.encodeUrlParameters(parameters, false));
        assertEquals("", URLUtils.encodeUrlParameters(new LinkedHashMap<String, String>()));
    }

    @Test
    public void readsTheIdAtTheEndOfALink() {
        assertEquals(1000, URLUtils.getIntegerAtEndOfPath("/v1/items/1000/"));
        assertEquals(42, URLUtils.getIntegerAtEndOfPath("http://127.0.0.1:8080/v1/users/42"));
        // With no number after the last slash the result is 0, not an exception.
        assertEquals(0, URLUtils.getIntegerAtEndOfPath("/v1/items/"));
    }
}
