/*
 * Checks pure data-layer rules with Robolectric: how ErrorMapper turns server Error objects into
 * typed exceptions with resource messages, SessionManager's token check, DateUtils and
 * CurrencyUtils conversions in both directions, and the search parameters RequestFactory builds.
 * Each test calls these static helpers directly with the application context. The helpers error
 * and assertMaps build and check one server error at a time, and the tests share no state beyond
 * the context.
 */
package fi.fenravo.huutonet.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.exeptions.AuthRequiredException;
import fi.fenravo.huutonet.exeptions.AuthenticationException;
import fi.fenravo.huutonet.exeptions.BidTooLowException;
import fi.fenravo.huutonet.exeptions.ErrorMapper;
import fi.fenravo.huutonet.exeptions.FieldValidationException;
import fi.fenravo.huutonet.exeptions.InvalidTokenException;
import fi.fenravo.huutonet.model.Error;
import fi.fenravo.huutonet.utils.CurrencyUtils;
import fi.fenravo.huutonet.utils.DateUtils;

/**
 * Rules of the data layer that every job rests on: server errors to exceptions, token expiry,
 * date and money conversions, search request paging.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest extends AppTestBase {

    /**
     * The application context supplies the string resources that ErrorMapper puts into exception
     * messages, and RequestFactory takes it as well.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverErrorsMapToTheAppsExceptions() {
        // Each case needs the exact exception class and the text of the given resource; the bid
        // error also carries a field name, "price".
        assertMaps("Invalid user or password.", null, AuthenticationException.class, R.string.error_auth_failed);
        assertMaps("invalid TOKEN.", null, InvalidTokenException.class, R.string.error_session_expired);
        assertMaps("User is not identified.", null, AuthRequiredException.class, R.string.error_auth_required);
        assertMaps("Bid is too low.", "price", BidTooLowException.class, R.string.error_bid_too_low);
        assertMaps("Something else.", null, RuntimeException.class, R.string.error_general);
        // A field validation error keeps the server's own text instead of a resource string, so it
        // cannot go through assertMaps and is checked by hand.
        try {
            ErrorMapper.handleError(error("Title is too short.", "title"), context);
            fail();
        } catch (FieldValidationException e) {
            assertEquals("Title is too short.", e.getMessage());
        }
        // An Error with no messages, and a null Error, must both return without throwing; any
        // exception here fails the test.
        ErrorMapper.handleError(new Error(), context);
        ErrorMapper.handleError(null, context);
    }

    @Test
    public void tokenValidForADayOrMoreIsNotExpired() {
        DateTime now = DateTime.now();
        // Here 26 hours and 5 minutes split into 1 day, 2 hours and 5 minutes: the hours and
        // minutes are what remains once whole days and hours are taken out.
        DateUtils.DateDiffResult diff = DateUtils.calculateDateDiff(now, now.plusHours(26).plusMinutes(5));
        assertEquals(1, diff.days);
        assertEquals(2, diff.hours);
        assertEquals(5, diff.minutes);
        assertTrue(SessionManager.isTokenValid("t", DateUtils.convertToISO(now.plusDays(2))));
        assertFalse(SessionManager.isTokenValid("t", DateUtils.convertToISO(now.minusMinutes(1))));
        // An empty token id is invalid even with an expiry two days ahead.
        assertFalse(SessionManager.isTokenValid("", DateUtils.convertToISO(now.plusDays(2))));
    }

    @Test
    public void datesAndMoneyConvertBothWays() {
        // Hour 9 and minute 5 test padding: the long form pads them to "09:05", while the basic
        // form leaves day and month unpadded as "7.3.2026".
        DateTime time = new DateTime(2026, 3, 7, 9, 5);
        String iso = DateUtils.convertToISO(time);
        // Comparing instants rather than strings lets the ISO text carry any offset, as long as it
        // names the same moment.
        assertEquals(time.getMillis(), new DateTime(iso).getMillis());
        assertEquals("7.3.2026", DateUtils.convertISOtoBasic(iso));
        assertEquals("7.3.2026 09:05", DateUtils.convertISOtoLong(iso));
        // A null date yields an empty string rather than an exception.
        assertEquals("", DateUtils.convertISOtoLong(null));

        String euro = CurrencyUtils.SmartDecimalFormat.getEuro(1234.5);
        // Finnish format: a no-break space groups thousands, a comma marks decimals and a no-break
        // space comes before the sign, so 1234.5 gives "1 234,50 €"; parsing that text returns
        // 1234.5.
        assertEquals("1\u00a0234,50\u00a0€", euro);
        assertEquals(1234.5, CurrencyUtils.SmartDecimalFormat.toDoubleFromEuro(euro), 0.001);
        // A whole amount drops its decimals, so 12 gives "12 €".
        assertEquals("12\u00a0€", CurrencyUtils.SmartDecimalFormat.getEuro(12));
        // Three decimals keep two, and the third is dropped, so "12.345" becomes "12,34" and not
        // "12,35".
        assertEquals("12,34", CurrencyUtils.formatAsEuropeanCurrency("12.345"));
        // The URL form uses a dot and always two decimals, so 12.5 gives "12.50".
        assertEquals("12.50", CurrencyUtils.DecimalFormat.getURLSafeEuro(12.5));
    }

    @Test
    public void searchRequestPagesAreOneBasedAfterTheFilters() {
        Map<String, String> filters = new HashMap<String, String>();
        filters.put("words", "sohva");
        filters.put("page", "9");
        // With offset 0 and limit 50 the request holds page "1", although the filters asked for
        // page "9": the paging values are written after the filters and override them.
        Map<String, String> params = RequestFactory.createSearchRequest(context, 0, 50, filters).getParameters();
        assertEquals("sohva", params.get("words"));
        assertEquals("1", params.get("page"));
        assertEquals("50", params.get("limit"));

        // A filter with a null value must be left out of the parameters altogether.
        filters.put("category", null);
        assertFalse(RequestFactory.createSearchHitsRequest(context, filters).getParameters().containsKey("category"));
    }

    /**
     * Compares with getClass, so a subclass of the expected type fails the test. fail throws an
     * AssertionError, which is not a RuntimeException, so a missing throw is not swallowed by the
     * catch.
     */
    private void assertMaps(String message, String field, Class<? extends RuntimeException> type, int text) {
        try {
            ErrorMapper.handleError(error(message, field), context);
            fail(message);
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
            assertEquals(context.getString(text), e.getMessage());
        }
    }

    /**
     * Builds a server Error with one message and an optional field name; a null field stands for
     * an error not tied to a form field.
     */
    private static Error error(String message, String field) {
        Error error = new Error();
        error.messages = Arrays.asList(message);
        error.field = field;
        return error;
    }
}
