/*
 * Small numeric helpers: decimal rounding, conversion of a nanosecond span to seconds, and string
 * parsing that returns a caller's default instead of throwing.
 */
package fi.fenravo.huutonet.utils;

public class NumberUtils
{
    /**
     * Scales by 10^places, rounds to a long and scales back: round(3.14159, 2) gives 314.159, then
     * 314, then 3.14.
     */
    public static double round(double value, int places)
    {
        if (places < 0) throw new IllegalArgumentException();

        long pow = (long) Math.pow(10, places);
        value *= pow;
        long tmp = Math.round(value);
        return (double) tmp / pow;
    }

    public static double durationInSeconds(long start, long end)
    {
        // Divides a nanosecond difference by 10^9 and keeps two decimals: 1,234,567,890 ns gives
        // 1.23.
        return round((double) (end - start) / 1000.0 / 1000.0 / 1000.0, 2);
    }

    public static int toInt(String value, int notAValueDefaultValue)
    {
        try
        {
            return Integer.valueOf(value);
        }
        catch (Exception e)
        {
            return notAValueDefaultValue;
        }
    }

    public static float toFloat(String value, float notAValueDefaultValue)
    {
        try
        {
            // Commas become dots, so "3,5" parses as 3.5; null or unparsable text yields the
            // default.
            value = value.replace(',', '.');
            return Float.valueOf(value);
        }
        catch (Exception e)
        {
            return notAValueDefaultValue;
        }
    }
}
