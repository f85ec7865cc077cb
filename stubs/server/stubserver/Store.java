/*
 * Stand-in: part of the replacement for the marketplace API server (and the analytics collector and
 * the RATAS targeting service) used for runs and tests. The in-memory store, loaded from seed.json.
 */
package stubserver;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Users, categories, regions, items with their bids, questions and offers, feedbacks, images and
 * tokens. Seed times are offsets from the moment the store is loaded, so open items stay open.
 * Callers synchronise on the store.
 */
final class Store {

    static final long HOUR = 3600L * 1000L;
    static final int TOKEN_MINUTES = 120;

    /** Sizes of the served picture variants, width by height. */
    private static final int[][] PICTURE_SIZES = {{800, 600}, {400, 300}, {160, 120}};

    static class User {
        int id;
        String username;
        String password;
        String usertype;
        List<String> roles;
        String fullname;
        String email;
        String telephone;
        String mobile;
        String street;
        String zip;
        String town;
        String description;
        List<Integer> favorites;
        double lastLoginHoursAgo;
        transient long updated;
        transient long lastLogin;

        boolean hasRole(String role) {
            return roles != null && roles.contains(role);
        }

        boolean hasContactInfo() {
            return !Http.isEmpty(street) && !Http.isEmpty(zip) && !Http.isEmpty(town)
                    && (!Http.isEmpty(telephone) || !Http.isEmpty(mobile));
        }
    }

    static class Category {
        int id;
        String name;
        List<Category> subcategories;
        transient Category parent;
        transient int depth;
    }

    static class Region {
        String value;
        String name;
        List<String> postalPrefixes;
    }

    static class Description {
        double hoursAgo;
        String content;
        transient long created;
    }

    static class Bid {
        int id;
        int user;
        double amount;
        double hoursAgo;
        /** A buy-now purchase or an accepted offer: it wins whatever the reserve. */
        boolean direct;
        transient long modified;
    }

    static class Question {
        int id;
        int user;
        String content;
        double hoursAgo;
        String answer;
        double answerHoursAgo;
        transient long modified;
        transient long answered;
    }

    static class Offer {
        int id;
        int user;
        double amount;
        String message;
        double hoursAgo;
        String status;
        String answer;
        double answerHoursAgo;
        transient long created;
        transient long answered;
    }

    static class Feedback {
        int id;
        int user;
        int author;
        int role;
        int rating;
        String feedback;
        String response;
        double daysAgo;
        transient long created;
    }

    static class Item {
        int id;
        int seller;
        String title;
        String description;
        String condition;
        String saleMethod;
        String atype;
        int categoryId;
        int openDays;
        int quantity = 1;
        double startingPrice;
        double buyNowPrice;
        double minimumIncrease;
        double minimumPrice;
        Double deliveryPrice;
        boolean offersAllowed;
        boolean isAbroad;
        boolean promoted;
        boolean closed;
        String postalCode;
        String location;
        String region;
        List<String> deliveryMethods;
        List<String> paymentMethods;
        String deliveryTerms;
        String paymentTerms;
        double listHoursAgo;
        double closesInHours;
        List<String> pictures;
        List<Description> descriptions;
        List<Bid> bids;
        List<Question> questions;
        List<Offer> offers;
        /** draft, preview, published or closed. */
        transient String state;
        transient long listTime;
        transient long closingTime;
        transient long updated;
        transient double currentPrice;
        transient List<Integer> imageIds;
    }

    static class Image {
        int id;
        int itemId;
        byte[][] variants;
    }

    static class Token {
        int userId;
        long start;
        long expires;
    }

    /** The JSON shape of seed.json. */
    static class Seed {
        List<Region> regions;
        List<Category> categories;
        List<User> users;
        List<Item> items;
        List<Feedback> feedbacks;
    }

    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final List<Category> categories = new ArrayList<Category>();
    final Map<Integer, Category> categoryById = new HashMap<Integer, Category>();
    final List<Region> regions = new ArrayList<Region>();
    final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
    final List<Feedback> feedbacks = new ArrayList<Feedback>();
    final Map<Integer, Image> images = new HashMap<Integer, Image>();
    final Map<String, Token> tokens = new HashMap<String, Token>();
    final long started = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private int nextItemId = 1;

