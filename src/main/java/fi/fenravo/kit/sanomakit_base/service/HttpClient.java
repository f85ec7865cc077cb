package fi.fenravo.kit.sanomakit_base.service;

import fi.fenravo.kit.sanomakit_base.SKLogger;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Builds the OkHttp clients of the kit. Each client keeps its cookies in the given
 * {@link CookieManager}: cookies put into its store are sent with matching requests, and cookies
 * set by a server are stored there.
 */
public class HttpClient {

    private HttpClient() {
        // Not instantiable
    }

    public static OkHttpClient getHttpClient(CookieManager cookieManager) {
        return new OkHttpClient.Builder()
                .cookieJar(new CookieManagerJar(cookieManager))
                .build();
    }

    /**
     * Bridges OkHttp's cookie jar to a java.net CookieManager, in both directions.
     */
    private static class CookieManagerJar implements CookieJar {

        private final CookieManager cookieManager;

        CookieManagerJar(CookieManager cookieManager) {
            this.cookieManager = cookieManager;
        }

        /**
         * Server cookies go through CookieManager.put, so its cookie policy decides which are
         * kept.
         */
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            List<String> setCookieHeaders = new ArrayList<>();
            for (Cookie cookie : cookies) {
                setCookieHeaders.add(cookie.toString());
            }

            try {
                cookieManager.put(url.uri(), Collections.singletonMap("Set-Cookie", setCookieHeaders));
            } catch (IOException e) {
                SKLogger.log(SKLogger.LogType.ERROR, "Failed to store cookies of " + url, e);
            }
        }

        /**
         * Reads the store for the request's host. A cookie without a path counts for every path of
         * its host, as on Android; the plain JDK CookieManager.get would leave such cookies out.
         * Secure cookies go only over https.
         */
        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = new ArrayList<>();
            for (HttpCookie httpCookie : cookieManager.getCookieStore().get(url.uri())) {
                if (httpCookie.getSecure() && !url.isHttps()) {
                    continue;
                }

                if (!pathMatches(url.encodedPath(), httpCookie.getPath())) {
                    continue;
                }

                String value = httpCookie.getValue() != null ? httpCookie.getValue() : "";
                cookies.add(new Cookie.Builder()
                        .name(httpCookie.getName())
                        .value(value)
                        .hostOnlyDomain(url.host())
                        .build());
            }
            return cookies;
        }

        /**
         * E.g. "/a/b" matches the cookie paths null, "/" and "/a", but not "/ab".
         */
        private static boolean pathMatches(String requestPath, String cookiePath) {
            return normalizePath(requestPath).startsWith(normalizePath(cookiePath));
        }

        private static String normalizePath(String path) {
            if (path == null) {
                path = "";
            }
            return path.endsWith("/") ? path : path + "/";
        }
    }
}
