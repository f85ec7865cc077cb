/*
 * Exercises the analytics Engine's targeting fetch and opt-outs, reading results back through
 * Collector. The first test sets a fixed Android ID and registers an EngineListener. It then
 * stores targeting consent and waits for the listener to be told an ad key-value string. Last, it
 * checks that string and the last RATAS request's path, cookie and user agent. The second test
 * opts out of device IDs and then data, sending marked SectionView events in between, restores
 * both opt-ins in finally and checks which marked events reached the collector.
 */
package fi.fenravo.kit.sanomakit_analytics_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.kit.sanomakit_analytics_base.Engine.OptOption;
import fi.fenravo.kit.sanomakit_analytics_base.events.ContentView.ViewEventType;
import fi.fenravo.kit.sanomakit_analytics_base.events.SectionView;
import fi.fenravo.kit.sanomakit_analytics_sac.Collector;
import fi.fenravo.kit.sanomakit_controlcenter.utils.PrivacyPreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Engine's RATAS targeting call and its answer, and the user's opt-outs.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTargetingTest extends AppTestBase {

    @Test
    public void consentFetchesTargetingWithDeviceCookiesAndTellsListeners() throws Exception {
        // A fixed ANDROID_ID lets the cookie check below look for AndroidID=android-16.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "android-16");
        final List<String> told = new ArrayList<String>();
        Engine.EngineListener listener = new Engine.EngineListener() {
            @Override
            public void onAdKVChanged(String adKV) {
                told.add(adKV);
            }
        };
        Engine.addListener(listener);
        try {
            // What accepting the consent screen does.
            PrivacyPreferenceUtil.saveTargeting(RuntimeEnvironment.getApplication(), true);
            waitUntil("RATAS answer", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !told.isEmpty();
                }
            });
        } finally {
            // Removing the listener in finally keeps a timed-out wait from leaving it registered
            // on the static Engine for later tests.
            Engine.removeListener(listener);
        }
        // The first value told must be kvcat= followed by comma-separated numbers, e.g.
        // kvcat=12,40. The Engine must report the same value afterwards.
        assertTrue(told.get(0), told.get(0).matches("kvcat=\\d+(,\\d+)*"));
        assertEquals(told.get(0), Engine.getAdKV());
        JsonObject request = lastRatasRequest();
        assertEquals("/ratas/-/-", request.get("path").getAsString());
        String cookie = request.get("cookie").getAsString();
        assertTrue(cookie, cookie.contains("AndroidID=android-16") && cookie.contains("FenravoOO=loc1"));
        String userAgent = request.get("userAgent").getAsString();
        assertTrue(userAgent, userAgent.startsWith("FenravoKit 2.7.12 Android ") && userAgent.endsWith("(Huutokauppa 1.0)"));
    }

    @Test
    public void optOutsHideDeviceIdsAndStopSending() throws Exception {
        final String marker = UUID.randomUUID().toString();
        // The collector keeps bodies from earlier tests, so opt-out events are counted first and
        // exactly one more is expected at the end.
        final int optOutsBefore = Collector.events("\"opt-out\",\"target\":\"deviceid\"").size();
        try {
            Engine.optOut(OptOption.OPT_DEVICE_ID);
            // Polls until the newest RATAS request's cookie contains bt, marking a request made
            // after the opt-out. That request must then carry no AndroidID.
            waitUntil("RATAS without device", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return lastRatasRequest().get("cookie").getAsString().contains("bt");
                }
            });
            assertFalse(lastRatasRequest().get("cookie").getAsString().contains("AndroidID"));
            // Each event carries the random marker plus a suffix, so the no-ids, dropped and sent
            // events can be found among the collector's events separately.
            Engine.send(new SectionView(null, null, null, false, 0, ViewEventType.Appear, marker, "no-ids"));
            Engine.optOut(OptOption.OPT_DATA);
            // Sent while data is opted out, so it must never reach the collector.
            Engine.send(new SectionView(null, null, null, false, 0, ViewEventType.Appear, marker, "dropped"));
        } finally {
            // Both opt-ins are restored in finally so that a failure here does not leave the
            // static Engine opted out for other tests.
            Engine.optIn(OptOption.OPT_DATA);
            Engine.optIn(OptOption.OPT_DEVICE_ID);
        }
        Engine.send(new SectionView(null, null, null, false, 0, ViewEventType.Appear, marker, "sent"));
        waitUntil("events after opting in", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Collector.events(marker + "/sent").size() == 1;
            }
        });
        assertEquals(optOutsBefore + 1, Collector.events("\"opt-out\",\"target\":\"deviceid\"").size());
        assertTrue(Collector.events(marker + "/dropped").isEmpty());
        // The event sent without device IDs must carry marketingConsent 0, and its body must have
        // an empty ids array.
        assertEquals("0", Collector.custom(Collector.events(marker + "/no-ids").get(0), "marketingConsent"));
        for (JsonElement body : Collector.get("/sac")) {
            if (body.toString().contains(marker + "/no-ids")) {
                assertEquals(0, body.getAsJsonObject().getAsJsonArray("ids").size());
            }
        }
    }

    /**
     * Collector.get returns a JsonArray, copied to a list so the last element can be taken. With
     * no request recorded yet, get(-1) throws IndexOutOfBoundsException.
     */
    private static JsonObject lastRatasRequest() throws Exception {
        List<JsonElement> requests = new ArrayList<JsonElement>();
        for (JsonElement request : Collector.get("/ratas/requests")) {
            requests.add(request);
        }
        return requests.get(requests.size() - 1).getAsJsonObject();
    }
}