    /**
     * Reads the seed from the stubserver.seed property path, stubs/server/seed.json, or the
     * class path resource seed.json, in that order.
     */
    static Store load() throws IOException {
        String path = System.getProperty("stubserver.seed", "stubs/server/seed.json");
        Reader reader;
        File file = new File(path);
        if (file.isFile()) {
            reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8);
        } else {
            InputStream in = Store.class.getClassLoader().getResourceAsStream("seed.json");
            if (in == null) {
                throw new IOException("seed not found: " + file.getAbsolutePath());
            }
            reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        }
        try {
            Seed seed = new Gson().fromJson(reader, Seed.class);
            Store store = new Store();
            store.fill(seed);
            return store;
        } finally {
            reader.close();
        }
    }

    private void fill(Seed seed) {
        long now = started;
        regions.addAll(seed.regions);
        for (Category main : seed.categories) {
            addCategory(main, null, 1);
            categories.add(main);
        }
        for (User user : seed.users) {
            if (user.favorites == null) {
                user.favorites = new ArrayList<Integer>();
            }
            user.updated = now - 30L * 24 * HOUR;
            user.lastLogin = now - (long) (user.lastLoginHoursAgo * HOUR);
            users.put(user.id, user);
            nextId = Math.max(nextId, user.id + 1);
        }
        for (Item item : seed.items) {
            item.listTime = now - (long) (item.listHoursAgo * HOUR);
            item.closingTime = now + (long) (item.closesInHours * HOUR);
            item.state = item.closed ? "closed" : "published";
            item.atype = item.atype != null ? item.atype : "1";
            item.openDays = (int) Math.max(1, Math.round((item.closingTime - item.listTime) / (24.0 * HOUR)));
            item.descriptions = listOrEmpty(item.descriptions);
            item.bids = listOrEmpty(item.bids);
            item.questions = listOrEmpty(item.questions);
            item.offers = listOrEmpty(item.offers);
            item.imageIds = new ArrayList<Integer>();
            item.currentPrice = "buy-now".equals(item.saleMethod) ? item.buyNowPrice : item.startingPrice;
            for (Description description : item.descriptions) {
                description.created = now - (long) (description.hoursAgo * HOUR);
            }
            for (Bid bid : item.bids) {
                bid.id = newId();
                bid.modified = now - (long) (bid.hoursAgo * HOUR);
                if (bid.amount > item.currentPrice || bid.direct) {
                    item.currentPrice = bid.amount;
                }
                if (bid.direct) {
                    item.state = "closed";
                    item.closingTime = Math.min(item.closingTime, bid.modified);
                }
            }
            for (Question question : item.questions) {
                question.id = newId();
                question.modified = now - (long) (question.hoursAgo * HOUR);
                question.answered = now - (long) (question.answerHoursAgo * HOUR);
            }
            for (Offer offer : item.offers) {
                offer.id = newId();
                offer.created = now - (long) (offer.hoursAgo * HOUR);
                offer.answered = now - (long) (offer.answerHoursAgo * HOUR);
            }
            for (String colour : listOrEmpty(item.pictures)) {
                Image image = new Image();
                image.id = newId();
                image.itemId = item.id;
                image.variants = new byte[PICTURE_SIZES.length][];
                Color color = Color.decode(colour);
                for (int i = 0; i < PICTURE_SIZES.length; i++) {
                    image.variants[i] = solidPng(color, PICTURE_SIZES[i][0], PICTURE_SIZES[i][1]);
                }
                images.put(image.id, image);
                item.imageIds.add(image.id);
            }
            item.updated = Math.max(item.listTime, latestActivity(item));
            items.put(item.id, item);
            nextItemId = Math.max(nextItemId, item.id + 1);
        }
        for (Feedback feedback : seed.feedbacks) {
            feedback.created = now - (long) (feedback.daysAgo * 24 * HOUR);
            feedbacks.add(feedback);
        }
    }

    private void addCategory(Category category, Category parent, int depth) {
        category.parent = parent;
        category.depth = depth;
        categoryById.put(category.id, category);
        if (category.subcategories != null) {
            for (Category child : category.subcategories) {
                addCategory(child, category, depth + 1);
            }
        }
    }

    private static <T> List<T> listOrEmpty(List<T> list) {
        return list != null ? list : new ArrayList<T>();
    }

    private static long latestActivity(Item item) {
        long latest = 0;
        for (Bid bid : item.bids) {
            latest = Math.max(latest, bid.modified);
        }
        return latest;
    }

    int newId() {
        return nextId++;
    }

    int newItemId() {
        return nextItemId++;
    }

    User userByName(String username) {
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(username)) {
                return user;
            }
        }
        return null;
    }

    String newToken(User user) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            id.append(String.format("%02x", random.nextInt(256)));
        }
        Token token = new Token();
        token.userId = user.id;
        token.start = System.currentTimeMillis();
        token.expires = token.start + TOKEN_MINUTES * 60L * 1000L;
        tokens.put(id.toString(), token);
        return id.toString();
    }

    // ------------------------------------------------------------------ item state

    boolean isClosed(Item item) {
        return "closed".equals(item.state)
                || ("published".equals(item.state) && item.closingTime <= System.currentTimeMillis());
    }

    boolean isPublished(Item item) {
        return "published".equals(item.state) || "closed".equals(item.state);
    }

    /** The status the client sees: draft, preview, waiting, open or closed. */
    String status(Item item) {
        if (!isPublished(item)) {
            return item.state;
        }
        if (isClosed(item)) {
            return "closed";
        }
        return item.listTime > System.currentTimeMillis() ? "waiting" : "open";
    }

    /** Open and listed: what search finds. */
    boolean isOnSale(Item item) {
        return "open".equals(status(item));
    }

    /** The leading bid: a direct purchase, else the highest bid, the earlier one on a tie. */
    Bid topBid(Item item) {
        Bid top = null;
        for (Bid bid : item.bids) {
            if (bid.direct) {
                return bid;
            }
            if (top == null || bid.amount > top.amount) {
                top = bid;
            }
        }
        return top;
    }

    boolean reserveMet(Item item) {
        return item.minimumPrice <= 0 || item.currentPrice >= item.minimumPrice;
    }

    /** The winning bid: the leading one while open; once closed only if direct or the reserve is met. */
    Bid winningBid(Item item) {
        Bid top = topBid(item);
        if (top == null) {
            return null;
        }
        if (isClosed(item) && !top.direct && !reserveMet(item)) {
            return null;
        }
        return top;
    }

    /** The buyer of a closed item, or null. */
    User buyer(Item item) {
        Bid bid = isClosed(item) ? winningBid(item) : null;
        return bid != null ? users.get(bid.user) : null;
    }

    int bidderCount(Item item) {
        List<Integer> bidders = new ArrayList<Integer>();
        for (Bid bid : item.bids) {
            if (!bidders.contains(bid.user)) {
                bidders.add(bid.user);
            }
        }
        return bidders.size();
    }

    /** Price used by price filters and sorting: the buy-now price for buy-now items. */
    double price(Item item) {
        return "buy-now".equals(item.saleMethod) ? item.buyNowPrice : item.currentPrice;
    }

    /** Closes the item as sold to the user: a buy-now purchase or an accepted offer. */
    Bid sellDirect(Item item, int userId, double amount) {
        Bid bid = new Bid();
        bid.id = newId();
        bid.user = userId;
        bid.amount = amount;
        bid.direct = true;
        bid.modified = System.currentTimeMillis();
        item.bids.add(bid);
        item.currentPrice = amount;
        item.state = "closed";
        item.closingTime = bid.modified;
        item.updated = bid.modified;
        return bid;
    }

    String regionForPostalCode(String postalCode) {
        if (postalCode == null || postalCode.length() < 2) {
            return null;
        }
        for (Region region : regions) {
            if (region.postalPrefixes != null && region.postalPrefixes.contains(postalCode.substring(0, 2))) {
                return region.value;
            }
        }
        return null;
    }

    String regionName(String value) {
        for (Region region : regions) {
            if (region.value.equals(value)) {
                return region.name;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ images

    Image addImage(int itemId, byte[] bytes) {
        Image image = new Image();
        image.id = newId();
        image.itemId = itemId;
        image.variants = new byte[PICTURE_SIZES.length][];
        image.variants[0] = bytes;
        BufferedImage original = null;
        try {
            original = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            original = null;
        }
        for (int i = 1; i < PICTURE_SIZES.length; i++) {
            image.variants[i] = original != null ? scaledJpeg(original, PICTURE_SIZES[i][0]) : bytes;
            if (image.variants[i] == null) {
                image.variants[i] = bytes;
            }
        }
        images.put(image.id, image);
        return image;
    }

    /** Variant 0 is the original, 1 medium, 2 thumbnail. */
    static int variantIndex(String name) {
        if ("medium".equals(name)) {
            return 1;
        }
        if ("thumbnail".equals(name)) {
            return 2;
        }
        return "original".equals(name) ? 0 : -1;
    }

    private static byte[] scaledJpeg(BufferedImage source, int maxWidth) {
        double scale = Math.min(1.0, (double) maxWidth / source.getWidth());
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return encode(target, "jpg");
    }

    static byte[] solidPng(Color color, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return encode(image, "png");
    }

    private static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ time

    static String iso(long millis) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
                .truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** Parses ISO-8601 times with or without an offset (+03:00, +0300, Z); -1 when unreadable. */
    static long parseIso(String text) {
        if (Http.isEmpty(text)) {
            return -1;
        }
        text = text.trim();
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (RuntimeException ignored) {
            // try the next form
        }
        try {
            return OffsetDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm[:ss][.SSS]XX"))
                    .toInstant().toEpochMilli();
        } catch (RuntimeException ignored) {
            // try the next form
        }
        try {
            return LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
