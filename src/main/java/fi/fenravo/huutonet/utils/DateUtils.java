package fi.fenravo.huutonet.utils;

import android.content.res.Resources;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Item;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.util.Locale;

/**
 * Conversions between the API's ISO-8601 times and display texts, and time differences. Display
 * forms are in Finnish and in the device's time zone.
 */
public final class DateUtils {

    private static final Locale FINNISH = new Locale("fi", "FI");

    /**
     * Date only, e.g. "3.6.2024".
     */
    private static final DateTimeFormatter BASIC_FORMAT = DateTimeFormat.forPattern("d.M.yyyy").withLocale(FINNISH);

    /**
     * Date and time, e.g. "3.6.2024 14:05".
     */
    private static final DateTimeFormatter LONG_FORMAT = DateTimeFormat.forPattern("d.M.yyyy HH:mm").withLocale(FINNISH);

    /**
     * Weekday, date and time, e.g. "maanantai 3.6.2024 klo 14:05".
     */
    private static final DateTimeFormatter FULL_FORMAT = DateTimeFormat.forPattern("EEEE d.M.yyyy 'klo' HH:mm").withLocale(FINNISH);

    private static final long SECONDS_IN_MINUTE = 60L;
    private static final long SECONDS_IN_HOUR = 60L * SECONDS_IN_MINUTE;
    private static final long SECONDS_IN_DAY = 24L * SECONDS_IN_HOUR;

    private DateUtils() {
    }

    /**
     * Difference between two times, split into whole days, the hours left over after the days and
     * the minutes left over after the hours; 1 day 2 h 3 min is days 1, hours 2, minutes 3 and
     * totalSeconds 93780. All parts are magnitudes: isNegative tells that the end is before the
     * start.
     */
    public static class DateDiffResult {
        public long days;
        public long hours;
        public long minutes;
        public long totalSeconds;
        public boolean isNegative;
    }

    /**
     * @return start to end, split as DateDiffResult describes
     */
    public static DateDiffResult calculateDateDiff(DateTime start, DateTime end) {
        long diffSeconds = (end.getMillis() - start.getMillis()) / 1000L;
        DateDiffResult result = new DateDiffResult();
        result.isNegative = diffSeconds < 0;
        result.totalSeconds = Math.abs(diffSeconds);
        result.days = result.totalSeconds / SECONDS_IN_DAY;
        result.hours = (result.totalSeconds % SECONDS_IN_DAY) / SECONDS_IN_HOUR;
        result.minutes = (result.totalSeconds % SECONDS_IN_HOUR) / SECONDS_IN_MINUTE;
        return result;
    }

    /**
     * Both times in ISO-8601.
     */
    public static DateDiffResult calculateDateDiff(String startIso, String endIso) {
        return calculateDateDiff(new DateTime(startIso), new DateTime(endIso));
    }

    /**
     * From now to the given ISO-8601 time; negative once the time has passed.
     */
    public static DateDiffResult calculateDateDiffFromNow(String iso) {
        return calculateDateDiff(DateTime.now(), new DateTime(iso));
    }

    /**
     * ISO-8601 with milliseconds and offset, e.g. "2024-06-03T14:05:00.000+03:00", which
     * {@code new DateTime(String)} reads back.
     */
    public static String convertToISO(DateTime dateTime) {
        return ISODateTimeFormat.dateTime().print(dateTime);
    }

    /**
     * @return false for a null or empty time
     */
    public static boolean isInFuture(String iso) {
        return !Strings.isNullOrEmpty(iso) && new DateTime(iso).isAfterNow();
    }

    /**
     * @return false for a null or empty time
     */
    public static boolean isInPast(String iso) {
        return !Strings.isNullOrEmpty(iso) && new DateTime(iso).isBeforeNow();
    }

    /**
     * @return date only, or "" for a null or empty time
     */
    public static String convertISOtoBasic(String iso) {
        return format(iso, BASIC_FORMAT);
    }

    /**
     * @return date and time, or "" for a null or empty time
     */
    public static String convertISOtoLong(String iso) {
        return format(iso, LONG_FORMAT);
    }

    /**
     * @return weekday, date and time, or "" for a null or empty time
     */
    public static String convertISOtoFull(String iso) {
        return format(iso, FULL_FORMAT);
    }

    /**
     * True when the item is still open and closes within 24 hours (exactly 24 h included).
     */
    public static boolean isItemClosingWithinOneDay(Item item) {
        if (item == null || Strings.isNullOrEmpty(item.closingTime) || item.isClosed()) {
            return false;
        }
        DateDiffResult diff = calculateDateDiffFromNow(item.closingTime);
        return !diff.isNegative && diff.totalSeconds <= SECONDS_IN_DAY;
    }

    /**
     * Time left until the item closes, e.g. "2 pv 5 h", "5 h 30 min" or "12 min" with the
     * abbreviations from resources. A closing time already passed gives the closing date and time,
     * and a missing one gives "".
     */
    public static String getRemainingTimeText(Item item, Resources resources) {
        if (item == null || Strings.isNullOrEmpty(item.closingTime)) {
            return "";
        }
        DateDiffResult diff = calculateDateDiffFromNow(item.closingTime);
        if (diff.isNegative) {
            return convertISOtoLong(item.closingTime);
        }
        String day = resources.getString(R.string.day_abbreviation);
        String hour = resources.getString(R.string.hour_abbreviation);
        String min = resources.getString(R.string.min_abbreviation);
        if (diff.days > 0) {
            return diff.days + " " + day + " " + diff.hours + " " + hour;
        } else if (diff.hours > 0) {
            return diff.hours + " " + hour + " " + diff.minutes + " " + min;
        }
        return diff.minutes + " " + min;
    }

    private static String format(String iso, DateTimeFormatter formatter) {
        if (Strings.isNullOrEmpty(iso)) {
            return "";
        }
        return formatter.print(new DateTime(iso));
    }
}
