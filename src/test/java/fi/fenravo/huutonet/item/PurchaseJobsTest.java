/*
 * Runs the bid, buy-now and offer flows of the item screen against a server reached over HTTP at
 * the base URL in the huutonet.base.url system property. Most tests first create a fresh item with
 * publish, call logIn with the buyer's or seller's credentials and open the page with openItem.
 * They then drive the UI with click and slide, and wait for a result dialog or a text. Server-side
 * setup and checks go through api, which sends a form body with an optional token header and fails
 * the test on any status of 300 or above. token and publish pull values out of the JSON replies
 * with regular expressions instead of a parser.
 */
package fi.fenravo.huutonet.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.component.CurrencyField;
import fi.fenravo.huutonet.ui.component.SlidingButton;
import fi.fenravo.huutonet.utils.CurrencyUtils;

/**
 * Bid, buy now and offers on the item page against the replacement server. Each job works on an
 * item of its own, published by keraaja through the server's API, and buys as kauppias, so that no
 * seed item or other test's user changes.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest extends AppTestBase {

    @Test
    public void bidWithPrefilledAmountShowsNewPriceAndBid() throws Exception {
        // publish returns the new item's id: an auction with offers off, starting at 10 €.
        int id = publish("auction", false);
        logIn("kauppias", "kauppias123");
        Activity page = openItem(id);

        click(page, R.id.bid_button);
        // Starting price 10 € plus the default minimum increase of 1 €.
        assertEquals("11,00", ((CurrencyField) page.findViewById(R.id.bid_input)).getText().toString());
        // Sliding the confirm button all the way is what submits the bid. A plain click would not.
        slide(page, R.id.confirm_bid_button);

        // The success dialog and the purchase section must both come to show the 11 € bid.
        waitForText(waitForDialog(BidSuccessDialog.class).getWindow().getDecorView(), euro(11));
        waitForText(page.findViewById(R.id.purchase_section), euro(11));
        // The bids tab must list the bidding account by name.
        click(page, R.id.tab_button_bids);
        assertNotNull(findText(page.findViewById(R.id.bids_list), "kauppias"));
    }

    @Test
    public void bidBelowMinimumShowsServerError() throws Exception {
        int id = publish("auction", false);
        logIn("kauppias", "kauppias123");
        Activity page = openItem(id);

        click(page, R.id.bid_button);
        ((CurrencyField) page.findViewById(R.id.bid_input)).setText("5");
        slide(page, R.id.confirm_bid_button);

        Dialog dialog = waitForDialog(PurchaseErrorDialog.class);
        assertNotNull(findText(dialog.getWindow().getDecorView(),
                page.getString(R.string.error_bid_too_low)));
    }

    @Test
    public void bidOnItemSoldMeanwhileShowsGeneralErrorAndResetsSlider() throws Exception {
        int id = publish("hybrid", false);
        logIn("kauppias", "kauppias123");
        Activity page = openItem(id);
        // A 100 € bid is placed through the API after the page has loaded, on a hybrid item whose
        // buy-now price is also 100 €. The page still holds the state it loaded before that bid.
        api("POST", "items/" + id + "/bids", "bid=100", token("kauppias", "kauppias123"));

        click(page, R.id.bid_button);
        slide(page, R.id.confirm_bid_button);

        Dialog dialog = waitForDialog(PurchaseErrorDialog.class);
        assertNotNull(findText(dialog.getWindow().getDecorView(),
                page.getString(R.string.bid_unsuccessful) + ": " + page.getString(R.string.error_general)));
        // Reset: a new slide confirms again.
        slide(page, R.id.confirm_bid_button);
        // A second slide must show a second dialog. Two shown dialogs prove the slider accepted
        // another slide after the error.
        waitUntil("second error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getShownDialogs().size() == 2;
            }
        });
    }

    @Test
    public void bidWhenLoggedOutAsksLoginThenBids() throws Exception {
        int id = publish("auction", false);
        Activity page = openItem(id);

        // While logged out, the confirming slide opens the login dialog instead. Once logged in,
        // the bid goes through with the prefilled 11 €.
        click(page, R.id.bid_button);
        slide(page, R.id.confirm_bid_button);
        Dialog login = waitForDialog(fi.fenravo.huutonet.login.LoginDialog.class);
        ((EditText) login.findViewById(R.id.username)).setText("kauppias");
        ((EditText) login.findViewById(R.id.password)).setText("kauppias123");
        login.findViewById(R.id.login_button).performClick();

        waitForText(waitForDialog(BidSuccessDialog.class).getWindow().getDecorView(), euro(11));
    }

    @Test
    public void buyNowShowsItemBought() throws Exception {
        int id = publish("buy-now", false);
        logIn("kauppias", "kauppias123");
        Activity page = openItem(id);

        click(page, R.id.buy_now_button);
        slide(page, R.id.confirm_buy_now_button);

        waitForText(waitForDialog(BuyNowSuccessDialog.class).getWindow().getDecorView(), euro(100));
        // After buying, the page must say the item was won. performClick returning false means the
        // buy-now button no longer has a click listener.
        waitForText(page.findViewById(R.id.pager), "Voitit kohteen");
        assertFalse(page.findViewById(R.id.buy_now_button).performClick());
    }

    @Test
    public void offerWithMessageShowsInBidsTab() throws Exception {
        int id = publish("hybrid", true);
        logIn("kauppias", "kauppias123");
        Activity page = openItem(id);

        // The offer button opens the offer form, with amount and message fields.
        click(page, R.id.offer_button);
        ((CurrencyField) page.findViewById(R.id.offer_amount)).setText("77");
        ((EditText) page.findViewById(R.id.offer_question)).setText("Käykö 77?");
        // The offer is sent with a plain click, unlike bids and buy-now, which need a slide.
        page.findViewById(R.id.confirm_offer_button).performClick();

        waitForDialog(OfferSuccessDialog.class);
        // The reload keeps the tab that was selected when it started, so it is awaited first.
        final TextView offerCount = (TextView) page.findViewById(R.id.amount_offers);
        waitUntil("reload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(offerCount.getText().toString());
            }
        });
        click(page, R.id.tab_button_bids);
        assertNotNull(findText(page.findViewById(R.id.offer_list), "Käykö 77?"));
        assertNotNull(findText(page.findViewById(R.id.offer_list), euro(77)));
    }

    @Test
    public void offerWithoutContactInfoShowsMissingContactInfo() throws Exception {
        // The test expects this account to lack contact info on the seed item 510002. Opening the
        // offer form therefore gives ContactInfoMissingDialog, and the offer dropdown stays
        // hidden.
        logIn("uusi", "uusi123");
        Activity page = openItem(510002);

        click(page, R.id.offer_button);

        waitForDialog(ContactInfoMissingDialog.class);
        assertFalse(page.findViewById(R.id.offer_dropdown).isShown());
    }

    @Test
    public void sellerAcceptsOffer() throws Exception {
        int id = publish("buy-now", true);
        // The buyer's 50 € offer exists on the server before the seller opens the page, so it
        // appears among the loaded offers.
        offer(id);
        logIn("keraaja", "keraaja123");
        Activity page = openItem(id);
        // The seller's own item: no buying.
        assertFalse(page.findViewById(R.id.buy_now_button).performClick());

        click(page, R.id.tab_button_bids);
        click(page, R.id.button_reply);
        // Accepting needs a slide. The pager then reports the sale at the offered 50 €.
        slide(page, R.id.button_accept_offer);

        waitForText(page.findViewById(R.id.offer_list), page.getString(R.string.keyword_accepted_long));
        assertNotNull(findText(page.findViewById(R.id.pager), "Myit kohteen hintaan " + euro(50)));
    }

    @Test
    public void sellerRefusesOfferWithMessage() throws Exception {
        int id = publish("buy-now", true);
        offer(id);
        logIn("keraaja", "keraaja123");
        Activity page = openItem(id);

        click(page, R.id.tab_button_bids);
        click(page, R.id.button_reply);
        ((EditText) page.findViewById(R.id.offer_reply_message)).setText("Ei käy.");
        // Refusing is a plain click, and the typed reply must come back as the offer's answer
        // text.
        click(page, R.id.button_refuse_offer);

        waitForText(page.findViewById(R.id.offer_list), page.getString(R.string.keyword_refused_long));
        assertEquals("Ei käy.", ((TextView) page.findViewById(R.id.answer)).getText().toString());
    }

    @Test
    public void offererCancelsOffer() throws Exception {
        int id = publish("buy-now", true);
        offer(id);
        logIn("kauppias", "kauppias123");
        Activity page = openItem(id);

        click(page, R.id.tab_button_bids);
        // Cancelling asks for a confirming slide on a separate button.
        click(page, R.id.button_cancel_offer);
        slide(page, R.id.button_cancel_offer_confirm);

        waitForText(page.findViewById(R.id.offer_list), page.getString(R.string.keyword_cancelled_long));
        // The server's own state is checked without a token, by looking for the quoted word
        // cancelled in the offers JSON.
        assertTrue(api("GET", "items/" + id + "/offers", "", null).contains("\"cancelled\""));
    }

    // ------------------------------------------------------------------ helpers

    private static String euro(double amount) {
        // Uses the app's own euro formatter, so expected texts have the same separators as the UI,
        // such as 11,00.
        return CurrencyUtils.SmartDecimalFormat.getEuro(amount);
    }

    private static Activity openItem(int id) throws Exception {
        // The item is opened from its web link, as a view intent. The wait ends only once the
        // purchase section is shown, that is, once the item has loaded.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.huuto.net/kohteet/" + id));
        final Activity activity = Robolectric.buildActivity(ItemFragmentActivity.class, intent).setup().get();
        waitUntil("item " + id, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.purchase_section).isShown();
            }
        });
        return activity;
    }

    /** Clicks the view and lays out what it opened. */
    private static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, so the views it opened exist and
        // are laid out before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Slides the button from its left end to its right end, as a finger would. */
    private static void slide(Activity page, int id) {
        SlidingButton button = (SlidingButton) page.findViewById(id);
        // All three events share the timestamp t. The finger goes down at x = 1 and moves and
        // lifts at width - 1; a 300 px wide slider gives end = 299.
        long t = SystemClock.uptimeMillis();
        int end = button.getWidth() - 1;
        // An unlaid-out slider has width 0, which gives end = -1 and a slide that travels nowhere.
        assertTrue("slider laid out", end > 0);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, end, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, end, 1, 0));
    }

    private static Dialog waitForDialog(final Class<? extends Dialog> type) throws Exception {
        waitUntil(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest dialog counts, so an earlier dialog of the same type cannot
                // satisfy the wait.
                return type.isInstance(ShadowDialog.getLatestDialog());
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** An open item of keraaja's (starting price 10 €, buy now 100 €), published through the API. */
    private static int publish(String saleMethod, boolean offers) throws Exception {
        // Items belong to the seller account, so the buyer can bid on them and the seller can
        // answer offers.
        String token = token("keraaja", "keraaja123");
        String created = api("POST", "items", "title=Ostotesti&categoryId=321&description=Testi&condition=good"
                + "&postalCode=40100&quantity=1&atype=1&openDays=7&saleMethod=" + saleMethod
                + "&offersAllowed=" + (offers ? 1 : 0) + "&startingPrice=10&buyNowPrice=100"
                + "&deliveryMethods[0]=pickup&paymentMethods[0]=cash", token);
        // (?s) lets .* cross line breaks. The greedy prefix makes the last "id": with digits win.
        // If there is no match the reply is returned unchanged, and parseInt then fails the test.
        String id = created.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
        // A created item only opens for buying after this PUT sets its status to published.
        api("PUT", "items/" + id, "status=published", token);
        return Integer.parseInt(id);
    }

    /** kauppias offers 50 € on the item. */
    private static void offer(int id) throws Exception {
        // The buyer offers 50 € with a message, through the API.
        api("POST", "items/" + id + "/offers", "offer=50&message=Viisikymppi", token("kauppias", "kauppias123"));
    }

    private static String token(String username, String password) throws Exception {
        String login = api("POST", "authentication", "username=" + username + "&password=" + password, null);
        // Captures the string inside the token object's id field, the same way publish captures
        // the id.
        return login.replaceAll("(?s).*\"token\":\\{\"id\":\"([^\"]+)\".*", "$1");
    }

    private static String api(String method, String path, String body, String token) throws Exception {
        // The path is appended to the property as it stands, so the property must already end
        // where a path can follow.
        URL url = new URL(System.getProperty("huutonet.base.url") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // The token header is sent only for authenticated calls. Passing null makes the call
        // anonymous.
        if (token != null) {
            connection.setRequestProperty("x-huutoapitoken", token);
        }
        // An empty body, as with GET, skips the output stream entirely. setDoOutput must come
        // before getOutputStream.
        if (!body.isEmpty()) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // getResponseCode sends the request and reads the status. Any status of 300 or above fails
        // the test, labelled with the method and path.
        assertTrue(method + " " + path, connection.getResponseCode() < 300);
        // With the \A delimiter, Scanner reads the whole reply as one token.
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
