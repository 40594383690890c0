/*
 * Configures HTTP connections for the remote scheduler. Each connection gets 60-second connect and
 * read timeouts, and HTTPS connections also get a socket factory built from a BKS keystore plus
 * the platform's default hostname check. The keystore is loaded once, in the private constructor.
 * That constructor is reached only through instantiate, which registers the object with
 * ItvFusionApp.
 */
package com.vallenex.android.remotescheduler;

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

public class RemoteSchedulerUrlCommunicator extends AbsUrlCommunicator implements RemoteSchedulerCommunicator {
	private static final String TAG = RemoteSchedulerUrlCommunicator.class.getSimpleName();
	
	private static final int TIMEOUT = 60000;
	private final SSLSocketFactory socketFactory;
    private final DefaultHostnameVerifier verifier = new DefaultHostnameVerifier();
    
	/**
	 * certificate is a raw resource id. Any failure while opening, loading or wrapping the
	 * keystore is logged and leaves socketFactory null.
	 */
	private RemoteSchedulerUrlCommunicator(Context context, int certificate) {
		SSLSocketFactory factory = null;
		try {
			KeyStore ks = KeyStore.getInstance("BKS");
			InputStream ins = context.getResources().openRawResource(certificate);

			try {
				ks.load(ins, "<keystore-password>".toCharArray());
			} finally {
				// Closing in finally releases the resource stream even when load throws.
				ins.close();
			}

			factory = new UrlSslCertificateFactory(ks);
		} catch (Exception ex) {
			ItvLog.e(TAG, ex.toString());
		}

		socketFactory = factory;
	}
	
	public static RemoteSchedulerUrlCommunicator instantiate(Context context, int certificate) {
		// The application context outlives any Activity, so the long-lived singleton does not hold
		// on to a shorter-lived context.
		context = context.getApplicationContext();
		RemoteSchedulerUrlCommunicator communicator = new RemoteSchedulerUrlCommunicator(context, certificate);
		ItvFusionApp.onSingletonInstantiated(communicator);
		return communicator;
	};

	@Override
	protected void setupConnection(HttpURLConnection connection) {
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		
		// Plain HTTP connections get only the timeouts; the verifier and socket factory apply to
		// HTTPS alone.
		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setHostnameVerifier(verifier);
			((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
		}
	}

	@Override
	public Class<? extends Singleton> hashClass() {
		return RemoteSchedulerCommunicator.class;
	}

	@Override
	public void cleanup() {}
	
	private static final class DefaultHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// Looks up the platform default on each call, so a default set later through
			// setDefaultHostnameVerifier is used from then on.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}


}
