/*
 * Performs HTTP exchanges with the Edge server through AbsUrlCommunicator, adding fixed timeouts
 * to every connection. HTTPS connections also get a socket factory built from a keystore in the
 * app's raw resources, plus the platform default hostname check. instantiate constructs the
 * communicator and registers it with ItvFusionApp, after which
 * EdgeCommunicator.Builder.getInstance can look it up. login clears all cookies, form-encodes the
 * credentials and posts them with the inherited post method. The keystore is loaded once per
 * instance, in the constructor, and reused for every connection.
 */
package com.vallenex.android.backoffice;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.UrlSslCertificateFactory;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class EdgeUrlCommunicator extends AbsUrlCommunicator implements EdgeCommunicator {
    private static final String TAG = EdgeUrlCommunicator.class.getSimpleName();

	/**
	 * Connect and read timeout in milliseconds, 60 seconds each.
	 */
	private static final int TIMEOUT = 60000;

    private final SSLSocketFactory socketFactory;
    private final HostnameVerifier verifier = new DefaultHostnameVerifier();

    public EdgeUrlCommunicator(Context context, int certificateId) {
        socketFactory = edgeSslSocketFactory(context, certificateId);
    }

    /**
     * Preferred entry point: a communicator made with the constructor alone is not registered as a
     * singleton.
     */
    public static EdgeUrlCommunicator instantiate(Context context, int certificateId) {
        EdgeUrlCommunicator communicator = new EdgeUrlCommunicator(context, certificateId);
        ItvFusionApp.onSingletonInstantiated(communicator);
        return communicator;
    }

    /**
     * Applied to each connection before use; plain HTTP connections get only the timeouts.
     */
    @Override
	protected void setupConnection(final HttpURLConnection connection) {
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);

        if (connection instanceof HttpsURLConnection) {
            final HttpsURLConnection sslConnection = ((HttpsURLConnection) connection);
            sslConnection.setHostnameVerifier(verifier);
            sslConnection.setSSLSocketFactory(socketFactory);
        }
	}

    /**
     * Requires the default CookieHandler to be a CompositeCookieManager, or the cast fails.
     * Credentials become a form body such as user=a+b&pass=x%26y, in the map's iteration order. A
     * headers map passed in is changed in place by adding the Content-Type entry.
     */
    @Override
    public HttpResponse login(URL url, Map<String, String> headers, Map<String, String> credentials) throws IOException {
        ((CompositeCookieManager) CookieHandler.getDefault()).removeAllCookies();

        StringBuilder content = new StringBuilder("");
        for (String userKey : credentials.keySet()) {
            content.append(content.length() == 0 ? "" : "&").append(URLEncoder.encode(userKey, "UTF-8")).append("=").append(URLEncoder.encode(credentials.get(userKey), "UTF-8"));
        }

        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        return post(url, headers, content.toString());
    }

    @Override
    public void cleanup() {
    }

    /**
     * Returns the interface, the same key that EdgeCommunicator.Builder.getInstance requests from
     * ItvFusionApp.
     */
    @Override
    public Class<? extends Singleton> hashClass() {
        return EdgeCommunicator.class;
    }

    /**
     * Loads a BKS keystore from the given raw resource, closing the stream even if loading fails,
     * and wraps it in a UrlSslCertificateFactory. Any failure is logged and null is returned.
     */
    private static SSLSocketFactory edgeSslSocketFactory(Context context, int sslCertificateId) {
        SSLSocketFactory result = null;
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(sslCertificateId);
            try {
                trusted.load(in, "M1nerVa".toCharArray());
            } finally {
                in.close();
            }

            result = new UrlSslCertificateFactory(trusted);
        } catch (Exception e) {
            ItvLog.e(TAG, e.toString());
        }

        return result;
    }

    /**
     * Hands each check to the platform default verifier, fetched at the moment of the call.
     */
    private static final class DefaultHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(final String hostname, final SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

}
