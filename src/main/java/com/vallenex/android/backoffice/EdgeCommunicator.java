package com.vallenex.android.backoffice;

import android.content.Context;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * A communicator which directly communicates with the Edge server.
 */
public interface EdgeCommunicator extends Communicator, Singleton {
    public static final String TAG = EdgeCommunicator.class.getSimpleName();

    /**
     * Static entry point. initialize must run before getInstance returns anything but null.
     */
    public static class Builder {
        public static void initialize(Context context, int sslCertificateId) {
            EdgeUrlCommunicator.instantiate(context, sslCertificateId);
        }

        /**
         * Returns null instead of throwing when the communicator was never initialized or has been
         * released, so callers must check the result.
         */
        public static EdgeCommunicator getInstance() {
            EdgeCommunicator result = null;
            try {
                result = ItvFusionApp.getInstance(EdgeCommunicator.class);
            } catch (InstantiationException e) {
                // not initialized yet or already released
                ItvLog.w(TAG, e.toString());
            }

            return result;
        }

        /**
         * Returns the shared singleton, not a new object.
         */
        public static EdgeCommunicator newInstance() {
            return getInstance();
        }
    }

    /**
     * Cleanly log in to the Edge using the login URL.
     * <p>
     * This operation will invalidate all previously established sessions.
     *
     * @param loginUrl a request URL pointing to the Edge login address.
     * @param headers = null or map request headers
     * @param credentials the authentication information
     * @return server response detailing the success of the operation
     * @throws IOException on unrecoverable networking errors
     */
    HttpResponse login(URL loginUrl, Map<String, String> headers, Map<String, String> credentials) throws IOException;
}
