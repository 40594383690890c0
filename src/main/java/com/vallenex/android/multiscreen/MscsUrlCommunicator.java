/*
 * Configures each connection with 90-second connect and read timeouts. HTTPS connections also get
 * a socket factory that trusts a BKS keystore loaded from a raw resource, and a hostname verifier
 * that defers to the platform default. The socket factory is built once in the constructor and
 * reused for every connection.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.UrlSslCertificateFactory;
import com.vallenex.android.utils.ItvLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class MscsUrlCommunicator extends AbsUrlCommunicator implements MscsCommunicator {
	private static final String TAG = MscsUrlCommunicator.class.getSimpleName();

	private final DefaultHostnameVerifier verifier = new DefaultHostnameVerifier();
	private final SSLSocketFactory socketFactory;
	/**
	 * 90 * 1000 = 90000 milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 90 * 1000;

	protected MscsUrlCommunicator(Context context, int certRes) {
		socketFactory = sslSocketFactory(context, certRes);
	}

	public static MscsUrlCommunicator instantiate(Context context, int certRes) {
		return new MscsUrlCommunicator(context, certRes);
	}

	@Override
	protected void setupConnection(HttpURLConnection connection) {
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);

		// Plain HTTP connections get only the timeouts.
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection secure = (HttpsURLConnection) connection;
			secure.setHostnameVerifier(verifier);
			secure.setSSLSocketFactory(socketFactory);
		}
	}

	/**
	 * Any failure, such as a missing resource or an unreadable keystore, is logged and the method
	 * returns null.
	 */
	private static SSLSocketFactory sslSocketFactory(Context context, int certificateRes) {
		SSLSocketFactory sf = null;
		try {
			KeyStore trusted = KeyStore.getInstance("BKS");
			InputStream is = context.getResources().openRawResource(certificateRes);
			try {
				trusted.load(is, "KEYSTORE_PASSWORD".toCharArray());
			} finally {
				// The resource stream is closed even when load throws.
				is.close();
			}
			sf = new UrlSslCertificateFactory(trusted);
		} catch (Exception e) {
			ItvLog.e(TAG, e.toString());
		}
		return sf;
	}

	private static final class DefaultHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session); // Check the host name against the certificate.
		}
	}
}
