package fi.fenravo.huutonet.utils;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Euro amounts in the Finnish form: decimal comma, digits grouped by a no-break space and the sign
 * after the amount, e.g. "1 234,50 €".
 */
public final class CurrencyUtils {

    private static final char DECIMAL_SEPARATOR = ',';
    private static final char GROUPING_SEPARATOR = '\u00a0';
    private static final String EURO_SUFFIX = "\u00a0€";
    private static final int MAX_DECIMALS = 2;

    private CurrencyUtils() {
    }

    /**
     * Tidies typed text into a decimal with a comma: a point becomes a comma, anything but digits
     * and the first comma is dropped, and at most two decimals are kept ("12.5x0" gives "12,50").
     * Formatting its own result changes nothing.
     */
    public static String formatAsEuropeanCurrency(CharSequence text) {
        StringBuilder result = new StringBuilder();
        int commaAt = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.' || c == DECIMAL_SEPARATOR) {
                if (commaAt < 0) {
                    commaAt = result.length();
                    result.append(DECIMAL_SEPARATOR);
                }
            } else if (c >= '0' && c <= '9') {
                if (commaAt < 0 || result.length() - commaAt <= MAX_DECIMALS) {
                    result.append(c);
                }
            }
        }
        return result.toString();
    }

    private static java.text.DecimalFormat createFormat(String pattern, boolean grouping) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setDecimalSeparator(DECIMAL_SEPARATOR);
        symbols.setGroupingSeparator(GROUPING_SEPARATOR);
        java.text.DecimalFormat format = new java.text.DecimalFormat(pattern, symbols);
        format.setGroupingUsed(grouping);
        return format;
    }

    /**
     * Euro texts that leave out the cents of whole amounts: "10 €" but "10,50 €".
     */
    public static final class SmartDecimalFormat {

        private SmartDecimalFormat() {
        }

        public static String getEuro(double amount) {
            String pattern = Math.round(amount * 100) % 100 == 0 ? "#,##0" : "#,##0.00";
            return createFormat(pattern, true).format(amount) + EURO_SUFFIX;
        }

        /**
         * @param amount a number as the API sends it, e.g. "12.50"
         */
        public static String getEuro(String amount) {
            return getEuro(Double.parseDouble(amount));
        }

        /**
         * Reads a euro text back: "1 234,50 €" and "1234.5" both give 1234.5.
         *
         * @return null when the text holds no number
         */
        public static Double toDoubleFromEuro(String text) {
            String plain = text.replace("€", "").replace(GROUPING_SEPARATOR, ' ').replace(" ", "")
                    .replace(DECIMAL_SEPARATOR, '.');
            try {
                return Double.valueOf(plain);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Euro texts that always show two decimals.
     */
    public static final class DecimalFormat {

        private DecimalFormat() {
        }

        /**
         * @return e.g. "1 234,50 €"
         */
        public static String getEuro(double amount) {
            return createFormat("#,##0.00", true).format(amount) + EURO_SUFFIX;
        }

        /**
         * The number alone, as typed into an amount field: e.g. "1234,50".
         */
        public static String getBasic(double amount) {
            return createFormat("0.00", false).format(amount);
        }

        /**
         * For URL parameters: a point, no grouping and no sign, e.g. "1234.50".
         */
        public static String getURLSafeEuro(double amount) {
            return String.format(Locale.ROOT, "%.2f", amount);
        }
    }
}
