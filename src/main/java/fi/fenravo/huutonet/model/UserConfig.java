/*
 * Per-user limits for listing items, read from the item section of the config: how many days a
 * sale may stay open, by sale type, and how many images it may have. Each limit falls back to a
 * built-in default when its section or rule is absent.
 */
package fi.fenravo.huutonet.model;

public class  UserConfig extends JsonModel {

    /**
     * Fallbacks used when the config lacks a rule. All three sale types share the 14-day default.
     */
    private static final int DEFAULT_IMAGES_MAX = 1;
    private static final int DEFAULT_OPEN_DAYS_MAX = 14;
    private static final int DEFAULT_OPEN_DAYS_MAX_HYBRID = DEFAULT_OPEN_DAYS_MAX;
    private static final int DEFAULT_OPEN_DAYS_MAX_BUY_NOW = DEFAULT_OPEN_DAYS_MAX;
    private static final int DEFAULT_OPEN_DAYS_MAX_AUCTION = DEFAULT_OPEN_DAYS_MAX;

    public class ValidationRule {
        public int max;
        public int min;
        public String isAllowed;
        public String isRequired;
    }

    public class OpenDays {
        public ValidationRule hybrid;
        public ValidationRule buyNow;
        public ValidationRule auction;
    }

    public class Config {
        public OpenDays openDays;
        public ValidationRule image;
    }

    /**
     * The item section of the config that both limits read. When it is null, every lookup returns
     * a default.
     */
    public Config item;

    /**
     * Each branch returns the configured max when its rule is present, else its fallback; any
     * other saleType, including null, reaches the final default.
     */
    public int getOpenDaysMax(String saleType) {
        // A missing item section or openDays gives 14 without looking at saleType.
        if(item == null || item.openDays == null) {
            return DEFAULT_OPEN_DAYS_MAX;
        } else if("hybrid".equals(saleType)) {
            // A present rule returns its max as received, even if that is 0.
            return item.openDays.hybrid != null ? item.openDays.hybrid.max : DEFAULT_OPEN_DAYS_MAX_HYBRID;
        } else if("buy-now".equals(saleType)) {
            return item.openDays.buyNow != null ? item.openDays.buyNow.max : DEFAULT_OPEN_DAYS_MAX_BUY_NOW;
        } else if("auction".equals(saleType)) {
            return item.openDays.auction != null ? item.openDays.auction.max : DEFAULT_OPEN_DAYS_MAX_AUCTION;
        }
        return DEFAULT_OPEN_DAYS_MAX;
    }

    public int getImagesMax() {
        // Gives 1 image when no image rule is configured, and the rule's max when one is.
        return item != null && item.image != null ? item.image.max : DEFAULT_IMAGES_MAX;
    }

}
