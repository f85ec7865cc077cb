/*
 * A TLS socket factory that trusts a server chain if either the platform's default trust store or
 * the given keystore accepts it. The constructor wraps both sources in a HuutoTrustManager and
 * uses it to initialise a TLS SSLContext. Every createSocket overload hands its arguments
 * unchanged to that context's socket factory, so the combined trust check applies to all sockets.
 */
package fi.fenravo.huutonet.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class HuutoSSLSocketFactory extends SSLSocketFactory {
  /**
   * A NoSuchAlgorithmException from getInstance leaves through the constructor's throws clause.
   */
  protected SSLContext sslContext = SSLContext.getInstance("TLS");

  public HuutoSSLSocketFactory(KeyStore truststore)
      throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
      UnrecoverableKeyException {
    X509TrustManager tm = new HuutoTrustManager(truststore);
    // With null key managers no client certificate is offered; a null SecureRandom selects the
    // default source.
    sslContext.init(null, new TrustManager[] {tm}, null);
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
      throws IOException, UnknownHostException {
    return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
  }

  @Override
  public Socket createSocket() throws IOException {
    return sslContext.getSocketFactory().createSocket();
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    return sslContext.getSocketFactory().createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return sslContext.getSocketFactory().createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
      throws IOException, UnknownHostException {
    return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
      throws IOException {
    return sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return null;
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return null;
  }

  /**
   * Keeps the trust managers in order: the platform default first, then those from the local
   * keystore.
   */
  class HuutoTrustManager implements X509TrustManager {

    private ArrayList<X509TrustManager> x509TrustManagers =
        new ArrayList<X509TrustManager>();

    public HuutoTrustManager(KeyStore localKeyStore) {

      ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();

      try {
        // The default Trust manager:
        TrustManagerFactory original =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore initialises the factory with the system's CA certificates.
        original.init((KeyStore) null);
        factories.add(original);

        // Without a local keystore, only the system CAs are trusted.
        if (localKeyStore != null) {
          TrustManagerFactory local =
              TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
          local.init(localKeyStore);
          factories.add(local);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      // Only X509TrustManagers are kept; other kinds returned by a factory are skipped.
      for (TrustManagerFactory tmf : factories) {
        for (TrustManager tm : tmf.getTrustManagers()) {

          if (tm instanceof X509TrustManager) {
            x509TrustManagers.add((X509TrustManager) tm);
          }
        }
      }

      // Fails at construction, since an empty list would make every check below fail.
      if (x509TrustManagers.size() == 0) {
        throw new RuntimeException("Couldn't find any X509TrustManagers");
      }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      // Client checks use only the first manager, which is the platform default.
      x509TrustManagers.get(0).checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      // Accepts as soon as one manager passes: the default first, then the local keystore. If all
      // reject, the thrown CertificateException carries no message, and the individual causes are
      // dropped.
      for (final X509TrustManager tm : x509TrustManagers) {
        try {
          tm.checkServerTrusted(chain, authType);
          return;
        } catch (CertificateException e) {
          // Try next
        }
      }
      throw new CertificateException();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      // Joins the issuers of all managers; an issuer present in both stores appears twice.
      ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();

      for (X509TrustManager tm : x509TrustManagers) {
        list.addAll(Arrays.asList(tm.getAcceptedIssuers()));
      }
      return list.toArray(new X509Certificate[list.size()]);
    }
  }

}
