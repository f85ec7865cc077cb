/*
 * Drives the item screen in Robolectric through to the fullscreen picture viewer, and checks the
 * position indicator, the arrow buttons, picture loading, surviving recreation and closing.
 * openPictures opens the item from a view intent and waits until the picture section has a click
 * listener. It then clicks the section, takes the intent that the click started from the shadow
 * application, and builds the picture activity from exactly that intent. Both tests start from
 * that activity: one recreates it, the other pages with the arrows and then closes it.
 */
package fi.fenravo.huutonet.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job: fullscreen pictures of an item, opened from the item's picture.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest extends AppTestBase {

    /**
     * Opens the item by its link, taps its picture and starts the fullscreen screen it asks for.
     */
    private static ActivityController<PictureActivity> openPictures(String itemId) throws Exception {
        // setup() takes the activity through create, start and resume, so the item page begins
        // loading as it would on screen.
        ItemFragmentActivity item = Robolectric.buildActivity(ItemFragmentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.huuto.net/kohteet/" + itemId))).setup().get();
        final View page = ItemViewTest.currentPage(item);
        // The section gets its click listener only after the item has loaded. Clicking before that
        // would start nothing, and getNextStartedActivity would have nothing to return.
        waitUntil("picture section", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(R.id.picture_section).hasOnClickListeners();
            }
        });
        page.findViewById(R.id.picture_section).performClick();
        // Building the viewer from the intent the click queued gives it the same extras the app
        // passes. The class check fails early if the click opened some other screen.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PictureActivity.class, started).setup();
    }

    @Test
    public void picturesStayWhenTheScreenIsRecreated() throws Exception {
        ActivityController<PictureActivity> pictures = openPictures("510002");
        // recreate() destroys the activity and rebuilds it through saved state. The indicator
        // still reading 1/3 afterwards shows that the picture list came back with it.
        pictures.recreate();
        TextView indicator = (TextView) pictures.get().findViewById(R.id.indicator);
        assertEquals("1/3", indicator.getText().toString());
    }

    @Test
    public void pagesThroughPicturesAndCloses() throws Exception {
        PictureActivity activity = openPictures("510002").get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TextView indicator = (TextView) activity.findViewById(R.id.indicator);
        View left = activity.findViewById(R.id.arrow_left);
        View right = activity.findViewById(R.id.arrow_right);
        assertEquals("1/3", indicator.getText().toString());
        // On the first of the three pictures, the left arrow is disabled.
        assertFalse(left.isEnabled());

        // Two right clicks go from 1/3 to 3/3, where the right arrow turns off. One left click
        // then gives 2/3, with both arrows enabled.
        right.performClick();
        right.performClick();
        assertEquals("3/3", indicator.getText().toString());
        assertFalse(right.isEnabled());
        left.performClick();
        assertEquals("2/3", indicator.getText().toString());
        assertTrue(left.isEnabled() && right.isEnabled());
        // Pictures load asynchronously. The condition holds only when no pager child has a null
        // drawable and the pager holds exactly 3 children.
        waitUntil("pictures shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    if (((ImageView) pager.getChildAt(i).findViewById(R.id.imageview)).getDrawable() == null) {
                        return false;
                    }
                }
                return pager.getChildCount() == 3;
            }
        });

        // The close button must finish the activity.
        activity.findViewById(R.id.button_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
