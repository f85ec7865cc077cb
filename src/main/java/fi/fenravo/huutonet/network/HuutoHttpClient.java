/*
 * Wraps an OkHttpClient with a 9 s connect timeout and a 10 s read timeout. Its TLS factory
 * accepts a server if either the system's CAs or the bundled BKS keystore trust it, and host names
 * are checked strictly. HttpManager creates one of these per worker thread and opens every
 * connection through open.
 */
package fi.fenravo.huutonet.network;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import fi.fenravo.huutonet.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ssl.SSLSocketFactory;

class HuutoHttpClient {

  private Context context;
  private OkHttpClient httpClient;
  private static final String KEYSTORE_PASS = "KEYSTORE_PASSWORD";

  public HuutoHttpClient(Context context) {
    this.context = context;
    this.httpClient = new OkHttpClient();

    this.httpClient.setConnectTimeout(9, TimeUnit.SECONDS);
    this.httpClient.setReadTimeout(10, TimeUnit.SECONDS);

    // If loading the keystore or building the factory fails, the stack trace is printed and the
    // client keeps OkHttp's default socket factory and hostname verifier.
    try {
      this.httpClient.setSslSocketFactory(new HuutoSSLSocketFactory(getKeyStore()));
      this.httpClient.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Any failure is rethrown as a RuntimeException, which the constructor's catch handles. The
   * finally block closes the resource stream in both cases.
   */
  private KeyStore getKeyStore() {
    InputStream localTrustStore = null;
    try {
      KeyStore keyStore = KeyStore.getInstance("BKS");
      localTrustStore = context.getResources().openRawResource(R.raw.huutonet_keystore);
      keyStore.load(localTrustStore, KEYSTORE_PASS.toCharArray());
      return keyStore;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      if (localTrustStore != null) {
        try {
          localTrustStore.close();
        } catch (Exception ignore) {
        }
      }
    }

  }

  public HttpURLConnection open(URL url) {
    return httpClient.open(url);
  }

  public void setResponseCache(ResponseCache responseCache) {
    this.httpClient.setResponseCache(responseCache);
  }
}
