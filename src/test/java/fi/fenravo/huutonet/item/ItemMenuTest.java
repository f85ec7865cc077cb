/*
 * Opens one item from its address and uses the three menu actions in turn. Each started intent is
 * read from Robolectric's queue, and for reload the page's loading view is checked.
 */
package fi.fenravo.huutonet.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Job: the item screen's menu: share, open in browser, reload.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemMenuTest extends AppTestBase {

    private static final String URL = "https://www.huuto.net/kohteet/510007";

    @Test
    public void sharesOpensInBrowserAndReloads() throws Exception {
        ItemFragmentActivity activity = Robolectric.buildActivity(ItemFragmentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(URL))).setup().get();
        View page = ItemViewTest.currentPage(activity);
        waitForText(page, "Kohdenumero: 510007");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // The share action is found by its Jaa label in the window, not by a menu id.
        findText(activity.getWindow().getDecorView(), "Jaa").performClick();
        Intent share = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must hold the item's title and end with its address.
        assertTrue(text, text.contains("Tammipöytä ja neljä tuolia") && text.endsWith(URL));

        // clickMenuItem returns the activity's handling result, so an unhandled id fails here.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_action_open_browser));
        Intent browser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(URL, browser.getDataString());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_action_reload_item));
        // Right after the reload tap the loading view must be visible, and it must be gone again
        // once the number reappears.
        assertEquals(View.VISIBLE, page.findViewById(R.id.loading).getVisibility());
        waitForText(page, "Kohdenumero: 510007");
        assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
    }
}
