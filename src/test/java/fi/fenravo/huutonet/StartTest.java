/*
 * Drives a start from the launcher intent through the consent screen to the search hub, comparing
 * the shown count with the server at HuutoNetProperties.BASE_URL. The search activity is built
 * first and queues the consent activity, which the test builds from that queued intent and
 * accepts. The search screen, still alive behind it, must then show the server's hit count and
 * list rows. A second launch must queue no further activity.
 */
package fi.fenravo.huutonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.fenravo.huutonet.marketing.GdprActivity;
import fi.fenravo.huutonet.search.SearchActivity;
import fi.fenravo.kit.sanomakit_base.FenravoKit;
import fi.fenravo.kit.sanomakit_controlcenter.utils.PrivacyPreferenceUtil;

/**
 * The start from the launcher: consent screen on a fresh install, then the search hub with the
 * server's items; the consent screen is not shown again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void freshInstallShowsConsentThenSearchHubListsServerItems() throws Exception {
        // Robolectric does not run started activities, so the consent screen is read from the
        // start queue and built by hand.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, mainIntent()).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GdprActivity.class.getName(), next.getComponent().getClassName());

        GdprActivity consent = Robolectric.buildActivity(GdprActivity.class, next).setup().get();
        waitForText(consent.getWindow().getDecorView(), "Hyväksy ja jatka");
        // Tapping the kit's action button must finish the consent screen and store both consent
        // and the targeting choice.
        consent.findViewById(fi.fenravo.kit.sanomakit_fue_v2.R.id.actionButton).performClick();
        assertTrue(consent.isFinishing());
        assertTrue(FenravoKit.getInstance().isUserUnderConsent());
        assertTrue(PrivacyPreferenceUtil.getPreviouslySetTargeting(consent));

        final TextView count = (TextView) search.findViewById(R.id.results_count);
        // The count is read straight from the hits endpoint, so the shown text must equal the raw
        // totalCount string, with no formatting.
        final String total = serverTotalCount();
        waitUntil("the server's hit count", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count.isShown() && count.getText().toString().equals(total);
            }
        });
        assertTrue(((ListView) ((ViewPager) search.findViewById(R.id.pager)).getChildAt(0)
                .findViewById(android.R.id.list)).getChildCount() > 0);

        // A second launch on the same install must queue nothing, so consent is asked only once.
        Robolectric.buildActivity(SearchActivity.class, mainIntent()).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static String serverTotalCount() throws Exception {
        InputStream in = new URL(HuutoNetProperties.BASE_URL + "hits").openStream();
        try {
            // Only totalCount is read from the top-level JSON object, and the finally block closes
            // the stream even when parsing throws.
            return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject().get("totalCount").getAsString();
        } finally {
            in.close();
        }
    }

    private static Intent mainIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
    }
}
