/*
 * Looks up the platform's default X509TrustManager once at construction and forwards client
 * checks, server checks and the accepted-issuer list to it unchanged. OnlineDialog puts it in a
 * TLS SSLContext, so HTTPS certificates get exactly the platform default's verdict.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** 使用系统默认的证书校验 */
public class SystemX509TrustManager implements X509TrustManager
{
  private final X509TrustManager platformTrustManager;

  public SystemX509TrustManager()
  {
    platformTrustManager = loadPlatformTrustManager();
  }

  private static X509TrustManager loadPlatformTrustManager()
  {
    try {
      final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the platform's default trusted certificates.
      factory.init((KeyStore) null);
      for (final TrustManager manager : factory.getTrustManagers()) {
        // The first X509TrustManager the factory returns is used, and other kinds are skipped.
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
    } catch (final GeneralSecurityException e) {
      // A missing algorithm or a failed init surfaces from the constructor as an unchecked
      // exception.
      throw new IllegalStateException(e);
    }
    // Reached when the factory offers no X509TrustManager; construction then fails rather than
    // leaving the delegate null.
    throw new IllegalStateException("No X509TrustManager available");
  }

@Override
public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
{
	platformTrustManager.checkClientTrusted(chain, authType);
}

@Override
public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
{
	// Throws CertificateException when the chain fails the platform check, which aborts the
	// handshake; the test sees this as an SSLHandshakeException for a self-signed server.
	platformTrustManager.checkServerTrusted(chain, authType);
}

@Override
public X509Certificate[] getAcceptedIssuers()
{
	return platformTrustManager.getAcceptedIssuers();
}
}
