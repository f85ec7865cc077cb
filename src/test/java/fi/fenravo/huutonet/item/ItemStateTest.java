/*
 * Opens items by address and checks two time states of the item page: the top banner with hours
 * left for 510010, and the closed-item texts for 510006.
 */
package fi.fenravo.huutonet.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the item page: the remaining time of an item closing within a day, and a closed item.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemStateTest extends AppTestBase {

    /**
     * Returns the current page only after its item number has shown, so the item has loaded.
     */
    private static View openPage(String id) throws Exception {
        ItemFragmentActivity activity = Robolectric.buildActivity(ItemFragmentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.huuto.net/kohteet/" + id))).setup().get();
        View page = ItemViewTest.currentPage(activity);
        waitForText(page, "Kohdenumero: " + id);
        return page;
    }

    @Test
    public void closingWithinADayShowsHoursLeftOnTop() throws Exception {
        View page = openPage("510010");
        View banner = page.findViewById(R.id.remaining_time_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        String left = ((TextView) banner.findViewById(R.id.time)).getText().toString();
        // The text must read as one digit of hours and one or more digits of minutes, such as 5 h
        // 7 min or 9 h 45 min.
        assertTrue(left, left.matches("\\d h \\d+ min"));
    }

    @Test
    public void closedItemSaysSo() throws Exception {
        View page = openPage("510006");
        // A closed item shows the notice and hides the remaining-time banner. It marks the header
        // Päättynyt and labels the end time Päättyi:, with no Aikaa jäljellä left on the page.
        assertNotNull(findText(page.findViewById(R.id.info_notification), "Kohde on päättynyt."));
        assertEquals(View.GONE, page.findViewById(R.id.remaining_time_container).getVisibility());
        assertNotNull(findText(page.findViewById(R.id.header_section), "Päättynyt"));
        assertNotNull(findText(page, "Päättyi:"));
        assertNull(findText(page, "Aikaa jäljellä"));
    }
}
