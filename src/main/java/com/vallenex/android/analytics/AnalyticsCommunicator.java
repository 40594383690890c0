/*
 * Gives the analytics communicator a static entry point: initialize creates the URL-based
 * implementation from the application context and a certificate resource id, and getInstance looks
 * that singleton up in the app registry. initialize must run first. If the lookup throws
 * InstantiationException, getInstance logs a warning and returns null.
 */
package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

public interface AnalyticsCommunicator extends Communicator, Singleton {
    final static String TAG = AnalyticsCommunicator.class.getSimpleName();

    class Builder {
        /**
         * Initializes the AnalyticsCommunicator singleton with the application context of the given context.
         */
        public static void initialize(Context context, int sslCertificateFileResId) {
            AnalyticsUrlCommunicator.instantiate(context.getApplicationContext(), sslCertificateFileResId);
        }

        public static AnalyticsCommunicator getInstance() {
            AnalyticsCommunicator instance = null;
            try {
                instance = ItvFusionApp.getInstance(AnalyticsCommunicator.class);
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
            return instance;
        }

        /**
         * Returns the same shared instance as getInstance, not a new object.
         */
        public static AnalyticsCommunicator newInstance() {
            return getInstance();
        }
    }
}
