/*
 * Models one listing as loaded from the server and derives display and state values from its raw
 * fields. The state checks build on each other: isClosed feeds both isSold and getWonAuctionType,
 * which also weigh bids, offers, the reserve price and the sale method. The image, bid and offer
 * helpers handle absent lists by returning null, 0 or an empty list. A static helper extracts an
 * item id from an item page address.
 */
package fi.fenravo.huutonet.model;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.utils.DateUtils;
import fi.fenravo.huutonet.utils.URLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Item extends JsonModel {

    public enum PublishingStatus {
        NONE, PREVIEW, JUST_PUBLISHED
    }

    public enum WonAuctionType {
        NONE, BID, BUY_NOW, OFFER
    }


    public class Links {
        public String descriptions;
        public String bids;
        public String purchases;
        public String self;
        public String seller;
    }

    public class Image {
        public ImageLinks links;
    }

    public class ImageLinks {
        public String thumbnail;
        public String medium;
        public String original;

    }

    public int id;
    public long originalId;
    public int mainCategoryId;
    public int subCategoryId;
    public int sectionCategoryId;
    public Links links;
    public Category category;
    public Category subCategory;

    public Category mainCategory;
    public Category sectionCategory;
    public double buyNowPrice;
    public double currentPrice;
    public String deliveryTerms;
    public Double deliveryPrice;

    public double minimumIncrease;
    public double startingPrice;
    public Bids bids;
    public String title;
    public String description;
    public AdditionalDescriptions descriptions;
    public List<Image> images;
    public Questions questions;
    public boolean hasFullContent;
    public String condition;
    public String seller;
    public int sellerId;
    public User sellerInfo;
    public User buyerInfo;
    public String paymentTerms;
    public List<String> paymentMethods;
    public List<String> deliveryMethods;
    public String postalCode;
    public String location;
    public boolean isAbroad;
    public String saleMethod;    //Needed to distinguish buynow items
    public String atype;
    public String status;

    public String closingTime;
    public String updated;
    public String listTime;
    public int offerCount; // Number of offers made
    public int openDays;

    public int bidderCount;
    public int quantity;

    public int identificationRequired;
    public Offers offers;
    public int minimumFeedback;
    public boolean offersAllowed;
    public boolean hasReservePrice;

    public boolean hasReservePriceExceeded;
    public double minimumPrice;
    public double taxPercentage;
    public float reservePrice;
    public boolean hasOnlyID = false;

    public PublishingStatus publishingStatus = PublishingStatus.NONE;

    /**
     * Null when there are no images or the first image has no original link.
     */
    public String getMainImageUrl() {
        if (hasImages() && images.get(0).links.original != null) {
            return images.get(0).links.original;
        } else {
            return null;
        }
    }

    /**
     * Can still return null when the first image has links but no thumbnail, as with images added
     * through addImageUrl.
     */
    public String getThumbnailUrl() {
        if (hasImages()) {
            return images.get(0).links.thumbnail;
        } else {
            return null;
        }
    }

    /**
     * Checks only the first image's links; later images may still lack them.
     */
    public boolean hasImages() {
        return images != null && images.size() > 0 && images.get(0).links != null;
    }

    /**
     * Skips images without links but can include null originals, keeping list order.
     */
    public List<String> getImageUrls() {
        List<String> imageUrls = new ArrayList<String>();
        if (hasImages()) {
            for (Image imgModel : images) {
                if (imgModel.links != null) {
                    imageUrls.add(imgModel.links.original);
                }
            }
        }
        return imageUrls;
    }

    /**
     * Appends an image that carries only an original link; thumbnail and medium stay null.
     */
    public void addImageUrl(String newUrl) {
        if (images == null) {
            images = new ArrayList<Image>();
        }
        Image model = new Image();
        model.links = new ImageLinks();
        model.links.original = newUrl;
        images.add(model);
    }

    public int getAmountQuestions() {
        if (questions != null && questions.questions != null) {
            return questions.questions.size();
        } else {
            return 0;
        }
    }

    public boolean hasQuestions() {
        return getAmountQuestions() > 0;
    }

    public int getAmountOffers() {
        if (offers != null && offers.offers != null) {
            return offers.offers.size();
        } else {
            return 0;
        }
    }

    /**
     * Only a strictly larger amount replaces the current best, so the first of equal highest
     * offers is kept; null when there are no offers.
     */
    public Offer getHighestOffer() {
        Offer highest = null;
        if (offers != null && offers.offers != null) {
            for (Offer current : offers.offers) {
                if (highest == null || current.amount > highest.amount) {
                    highest = current;
                }
            }
        }
        return highest;
    }

    public boolean hasAcceptedOffer() {
        return getAcceptedOffer() != null;
    }

    /**
     * Returns the first offer whose status is exactly "accepted", matched case-sensitively.
     */
    public Offer getAcceptedOffer() {
        if (offers != null && offers.offers != null) {
            for (Offer current : offers.offers) {
                if ("accepted".equals(current.status)) {
                    return current;
                }
            }
        }
        return null;
    }

    /**
     * A closed item with bidders resolves in order: an accepted offer comes before the sale
     * method, then an auction-capable sale counts as a bid win and anything else as buy-now. For
     * example, a closed item with bidderCount 2, no accepted offer and saleMethod "hybrid" gives
     * BID; an open item gives NONE.
     */
    public WonAuctionType getWonAuctionType() {
        if (!isClosed() || bidderCount == 0) {
            return WonAuctionType.NONE;
        }
        if (hasAcceptedOffer()) {
            return WonAuctionType.OFFER;
        } else if (isAuctionAllowed()) {
            return WonAuctionType.BID;
        } else {
            return WonAuctionType.BUY_NOW;
        }
    }

    /**
     * Stores the list it creates, so entries the caller adds stay on the item.
     */
    public List<String> getPaymentMethods() {
        if (paymentMethods == null) {
            paymentMethods = new ArrayList<String>();
        }
        return paymentMethods;
    }


    /**
     * Same lazy creation as getPaymentMethods.
     */
    public List<String> getDeliveryMethods() {
        if (deliveryMethods == null) {
            deliveryMethods = new ArrayList<String>();
        }
        return deliveryMethods;
    }

    /**
     * Uses substring checks, so a "hybrid" sale counts as both buy-now and auction.
     */
    public boolean isBuyNowAllowed() {
        return saleMethod != null && (this.saleMethod.contains("buy-now") || this.saleMethod.contains("hybrid"));
    }

    public boolean isAuctionAllowed() {
        return saleMethod != null && (this.saleMethod.contains("auction") || this.saleMethod.contains("hybrid"));
    }

    /**
     * Postal code "00000" is treated like a missing one and returned as empty.
     */
    public String getPostalCode() {
        if (postalCode == null || "00000".equals(postalCode)) {
            return "";
        } else {
            return postalCode;
        }
    }

    /**
     * Uppercases the first letter and lowercases the rest with the default locale, so "OULU"
     * becomes "Oulu"; a one-letter location is simply uppercased.
     */
    public String getLocation() {
        if (!Strings.isNullOrEmpty(location)) {
            return location.length() >= 2 ? location.substring(0, 1).toUpperCase() + location.substring(1).toLowerCase()
                    : location.toUpperCase();
        } else {
            return "";
        }
    }

    public String getSubCategoryName() {
        String subCatName;

        if (category != null && !Strings.isNullOrEmpty(category.getName())) {
            // Ad is put under subcategory
            subCatName = category.getName();
        } else if (subCategory != null && !Strings.isNullOrEmpty(subCategory.getName())) {
            // Ad is put under main category
            subCatName = subCategory.getName();
        } else {
            subCatName = "";
        }
        return subCatName;
    }

    public boolean isClosed() {
        // An item with a status counts as closed when marked "closed" or when its closing time has passed
        return status != null && ("closed".equalsIgnoreCase(status) || DateUtils.isInPast(closingTime));
    }

    /**
     * True only for a closed item with a winning bid, a reserve that is absent or exceeded, and a
     * buyer whose id is positive.
     */
    public boolean isSold() {
        return isClosed() && getWinningBidderLink() != null && (!hasReservePrice || hasReservePriceExceeded) && buyerInfo != null && buyerInfo.id > 0;
    }

    public int getAmountBids() {
        if (bids == null) {
            return 0;
        } else {
            return bids.amountBids();
        }
    }

    /**
     * The zero-count guard also covers a missing bid list, since getAmountBids reports 0 for it.
     * The first bid flagged winning supplies the link.
     */
    public String getWinningBidderLink() {
        if(getAmountBids() == 0){
            return null;
        }
        for (Bid bid : bids.bids) {
            if (bid.isWinning) {
                return bid.links.bidder;
            }
        }
        return null;
    }

    /**
     * Returns 0 when there are no bids or none is flagged winning.
     */
    public int getWinningBidderId() {

        if (getAmountBids() == 0) {
            return 0;
        }
        for (Bid bid : bids.bids) {
            if (bid.isWinning) {
                return bid.getBidderId();
            }
        }
        return 0;
    }

    /**
     * Falls back to the trailing number of the seller link when sellerId is not positive.
     */
    public int getSellerId() {
        if (sellerId > 0) {
            return sellerId;
        }
        return URLUtils.getIntegerAtEndOfPath(links.seller);
    }

    /**
     * Compares amounts parsed as floats and keeps the earlier of equal bids, so user bids "10.50"
     * and "12" give the "12" bid. A non-numeric amount makes parseFloat throw
     * NumberFormatException.
     */
    public Bid getUserHighestBid(int userId) {
        if (getAmountBids() == 0) {
            return null;
        }
        Bid usersHighestBid = null;
        for (Bid bid : bids.bids) {
            if (bid.getBidderId() == userId) {
                if (usersHighestBid == null || Float.parseFloat(bid.amount) > Float.parseFloat(usersHighestBid.amount)) {
                    usersHighestBid = bid;
                }
            }
        }
        return usersHighestBid;
    }

    /**
     * Extracts the item id from an item page URL, or returns 0 if there is none.
     */
    public static int parseIDfromURL(String url) {

        // Requires an http or https scheme, an optional www prefix, the listing path and at most
        // one extra segment before a run of 6 to 12 digits, captured as group 1. For example, a
        // path ending kohteet/lamp/1234567 yields 1234567.
        String regex = "(?:https?\\:\\/\\/)(?:www\\.)?(?:huuto\\.net)\\/kohteet\\/(?:[^\\/]*\\/)?(\\d{6,12})";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);

        // find matches anywhere in the string, so surrounding text is allowed. A digit run larger
        // than Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        if (matcher.find()) {
            // the matched, part, which is the ID
            return Integer.parseInt(matcher.group(1));
        } else {
            return 0;
        }
    }
}
