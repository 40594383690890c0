package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.UrlSslCertificateFactory;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>Implement access to Analytics through the Android URL interface.
 * Https connections use the default hostname verification and a socket factory
 * that trusts the certificate given at instantiation.</p>
 *
 * <p>This uses {@code java.net.HttpURLConnection} and assumes
 * we are running on Android</p>
 *
 */
public class AnalyticsUrlCommunicator extends AbsUrlCommunicator implements AnalyticsCommunicator {

    /**
     * 60000 ms applies to both the connect and the read timeout.
     */
    private static final int TIMEOUT = 60000;
    private static final String TAG = AnalyticsUrlCommunicator.class.getSimpleName();
    private final DefaultHostnameVerifier verifier;
    private final SSLSocketFactory socketFactory;

    /**
     * Singleton instance accessor
     * @param context Android context
     * @param certRes must be a resource id (res/raw) of a certificate in .bks format
     * @return instance to associate with {@link com.vallenex.android.ItvFusionApp} singleton instances
     */
    public static AnalyticsUrlCommunicator instantiate(Context context, int certRes) {
        // Registers under the AnalyticsCommunicator key, so
        // ItvFusionApp.getInstance(AnalyticsCommunicator.class) returns this object.
        final AnalyticsUrlCommunicator communicator = new AnalyticsUrlCommunicator(context, certRes);
        ItvFusionApp.onSingletonInstantiated(communicator);
        return communicator;
    }

    private AnalyticsUrlCommunicator(Context context, int certRes){
        verifier = new DefaultHostnameVerifier();
        socketFactory = sslSocketFactory(context, certRes);
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        // Keyed by the interface rather than the concrete class so callers look it up by the
        // interface alone.
        return AnalyticsCommunicator.class;
    }

    @Override
    public void cleanup() {

    }

    @Override
    protected void setupConnection(HttpURLConnection conn) {
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);

        // Plain http connections get only the timeouts. The verifier and socket factory apply to
        // https alone.
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
            httpsConnection.setHostnameVerifier(verifier);
            httpsConnection.setSSLSocketFactory(socketFactory);
        }
    }

    /*
     * Builds a socket factory trusting the BKS keystore from the given raw resource
     */
    private static SSLSocketFactory sslSocketFactory(final Context context, final int certRes){
        // Any failure while loading the keystore is logged, and null is returned.
        SSLSocketFactory factory = null;

        try
        {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(certRes);
            try
            {
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            }
            finally
            {
                // The resource stream is closed even if load throws.
                in.close();
            }

            factory = new UrlSslCertificateFactory(trusted);
        }
        catch (Exception e)
        {
            ItvLog.e(TAG, e.toString());
        }

        return factory;
    }

    /*
     * Checks the host name with the platform default verifier
     */
    private static final class DefaultHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession sslSession) {

            // Delegates to whatever default verifier is current at the moment of each check.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
        }
    }
}
