/*
 * Wraps whichever hostname verifier was the HttpsURLConnection default when it was created and
 * forwards every check to it, so installing it as the new default leaves outcomes unchanged.
 */
package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/** 使用系统默认的域名校验 */
public final class SystemHostnameVerifier implements HostnameVerifier
    {
      // Captured on creation so that installing this verifier as the default does not make it call itself
      private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

      @Override
      public boolean verify(final String hostname, final SSLSession session)
      {
        // Returns exactly what the platform default verifier decides; this class adds no host
        // checks of its own.
        return defaultVerifier.verify(hostname, session);
      }
    }
