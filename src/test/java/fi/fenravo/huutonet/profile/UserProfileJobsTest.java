/*
 * Drives UserProfileActivity under Robolectric against seeded server accounts. It covers opening
 * the profile from the search screen's action item, the favourites, purchases and sales tabs each
 * splitting items into their own containers, choosing a tab by relaunching, the empty texts, and a
 * menu reload. Each test logs in through AppTestBase.logIn and builds the activity. Lists load
 * asynchronously, so presence is awaited with waitForText, while absence is checked with findText
 * returning null. rowOf climbs from a found text to its list row so the row can be clicked.
 */
package fi.fenravo.huutonet.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.controller.ProfileController;
import fi.fenravo.huutonet.item.ItemFragmentActivity;
import fi.fenravo.huutonet.model.ItemResponse;
import fi.fenravo.huutonet.search.SearchActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rx.Observer;

/**
 * The profile screen against the seed data: ostaja buys, myyja sells, uusi has nothing, and
 * keraaja gets a favourite added behind the screen's back.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileJobsTest extends AppTestBase {

    @Test
    public void actionItemOpensProfileWithUserTabsAndPurchases() throws Exception {
        logIn("ostaja", "ostaja123");
        Activity host = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The menu item uses an action view, so the test clicks that view rather than selecting
        // the menu item; its click starts the profile.
        shadowOf(host).getOptionsMenu().findItem(R.id.menu_action_user_profile).getActionView().performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), started.getComponent().getClassName());
        // Built from the captured intent, so the profile receives exactly the extras the search
        // screen sent.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, started).setup().get();
        View root = profile.getWindow().getDecorView();

        assertNotNull(findText(profile.findViewById(R.id.user_info_section), "ostaja"));
        // Favourites are the tab shown first; once one favourite has loaded, the second is
        // asserted at once because both come in the same load.
        waitForText(profile.findViewById(R.id.favorites_container), "Tammipöytä");
        assertNotNull(findText(profile.findViewById(R.id.favorites_container), "Maastopyörä"));
        View tabs = profile.findViewById(R.id.sticky_tabs);
        View placeholder = profile.findViewById(R.id.sticky_placeholder);
        // The placeholder reserves the tabs' height inside the scrolled content, and the tabs are
        // translated to the placeholder's top so they sit exactly over it; any mismatch would
        // leave a gap or cover content.
        assertTrue(tabs.getHeight() > 0);
        assertEquals(tabs.getHeight(), placeholder.getHeight());
        assertEquals(placeholder.getTop(), (int) tabs.getTranslationY());

        profile.findViewById(R.id.tab_button_purchases).performClick();
        waitForText(profile.findViewById(R.id.open_purchases_container), "Hopeakolikot");
        waitForText(profile.findViewById(R.id.won_purchases_container), "Kannettava tietokone");
        waitForText(profile.findViewById(R.id.lost_purchases_container), "Keinutuoli");
        // Once the purchases tab is shown, findText must no longer yield the favourite from its
        // container.
        assertNull(findText(profile.findViewById(R.id.favorites_container), "Tammipöytä"));

        // Clicking the row of a lost purchase opens ItemFragmentActivity for that item; the page
        // shows its item number 510013.
        rowOf(findText(root, "Keinutuoli")).performClick();
        started = shadowOf(profile).getNextStartedActivity();
        assertEquals(ItemFragmentActivity.class.getName(), started.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(ItemFragmentActivity.class, started).setup().get();
        waitForText(page.getWindow().getDecorView(), "Kohdenumero: 510013");
    }

    @Test
    public void salesTabSplitsOpenSoldAndNotSold() throws Exception {
        logIn("myyja", "myyja123");
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        profile.findViewById(R.id.tab_button_sales).performClick();

        waitForText(profile.findViewById(R.id.open_sales_container), "Nahkasohva");
        waitForText(profile.findViewById(R.id.sold_sales_container), "Kattovalaisin");
        waitForText(profile.findViewById(R.id.not_sold_sales_container), "Postimerkkikokoelma");
        // Each sale appears in exactly one of the open, sold and not-sold containers.
        assertNull(findText(profile.findViewById(R.id.open_sales_container), "Kattovalaisin"));
        assertNull(findText(profile.findViewById(R.id.sold_sales_container), "Postimerkkikokoelma"));
    }

    @Test
    public void launchBringingTheProfileBackSelectsTheRequestedTab() throws Exception {
        logIn("myyja", "myyja123");
        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class).setup();
        UserProfileActivity profile = controller.get();
        profile.findViewById(R.id.tab_button_sales).performClick();

        // launch starts a new intent carrying the tab id, and controller.newIntent delivers it to
        // the running instance, which must switch from sales to purchases.
        UserProfileActivity.launch(profile, R.id.tab_button_purchases);
        controller.newIntent(shadowOf(profile).getNextStartedActivity());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.purchases_container).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.sales_container).getVisibility());
    }

    @Test
    public void emptyListsShowTheirEmptyTexts() throws Exception {
        logIn("uusi", "uusi123");
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();

        // Every tab shows its own empty text for a user with no items.
        waitForText(profile.findViewById(R.id.favorites_container), profile.getString(R.string.profile_favorites_empty));
        profile.findViewById(R.id.tab_button_purchases).performClick();
        waitForText(profile.findViewById(R.id.purchases_container), profile.getString(R.string.profile_purchases_empty));
        profile.findViewById(R.id.tab_button_sales).performClick();
        waitForText(profile.findViewById(R.id.sales_container), profile.getString(R.string.profile_sales_empty));
    }

    @Test
    public void menuReloadShowsWhatChangedOnTheServer() throws Exception {
        logIn("keraaja", "keraaja123");
        final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        final View favourites = profile.findViewById(R.id.favorites_container);
        waitForText(favourites, "Nahkasohva");
        // A one-element array lets the anonymous observer set a flag that the waitUntil callback
        // can read.
        final boolean[] added = new boolean[1];
        // The favourite is added on the server directly, not through the screen, so the list on
        // the screen stays stale until it is reloaded.
        ProfileController.getInstance().addFavorite(profile, UserManager.getInstance().getCurrentUser(), 510008)
                .subscribe(new Observer<ItemResponse>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) { }

                    @Override
                    public void onNext(ItemResponse response) {
                        added[0] = true;
                    }
                });
        waitUntil("favourite added on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return added[0];
            }
        });
        // Before the reload the new favourite is absent, which shows that the reload is what
        // brings it in.
        assertNull(findText(favourites, "Näyttö"));

        // The reload must show the server's current list, both the newly added item and the
        // favourite that was already there.
        shadowOf(profile).clickMenuItem(R.id.menu_action_reload);
        waitForText(favourites, "Näyttö");
        assertNotNull(findText(favourites, "Nahkasohva"));
    }

    /** The list row (the clickable ItemRowView) that holds the view. */
    private static View rowOf(View view) {
        // Walks up the parents until it reaches the direct child of a ListView, so the view passed
        // in must lie inside a ListView.
        while (!(view.getParent() instanceof android.widget.ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
