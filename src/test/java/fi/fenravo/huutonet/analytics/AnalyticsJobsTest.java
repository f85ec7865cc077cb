/*
 * Checks that an app start, an item view and a consent change reach the analytics backends,
 * reading what each backend recorded. Collector.events gives the collector's events,
 * SKKruxEventAggregator gives Krux's tracked page views, and Robolectric's log gives the data
 * layer pushes and consent requests. Counts are taken before each action so that only new events
 * satisfy a wait. openFromResults, currentItem and logged are public static so that other tests
 * can reuse them.
 */
package fi.fenravo.huutonet.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.gson.JsonObject;
import com.krux.androidsdk.aggregator.SKKruxEventAggregator;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.item.ItemFragment;
import fi.fenravo.huutonet.item.ItemFragmentActivity;
import fi.fenravo.huutonet.search.SearchActivity;
import fi.fenravo.kit.sanomakit_analytics_sac.Collector;
import fi.fenravo.kit.sanomakit_base.FenravoKit;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's analytics calls reach the collector (SAC), Krux and the tag data layer.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest extends AppTestBase {

    /**
     * Title of the seeded result, used as the search key for the item view's collector events and
     * as the expected start of its Krux page view.
     */
    public static final String SOFA = "Nahkasohva kolmen istuttava";

    @Test
    public void appStartReachesCollectorKruxAndTagDataLayer() throws Exception {
        // Baselines are taken before the start, so the wait needs events added by this start.
        final int frontPages = Collector.events("\"type\":\"fro\"").size();
        final int searches = Collector.events("\"type\":\"search\"").size();
        final int kruxViews = SKKruxEventAggregator.getTrackedPageViews().size();

        Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The backends get each event in turn, so Krux may see it after the collector.
        waitUntil("main page and search in the collector and Krux", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The collector needs at least one new event of each type, and Krux must gain at
                // least two page views: main page and search.
                return Collector.events("\"type\":\"fro\"").size() > frontPages
                        && Collector.events("\"type\":\"search\"").size() > searches
                        && SKKruxEventAggregator.getTrackedPageViews().size() >= kruxViews + 2;
            }
        });
        // Data layer pushes are read from log messages under the DataLayer tag that start with
        // push {.
        assertTrue(pushed("page.category.pageType=Main Page"));
        assertTrue(pushed("page.category.pageType=Search results page"));
    }

    @Test
    public void itemViewReachesCollectorKruxAndTagDataLayer() throws Exception {
        final int views = Collector.events(SOFA).size();
        ActivityController<ItemFragmentActivity> item = openFromResults(SOFA);
        waitUntil("item view in the collector and Krux", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<String> kruxViews = SKKruxEventAggregator.getTrackedPageViews();
                // The newest Krux page view must start with the title, not merely some earlier
                // one.
                return Collector.events(SOFA).size() > views && !kruxViews.isEmpty()
                        && kruxViews.get(kruxViews.size() - 1).startsWith(SOFA);
            }
        });
        List<JsonObject> found = Collector.events(SOFA);
        // The latest matching collector event is the one this view sent.
        JsonObject view = found.get(found.size() - 1);
        assertEquals("content", view.get("type").getAsString());
        // Custom fields are read by name from the event: huuto_cat must be 111 and lgged must be
        // 0.
        assertEquals("111", Collector.custom(view, "huuto_cat"));
        assertEquals("0", Collector.custom(view, "lgged"));
        List<String> kruxViews = SKKruxEventAggregator.getTrackedPageViews();
        assertTrue(kruxViews.get(kruxViews.size() - 1), kruxViews.get(kruxViews.size() - 1).startsWith(SOFA));
        // The pushed product ID must be the id of the item the pager shows now.
        assertTrue(pushed("product.productInfo.productID=" + currentItem(item.get()).getItem().id));
        // Ends the activity through its lifecycle so that it is not left running.
        item.pause().stop().destroy();
    }

    @Test
    public void consentChoiceReachesKrux() throws Exception {
        // Consent is withdrawn and Analytics.updateConsent is called; idling the main looper for
        // two seconds runs the tasks posted within that delay.
        FenravoKit.getInstance().setUserUnderConsent(false);
        Analytics.updateConsent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The Krux consent set and get requests are checked in their logged Bundle text, each with
        // every listed key=value present.
        assertTrue(logged("KruxStandIn", "setConsentRequest Bundle[{", "dc=0", "tg=0", "pr=gdpr"));
        assertTrue(logged("KruxStandIn", "getConsentRequest Bundle[{", "dt=aaid", "pr=gdpr"));
    }

    /**
     * Opens the item from the search results and waits for the item's details.
     */
    public static ActivityController<ItemFragmentActivity> openFromResults(String title) throws Exception {
        final ActivityController<ItemFragmentActivity> item = openItemFromResults(title);
        waitUntil("item details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the current page holds an item with full content; the null check
                // comes first, otherwise reading hasFullContent would throw.
                return currentItem(item.get()).getItem() != null && currentItem(item.get()).getItem().hasFullContent;
            }
        });
        return item;
    }

    /**
     * The item page that the item screen shows now.
     */
    public static ItemFragment currentItem(ItemFragmentActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        return (ItemFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private static boolean pushed(String text) {
        // Matches a DataLayer log message that starts with push { and holds the text, such as
        // page.category.pageType=Main Page.
        return logged("DataLayer", "push {", text);
    }

    /**
     * Whether a message logged under the tag starts with the start and contains each text.
     */
    public static boolean logged(String tag, String start, String... texts) {
        // Every message under the tag is checked, and the first that starts with start and
        // contains all texts returns true. With no texts only the start counts; with no logs the
        // result is false.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = item.msg.startsWith(start);
            for (String text : texts) {
                all &= item.msg.contains(text);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
