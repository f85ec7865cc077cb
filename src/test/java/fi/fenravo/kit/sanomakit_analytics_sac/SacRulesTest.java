/*
 * Sends analytics events through the Engine and reads back the JSON the SAC backend delivered to
 * the collector. Each test tags its events with a random UUID marker so Collector.events can find
 * them among bodies from other tests, then waits until enough have arrived. The first test checks
 * how a front-page view, a section view and an ad view map to fields. The second repeats an ad
 * view under a Persian locale. The third plants a message in SACCacheHelper's cache and expects
 * the next send to deliver and remove it.
 */
package fi.fenravo.kit.sanomakit_analytics_sac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.google.gson.JsonObject;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.kit.sanomakit_analytics_base.Engine;
import fi.fenravo.kit.sanomakit_analytics_base.events.AdView;
import fi.fenravo.kit.sanomakit_analytics_base.events.AppEvent;
import fi.fenravo.kit.sanomakit_analytics_base.events.ContentView.ViewEventType;
import fi.fenravo.kit.sanomakit_analytics_base.events.SectionView;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SAC backend's JSON for the collector, and its cache of messages that did not get through.
 */
@RunWith(RobolectricTestRunner.class)
public class SacRulesTest extends AppTestBase {

    @Test
    public void contentAndAdViewsGoToTheCollectorAsSacJson() throws Exception {
        final String marker = UUID.randomUUID().toString();
        // Built with true as the fourth argument and expected as type fro with no cat array, so
        // the marker is attached as a custom parameter instead.
        SectionView front = new SectionView(null, null, null, true, 2, ViewEventType.Appear, "etusivu");
        front.addCustomParameter("marker", marker);
        Engine.send(front);
        // With false and the marker as last argument, it is expected as type content with cat
        // section/haku/<marker>, and the 4 becomes its time.
        Engine.send(new SectionView(null, null, null, false, 4, ViewEventType.Appear, "haku", marker));
        AdView.AdInfo ad = new AdView.AdInfo();
        ad.width = 300;
        ad.height = 250;
        // An appearing ad is not reported; the ad's view is reported when it disappears.
        Engine.send(new AdView(ad, marker, null, null, null, 0, ViewEventType.Appear, "kohde"));
        // The 3 should arrive as time, and width 300 with height 250 as size 300x250. The cid
        // carries the marker passed as the second argument.
        Engine.send(new AdView(ad, marker, null, null, null, 3, ViewEventType.Disappear, "kohde"));
        // Three events are awaited because the appearing ad is not reported. Collector.events
        // lists them oldest first, so indexes 0 to 2 follow the send order.
        waitForEvents(marker, 3);

        JsonObject frontEvent = Collector.events(marker).get(0);
        assertEquals("fro", frontEvent.get("type").getAsString());
        assertFalse(frontEvent.has("cat"));
        assertEquals(marker, Collector.custom(frontEvent, "marker"));
        JsonObject section = Collector.events(marker).get(1);
        assertEquals("content", section.get("type").getAsString());
        assertEquals("section/haku/" + marker, section.getAsJsonArray("cat").get(0).getAsString());
        assertEquals(4, section.get("time").getAsLong());
        JsonObject adView = Collector.events(marker).get(2);
        assertEquals("ad_view", adView.get("type").getAsString());
        assertEquals(marker, adView.get("cid").getAsString());
        assertEquals("300x250", adView.getAsJsonObject("ad").get("size").getAsString());
        assertEquals(3, adView.get("time").getAsLong());
        assertEquals("app", adView.get("cha").getAsString());
    }

    @Test
    public void numbersKeepAsciiDigitsUnderALocaleWithOtherDigits() throws Exception {
        final String marker = UUID.randomUUID().toString();
        AdView.AdInfo ad = new AdView.AdInfo();
        ad.width = 300;
        ad.height = 250;
        Locale before = Locale.getDefault();
        // The default locale becomes fa-IR, whose digits are not ASCII, and is restored in finally
        // so other tests keep the original locale.
        Locale.setDefault(new Locale("fa", "IR"));
        try {
            Engine.send(new AdView(ad, marker, null, null, null, 3, ViewEventType.Disappear, "kohde"));
            waitForEvents(marker, 1);
        } finally {
            Locale.setDefault(before);
        }
        JsonObject adView = Collector.events(marker).get(0);
        String ts = adView.get("ts").getAsString();
        // The timestamp must be a four-digit year, month, day, time with milliseconds and a
        // four-digit zone offset, all in ASCII digits.
        assertTrue(ts, ts.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}[+-]\\d{4}"));
        assertEquals("300x250", adView.getAsJsonObject("ad").get("size").getAsString());
    }

    @Test
    public void messageLeftInTheCacheIsSentWithTheNextSuccessfulSend() throws Exception {
        final String marker = UUID.randomUUID().toString();
        // What a send that did not get a 200 leaves behind.
        final SACCacheHelper cache = new SACCacheHelper(RuntimeEnvironment.getApplication());
        // The planted body has one launch event, plus the marker as a top-level field so its later
        // appearance in /sac can be detected.
        JSONObject failed = new JSONObject("{\"events\":[{\"type\":\"launch\",\"custom\":[]}]}");
        failed.put("marker", marker);
        // A -1 result would mean nothing was cached, and the rest of the test would prove nothing.
        assertTrue(cache.addMessage(failed) != -1);

        // Any successful send is expected to carry the cached message along, so a plain launch
        // event is enough to trigger it.
        Engine.send(new AppEvent(AppEvent.AppEventType.Launch));
        waitUntil("the cached message sent", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Collector.get("/sac").toString().contains(marker);
            }
        });
        // The message leaves the cache once the collector has answered the send.
        waitUntil("the sent message left the cache", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Polls getMessages until no cached entry's JSON contains the marker.
                for (Pair<Integer, JSONObject> left : cache.getMessages()) {
                    if (left.second.toString().contains(marker)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Waits for at least count marked events rather than exactly count; callers then read them by
     * index.
     */
    private static void waitForEvents(final String marker, final int count) throws Exception {
        waitUntil(count + " events " + marker, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Collector.events(marker).size() >= count;
            }
        });
    }
}
