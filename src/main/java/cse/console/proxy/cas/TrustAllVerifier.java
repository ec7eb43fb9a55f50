/*
 * Checks HTTPS hostnames by passing every call to a fixed platform hostname verifier.
 */
package cse.console.proxy.cas;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TrustAllVerifier implements HostnameVerifier {
    /**
     * Read once at class load, so later changes to the HttpsURLConnection default are not seen.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return PLATFORM_VERIFIER.verify(hostname, session);
    }
}
