/*
 * Exercises favourites for a logged-in buyer and for a visitor who is not logged in. The logged-in
 * test opens the item pager from the profile's open purchases and flips one item's favourite state
 * by its heart, then by its summary button. It checks that the neighbouring page's heart keeps its
 * state and that the server agrees. The server is checked by reloading the user through
 * UserManager and polling until the reloaded user holds the expected state.
 */
package fi.fenravo.huutonet.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.HuutoNetProperties;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.login.LoginDialog;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.profile.UserProfileActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Favourites: the item page's heart and the summary tab's button, and the profile's favourites
 * list. Uses 510010 from ostaja's open purchases (not a favourite) next to 510003 (a seed favourite).
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteJobsTest extends AppTestBase {

    @Test
    public void heartAndSummaryButtonChangeOnlyTheirOwnItem() throws Exception {
        logIn("ostaja", "ostaja123");
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        profile.findViewById(R.id.tab_button_purchases).performClick();
        View open = profile.findViewById(R.id.open_purchases_container);
        waitForText(open, "Hopeakolikot");
        // rowOf climbs from the title's text view to its list row, since the row, not the text,
        // takes the click.
        rowOf(findText(open, "Hopeakolikot")).performClick();
        // The profile's queued start carries the item to open, and that activity is built by hand.
        ItemFragmentActivity page = Robolectric.buildActivity(ItemFragmentActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        View root = page.getWindow().getDecorView();
        // Waiting for 510003's number means the pager has laid out that page beside 510010's, so
        // both hearts can be found.
        waitForText(root, "Kohdenumero: 510003");
        // Each heart is looked up inside its own page, because findViewById on the whole window
        // returns only the first match.
        final HeartButton heart = (HeartButton) pageOf(root, "510010").findViewById(R.id.heart);
        HeartButton neighbour = (HeartButton) pageOf(root, "510003").findViewById(R.id.heart);
        assertFalse(heart.isFavorite());
        assertTrue(neighbour.isFavorite());

        heart.performClick();
        assertTrue(heart.isFavorite());
        // The neighbour must stay a favourite after each change to the other item.
        assertTrue(neighbour.isFavorite());
        profile.findViewById(R.id.tab_button_favourites).performClick();
        // The favourites tab must then list the item.
        waitForText(profile.findViewById(R.id.favorites_container), "Hopeakolikot");
        assertServerFavourite(510010, true);

        View button = pageOf(root, "510010").findViewById(R.id.add_favorite_button);
        // The summary button's label shows the state: Poista muistilistalta while the item is a
        // favourite, Lisää muistilistalle after removal.
        assertNotNull(findText(button, "Poista muistilistalta"));
        button.performClick();
        assertFalse(heart.isFavorite());
        assertTrue(neighbour.isFavorite());
        assertNotNull(findText(button, "Lisää muistilistalle"));
        assertServerFavourite(510010, false);
    }

    @Test
    public void notLoggedInHeartOpensTheLoginDialog() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(HuutoNetProperties.WWW_ITEMS_URL + "510008"));
        ItemFragmentActivity page = Robolectric.buildActivity(ItemFragmentActivity.class, link).setup().get();
        waitForText(page.getWindow().getDecorView(), "Kohdenumero: 510008");
        HeartButton heart = (HeartButton) page.findViewById(R.id.heart);

        heart.performClick();
        // Without a login, the tap opens LoginDialog and leaves the heart off.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(heart.isFavorite());
    }

    /**
     * The change is sent without waiting for its answer, so the server is asked again until it
     * holds the expected state.
     */
    private static void assertServerFavourite(int itemId, boolean expected) throws Exception {
        // Up to 20 further checks 50 ms apart (about one second of sleep plus the reloads), then
        // one final check that asserts.
        for (int i = 0; i < 20 && favouriteOnServer(itemId) != expected; i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, favouriteOnServer(itemId));
    }

    /**
     * Reloads the user from the server as the profile's reload does, and reads the item's state.
     */
    private static boolean favouriteOnServer(int itemId) throws Exception {
        // The wait compares references, so it ends only when getUserData has put a different User
        // object in place of this one.
        final User before = UserManager.getInstance().getCurrentUser();
        UserManager.getInstance().getUserData();
        waitUntil("user data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserManager.getInstance().getCurrentUser() != before;
            }
        });
        // A bare Item carrying only the id is passed to isItemFavorite.
        Item item = new Item();
        item.id = itemId;
        return UserManager.getInstance().getCurrentUser().isItemFavorite(item);
    }

    /** The pager page (item fragment view) that shows the item number. */
    private static View pageOf(View root, String itemNumber) {
        View view = findText(root, "Kohdenumero: " + itemNumber);
        // Climbs parent by parent until the view's parent is the ViewPager; the view reached is
        // that item's whole page.
        while (!(view.getParent() instanceof android.support.v4.view.ViewPager)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The list row (the clickable ItemRowView) that holds the text view. */
    private static View rowOf(View view) {
        // The same climb, stopping at the ListView's direct child.
        while (!(view.getParent() instanceof android.widget.ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
