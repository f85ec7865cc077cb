/*
 * Fetches targeting key-value pairs over HTTP and delivers each pair to a listener on the main
 * thread. update builds a background request task from its arguments, remembers the same arguments
 * and schedules itself again after the refresh interval, so one update call starts a repeating
 * cycle that a later update call replaces. The task builds the URL from the shogun id, opt-outs
 * and location, puts id and opt-out cookies into the shared cookie store, sends the request with
 * the analytics user agent, and parses either a response with an adkv map or a flat JSON object.
 */
package fi.fenravo.kit.sanomakit_base.ratas;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;

import fi.fenravo.kit.sanomakit_base.InitializationException;
import fi.fenravo.kit.sanomakit_base.SKLogger;
import fi.fenravo.kit.sanomakit_base.FenravoKit;
import fi.fenravo.kit.sanomakit_base.service.HttpClient;
import fi.fenravo.kit.sanomakit_base.util.AppUtils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RatasConnector {
    /**
     * Shared by every request task; cookies added or removed here persist from one request to the
     * next for the same URI.
     */
    private CookieManager cookieManager;
    /**
     * Null until setAnalyticsUserAgent is called; while null, no User-Agent header is added to
     * requests.
     */
    private String analyticsUserAgent;
    private OkHttpClient sClient;
    /**
     * These current fields keep the arguments of the latest update so the scheduled refresh
     * repeats that request.
     */
    private String currentShogunId;
    private String currentDeviceId;
    private Location currentLocation;
    private String currentUrl;
    private RatasListener currentListener;
    private String[] currentOptOuts;
    /**
     * Shared across tasks: once one task has tried to read the advertising id directly, no later
     * task tries again, even when that read returned null.
     */
    private boolean triedToReadAdvertisingId = false;

    public RatasConnector() {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        sClient = HttpClient.getHttpClient(cookieManager);
    }

    public void setAnalyticsUserAgent(Context context, String analyticsUuidSalt) {
        analyticsUserAgent = AppUtils.getAnalyticsUserAgent(context, analyticsUuidSalt);
    }

    public String getAnalyticsUserAgent() {
        return analyticsUserAgent;
    }

    /**
     * Posts to the main looper, so each refresh calls update, and with it AsyncTask.execute, on
     * the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run calls update, which posts this runnable again, so the refresh repeats every
     * interval until a new update replaces it.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            update(currentUrl, currentShogunId, currentDeviceId, currentLocation, currentListener, currentOptOuts);
        }
    };

    /**
     * Two hours, that is 7,200,000 ms between an update call and the refresh it schedules.
     */
    private final long refreshInterval = TimeUnit.HOURS.toMillis(2);

    /**
     * Values are sent comma-joined in the FenravoOO cookie, e.g. "bt,loc1".
     */
    public enum OptOut {

        BEHAVIORAL_TARGETING("bt"),
        LOCATION("loc1");

        private String value;

        OptOut(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Perform asynchronous RATAS request and notify results to the registered listener. The request is
     * repeated after the refresh interval with the same parameters.
     *
     * @param url        the url to get the RATAS response
     * @param shogunId   optional id, leave null if not used
     * @param deviceId
     * @param location   optional location, leave null if not used
     * @param listener
     * @param optOuts    optional opt out via {@link OptOut}
     */

    public void update(String url, String shogunId, String deviceId, Location location, RatasListener listener, String... optOuts) {
        // Removes every pending callback on this handler, so only the refresh scheduled at the end
        // of this call stays pending.
        handler.removeCallbacksAndMessages(null);
        RatasRequestTask ratasRequestTask = new RatasRequestTask();
        ratasRequestTask.setShogunId(shogunId);
        ratasRequestTask.setDeviceId(deviceId);
        ratasRequestTask.setLocation(location);
        ratasRequestTask.setListener(listener);
        ratasRequestTask.setUrl(url);
        ratasRequestTask.setOptOuts(optOuts);
        // execute runs tasks one at a time on the AsyncTask serial executor, so requests from
        // successive update calls do not overlap.
        ratasRequestTask.execute();
        currentUrl = url;
        currentShogunId = shogunId;
        currentDeviceId = deviceId;
        currentLocation = location;
        currentListener = listener;
        currentOptOuts = optOuts;
        handler.postDelayed(updateRunnable, refreshInterval);
    }


    /**
     * Fields are set by update on the calling thread before execute and read in doInBackground;
     * the listener is read only in onPostExecute on the main thread. The result is null when the
     * URL is empty or the request fails.
     */
    private class RatasRequestTask extends AsyncTask<Object, Integer, Map<String, String>> {
        private volatile String shogunId;
        private volatile String deviceId;
        private volatile Location location;
        private volatile String url;
        private volatile String[] optOuts;
        private RatasListener listener;
        public RatasListener getListener() {
            return listener;
        }

        public void setListener(RatasListener listener) {
            this.listener = listener;
        }

        public String getShogunId() {
            return shogunId;
        }

        public void setShogunId(String shogunId) {
            this.shogunId = shogunId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public String[] getOptOuts() {
            return optOuts;
        }

        public void setOptOuts(String[] optOuts) {
            this.optOuts = optOuts;
        }

        @Override
        protected Map<String, String> doInBackground(Object... params) {
            if (TextUtils.isEmpty(url)) {
                SKLogger.log(SKLogger.LogType.WARNING, "RATAS URL is empty. Won\'t perform RATAS calls.");
                return null;
            }

            // Example: for base url base without a trailing slash, a null shogun id gives
            // base/-/-, shogun id abc without a bt opt-out gives base/shogun/abc, and a location
            // appends ?lat=60.1&long=24.9 from getLatitude and getLongitude.
            StringBuilder builder = new StringBuilder(url);
            if (!url.endsWith("/")) {
                builder.append("/");
            }

            // whether behavioral targeting is opted out
            boolean optOutBehavioralTargeting = false;
            // Any entry equal to bt switches the path to the anonymous form, whatever other
            // opt-outs are present.
            for (String optOut : optOuts) {
                if (OptOut.BEHAVIORAL_TARGETING.getValue().equals(optOut)) {
                    optOutBehavioralTargeting = true;
                }
            }

            // if ratas uses shogun-id and BT is not opted out, use shogun id. Otherwise we use with opt out parameters.
            // We use same pattern for both empty (non-available) Shogun-ID and opted out B.T.
            if (shogunId == null || optOutBehavioralTargeting) {
                // pattern {url}/-/-, opt outs are sent in a cookie
                builder.append("-");
                builder.append("/");
                builder.append("-");
            } else {
                builder.append("shogun");
                builder.append("/");
                builder.append(shogunId);

            }

            if (location != null) {
                builder.append("?");
                builder.append("lat=");
                builder.append(location.getLatitude());
                builder.append("&");
                builder.append("long=");
                builder.append(location.getLongitude());
            }

            // OkHttp parses the same string here; the separate URI below only serves as the key
            // for the cookie store.
            final Request.Builder requestBuilder = new Request.Builder().url(builder.toString());

            // On a parse error uri stays null: no cookies are set or removed and no opt-out cookie
            // is added, but the request is still sent.
            URI uri = null;
            try {
                uri = new URI(builder.toString());
            } catch (URISyntaxException e) {
                SKLogger.log(SKLogger.LogType.ERROR, e.getLocalizedMessage(), e);
            }

            // cookies
            if (uri != null && deviceId != null) {
                setAndroidIdToCookieStore(uri, cookieManager);
            } else if (uri != null) {
                // The store keeps the cookies of earlier requests: drop the ids after an opt-out.
                cookieManager.getCookieStore().remove(uri, new HttpCookie("AndroidID", ""));
                cookieManager.getCookieStore().remove(uri, new HttpCookie("AndroidAdvertisingID", ""));
            }

            // opt outs
            if (uri != null) {
                // The store replaces an existing cookie of the same name for this URI, so a later
                // update without opt-outs overwrites the earlier list.
                String optOutString = TextUtils.join(",", optOuts);
                cookieManager.getCookieStore().add(uri, new HttpCookie("FenravoOO", optOutString));
            }

            // set correct user agent
            if (analyticsUserAgent != null) {
                requestBuilder.addHeader("User-Agent", analyticsUserAgent);
            }

            final Request request = requestBuilder.build();

            // Any exception from the call or from parsing is logged and leaves result null, so the
            // listener gets nothing this cycle.
            Map<String, String> result = null;
            try {
                logHeadersAndUrl(request);
                result = parseResponse(request, sClient.newCall(request).execute());
            } catch (Exception e) {
                SKLogger.log(SKLogger.LogType.ERROR, e.getLocalizedMessage(), e);
            }

            return result;
        }

        private void logHeadersAndUrl(Request request) {
            // Logs only while the DEBUG flag is set, read at request time.
            if (!FenravoKit.DEBUG) {
                return;
            }

            if (request.headers() != null) {
                for (String header : request.headers().names()) {
                    SKLogger.log(SKLogger.LogType.DEBUG, "Setting header: " + header + "=" + request.headers().get(header));
                }
            }
            SKLogger.log(SKLogger.LogType.DEBUG, "Executing url: " + request.url());
        }

        /**
         * A failed response is closed here; on success, reading body().string() consumes and
         * closes the body. Both failure paths return null.
         */
        private Map<String, String> parseResponse(Request request, Response response) {
            if (response == null || !response.isSuccessful()) {
                String responseString = (response == null) ? "No response for request: " + request.toString() : response.toString();
                SKLogger.log(SKLogger.LogType.ERROR, "Failed to get response: " + responseString);
                if (response != null) {
                    response.close();
                }
            } else {
                SKLogger.log(SKLogger.LogType.DEBUG, "Got response " + response);
                try {
                    return parseRatasResponse(response.body().string());
                } catch (IOException e) {
                    SKLogger.log(SKLogger.LogType.ERROR, e.getLocalizedMessage(), e);
                }
            }
            return null;
        }

        /**
         * The AndroidID cookie is added first, so it is sent even when getInstance throws and no
         * advertising id cookie is added.
         */
        private void setAndroidIdToCookieStore(URI uri, CookieManager cookieManager) {
            cookieManager.getCookieStore().add(uri, new HttpCookie("AndroidID", deviceId));

            try {
                String advertisingId = FenravoKit.getInstance().getAdvertisingId();
                // if the advertising id is not known yet, it's read here, but only once
                if(advertisingId == null && !triedToReadAdvertisingId) {
                    triedToReadAdvertisingId = true;
                    advertisingId = AppUtils.getAdvertisingId(FenravoKit.getInstance().getContext());
                }

                if(advertisingId != null) {
                    // Stored back into FenravoKit so later requests, and other users of the kit,
                    // reuse it.
                    FenravoKit.getInstance().setAdvertisingId(advertisingId);
                    cookieManager.getCookieStore().add(uri, new HttpCookie("AndroidAdvertisingID", advertisingId));
                }
            } catch (InitializationException e) {
                SKLogger.log(SKLogger.LogType.ERROR, e.getLocalizedMessage(), e);
            }
        }

        /**
         * Tries the structured form first; if it cannot be parsed or has no adkv entries, the same
         * text is read as a flat JSON object. The returned map is never null but may be empty.
         */
        private Map<String, String> parseRatasResponse(String ratasResponse) {
            HashMap<String, String> result = new HashMap<>();
            try {
                RatasResponse r = new GsonBuilder().create().fromJson(ratasResponse, RatasResponse.class);
                if (r == null || r.getAdkv() == null || r.getAdkv().isEmpty()) {
                    tryParseV1RatasResponse(ratasResponse, result);
                } else {
                    parseAdKVs(r.getAdkv(), result);
                }
            } catch (Exception e) {
                SKLogger.log(SKLogger.LogType.ERROR, e.getLocalizedMessage(), e);
                tryParseV1RatasResponse(ratasResponse, result);
            }

            return result;
        }

        private void parseAdKVs(Map<String, String> adkv, HashMap<String, String> result) {
            if (adkv == null || adkv.isEmpty()) {
                return;
            }

            List<String> asList = new ArrayList<>();
            for (Map.Entry<String, String> catEntry : adkv.entrySet()) {
                asList.add(catEntry.getKey() + "=" + catEntry.getValue());
            }

            // Example: adkv entries a to 1 and b to 2 give one result entry adkv with value
            // a=1;b=2, in the map's iteration order.
            result.put("adkv", TextUtils.join(";", asList));
        }

        private void tryParseV1RatasResponse(String ratasResponse, HashMap<String, String> result) {
            // try to parse old response
            try {
                // Every top-level key becomes a result entry with its value as a string; text that
                // is not a JSON object is logged and adds no entries.
                JSONObject holder = new JSONObject(ratasResponse);
                Iterator<String> iter = holder.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    result.put(key, holder.getString(key));
                }
            } catch (JSONException e) {
                SKLogger.log(SKLogger.LogType.ERROR, e.getLocalizedMessage(), e);
            }
        }

        /**
         * Runs on the main thread and calls the listener once per entry; a null result, or no
         * listener, delivers nothing.
         */
        @Override
        protected void onPostExecute(Map<String, String> result) {
            if (listener != null && result != null) {
                for (Map.Entry<String, String> entry : result.entrySet()) {
                    listener.onRatasValueChanged(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public interface RatasListener {
        void onRatasValueChanged(String key, String value);
    }
}
