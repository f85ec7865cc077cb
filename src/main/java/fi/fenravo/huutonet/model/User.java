/*
 * A user's profile as parsed from JSON, with address, roles and links and the nested favorites,
 * sales, purchases, feedbacks and config. Helper methods derive login state, which contact fields
 * are missing, a printable address, and counts from the nested models. Absent parts are treated as
 * zero or empty. Favorite changes are passed to the nested Favorites, which is created on the
 * first add. Role checks are plain membership tests on the roles list.
 */
package fi.fenravo.huutonet.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class User extends JsonModel {

    public class Links {
        public String self;
    }

    public class Address {

        public String fullname;
        public String email;
        public String telephone;
        public String mobile;
        public String street;
        public String zip;
        public String town;

    }

    public Address address;
    public int id;
    public String updated;
    public String lastLogin;
    public String username;
    public String usertype;
	public List<String> roles;
    public Links links;
	public Favorites favorites;
	public Sales sales;
	public Purchases purchases;
	public Feedbacks feedbacks;
    public UserConfig userConfig;
	public String description;

    /**
     * Starts id at 0, so a user built without data reads as logged out.
     */
    public User() {
        id = 0;
    }

    /**
     * A positive id and a non-empty username are both required.
     */
    public boolean isUserLoggedIn() {
        return id > 0 && !Strings.isNullOrEmpty(username);
    }

    /**
     * True when at least one contact field is reported missing. A logged-out user never counts as
     * missing any.
     */
    public boolean isContactInfoMissing() {
        List<String> missingFields = getMissingContactInfoFields();
        return missingFields != null && missingFields.size() > 0 ? true : false;
    }

    /**
     * A logged-out user gets an empty list. Otherwise each absent address part adds its key, and
     * the phone counts as present if either telephone or mobile is set. With no address at all,
     * phonenumber, street, zip and town are all returned.
     */
    public List<String> getMissingContactInfoFields() {
        List<String> missingFields = new ArrayList<String>();
        if(!isUserLoggedIn()) {
            return missingFields;
        }
        if(address == null || (Strings.isNullOrEmpty(address.telephone)
                                && Strings.isNullOrEmpty(address.mobile))) {
            missingFields.add("phonenumber");
        }
        if(address == null || Strings.isNullOrEmpty(address.street)) {
            missingFields.add("street");
        }
        if(address == null || Strings.isNullOrEmpty(address.zip)) {
            missingFields.add("zip");
        }
        if(address == null || Strings.isNullOrEmpty(address.town)) {
            missingFields.add("town");
        }
        return missingFields;
    }

    /**
     * Joins only the non-empty parts, in this order: name, street, zip and town on one line
     * followed by a blank line, then email, telephone and mobile. With only zip "00100" and town
     * "Town" set, the result is "00100 Town" followed by two newlines.
     */
    public String getAddressAsString() {
        if(address != null) {
            StringBuilder sb = new StringBuilder();
            if(!Strings.isNullOrEmpty(address.fullname)) {
                sb.append(address.fullname);
                sb.append('\n');
            }
            if(!Strings.isNullOrEmpty(address.street)) {
                sb.append(address.street);
                sb.append('\n');
            }

            // If town is empty, the zip ends with a space and no line break, so the email follows
            // on the same line.
            if(!Strings.isNullOrEmpty(address.zip)) {
                sb.append(address.zip);
                sb.append(' ');
            }
            if(!Strings.isNullOrEmpty(address.town)) {
                sb.append(address.town);
                sb.append('\n');
                sb.append('\n');
            }

            if(!Strings.isNullOrEmpty(address.email)) {
                sb.append(address.email);
                sb.append('\n');
            }
            if(!Strings.isNullOrEmpty(address.telephone)) {
                sb.append(address.telephone);
                sb.append('\n');
            }
            if(!Strings.isNullOrEmpty(address.mobile)) {
                sb.append(address.mobile);
            }

            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Returns an empty string rather than null when the address or the part is absent.
     */
    public String getZip() {
        return address != null && address.zip != null ? address.zip : "";
    }

    public String getTown() {
        return address != null && address.town != null ? address.town : "";
    }

    public int amountFavorites() {
        return favorites != null && favorites.items != null ? favorites.items.size() : 0;
    }

    /**
     * Parses the totalCount string. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException, and the same holds for amountPurchases.
     */
    public int amountSales() {
        return sales != null && !Strings.isNullOrEmpty(sales.totalCount) ? Integer.parseInt(sales.totalCount) : 0;
    }

    public int amountPurchases() {
        return purchases != null && !Strings.isNullOrEmpty(purchases.totalCount) ? Integer.parseInt(purchases.totalCount) : 0;
    }

    /**
     * This and the three feedback counts below all read feedbacks.summary, and each gives 0 when
     * it or feedbacks is absent.
     */
    public int amountBalance() {
        return feedbacks != null && feedbacks.summary != null ? feedbacks.summary.balance : 0;
    }

    public int amountPositiveFeedbacks() {
        return feedbacks != null && feedbacks.summary != null ? feedbacks.summary.positiveCount : 0;
    }

    public int amountNegativeFeedbacks() {
        return feedbacks != null && feedbacks.summary != null ? feedbacks.summary.negativeCount : 0;
    }

    public int amountNeutralFeedbacks() {
        return feedbacks != null && feedbacks.summary != null ? feedbacks.summary.neutralCount : 0;
    }

    /**
     * Creates Favorites on first use, so adding always has a target.
     */
    public void addFavorite(Item item) {
        if(favorites == null) {
            favorites = new Favorites();
        }
        favorites.addFavorite(item);
    }

    /**
     * When there are no favorites, there is nothing to remove and the call does nothing.
     */
    public void removeFavorite(int itemId) {
        if(favorites != null) {
            favorites.removeFavorite(itemId);
        }
    }

    /**
     * Looks up item.id among all favorite ids. A null favorites or a null item gives false.
     */
    public boolean isItemFavorite(Item item) {
        return favorites != null && item != null && favorites.getAllItemIds().contains(item.id);
    }

    public boolean isPowerSeller() {
        return hasRole("powerseller");
    }
    public boolean isCompany() {
        return hasRole("company");
    }
    public boolean isShop() {
        return hasRole("shop");
    }
    public boolean isAuthenticated() {
        return hasRole("authenticated");
    }
    public boolean isHuutoPlusUser() {
        return hasRole("huutoplus");
    }
    /**
     * An exact, case-sensitive match against roles. A missing roles list means the user has no
     * role.
     */
    private boolean hasRole(String role) {
        return roles != null && roles.contains(role);
    }
}
