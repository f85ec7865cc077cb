/*
 * Opens item screens from VIEW intents carrying web addresses and checks which item, if any, the
 * pager shows.
 */
package fi.fenravo.huutonet.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: an item's web address opened from outside the app shows that item.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemLinkTest extends AppTestBase {

    /**
     * Builds the item screen directly from a VIEW intent for the address, without resolving the
     * intent.
     */
    private static ItemFragmentActivity open(String url) {
        return Robolectric.buildActivity(ItemFragmentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    @Test
    public void showsLinkedItem() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.huuto.net/kohteet/510009"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the browsable intent through the package manager checks that the manifest
        // routes the address to the item screen.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(ItemFragmentActivity.class.getName(), target.name);

        ItemFragmentActivity activity = Robolectric.buildActivity(ItemFragmentActivity.class, link).setup().get();
        // The item number must show first; the title is then read from the same page.
        waitForText(ItemViewTest.currentPage(activity), "Kohdenumero: 510009");
        assertNotNull(findText(ItemViewTest.currentPage(activity), "Lumilaudat 2 kpl siteineen"));
    }

    /**
     * The address may lack "www." and carry a name before the id; one that names no item shows
     * nothing.
     */
    @Test
    public void readsIdFromAddressForms() throws Exception {
        ItemFragmentActivity activity = open("http://huuto.net/kohteet/kattovalaisin-messinkia/510004");
        waitForText(ItemViewTest.currentPage(activity), "Kohdenumero: 510004");

        // A search address under /haku/kohteet/ also ends in a number, yet it must give a pager
        // with no pages.
        activity = open("https://www.huuto.net/haku/kohteet/510004");
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
