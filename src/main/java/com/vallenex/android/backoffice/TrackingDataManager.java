/*
 * Keeps the playback time and play count for the current device and customer, and reports them to
 * the Edge server from a background thread. The constructor seeds a TrackingInfoProvider with the
 * larger of the locally saved and the server-supplied values. It then starts a worker that sends
 * the provider's current totals, saves them, and sleeps for the server-given interval. Other code
 * adds time and counts to the provider; the manager only reads them. A single static instance is
 * created by instantiate and torn down by release, which saves once more and stops the worker.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingDataManager implements Singleton {

    private static final String TAG = TrackingDataManager.class.getSimpleName();

    /**
     * Preference key prefixes; the constructor and saveInfo append the device id and customer id,
     * so totals are kept per device and customer pair.
     */
    private static final String PLAY_TIME_KEY = "PLAY_TIME_";
    private static final String PLAY_COUNT_KEY = "PLAY_COUNT_";
    private final TrackingInfoProvider mProvider;
    private final String mDeviceId;
    private final String mCustomerId;

    private final SharedPreferences mPrefs;
    private final TrackingThread mWorkerThread;

    private int mPlayedSeconds;
    private int mPlayedCount;
    /**
     * Sleep between sends, in milliseconds.
     */
    private int mTimeout;

    /**
     * Loop condition for the worker thread; cleared by release.
     */
    private boolean mRunning;

    // control
    private static TrackingDataManager mInstance;

    /**
     * Class providing the play time and play count information to be sent to the server.
     */
    public static class TrackingInfoProvider {

        /**
         * Running totals; the manager writes its seeded values directly into these protected
         * fields before the worker starts.
         */
        protected int mPlayTime;
        protected int mPlayCount;
        protected final String mDeviceId;

        public TrackingInfoProvider(String deviceId) {
            mDeviceId = deviceId;
        }

        /**
         * Returns a fresh two-element array with play time at index 0 and play count at index 1,
         * the layout that sendData and saveInfo expect.
         */
        public int[] getTrackingInfo() {
            return new int[]{mPlayTime, mPlayCount};
        }

        /**
         * Produces the same DeviceRecordRequestData wrapper that sendData builds by hand.
         */
        public JSONObject toJSON() throws JSONException {
            final JSONObject requestData = new JSONObject();
            requestData.put("counter", mPlayCount);
            requestData.put("playTime", mPlayTime);
            requestData.put("deviceID", mDeviceId);
            final JSONObject json = new JSONObject();
            json.put("DeviceRecordRequestData", requestData);

            return json;
        }

        public void addPlayTime(int seconds) {
            mPlayTime += seconds;
        }

        public void addPlayCount(int count) {
            mPlayCount += count;
        }
    }

    /**
     * Refuses to build without server tracking info or off the main thread. It fetches
     * SessionDataManager from ItvFusionApp for the device and customer ids, so that singleton must
     * already be available.
     */
    protected TrackingDataManager(Context context, JSONObject trackingInfo, TrackingInfoProvider provider) throws InstantiationException {
        final Context appCtx = context.getApplicationContext();
        ItvLog.d(TAG, "Instantiating " + TAG);
        if (trackingInfo == null) {
            ItvLog.d(TAG, "Missing tracking info, probably 5.4 server");
            throw new InstantiationException(TAG + " cold not find server info");
        }

        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new InstantiationException(TAG + " should be instantiated on main thread");
        }

        final SessionDataManager sessionDataManager = ItvFusionApp.getInstance(SessionDataManager.class);

        mProvider = provider;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(appCtx);

        mDeviceId = sessionDataManager.getDeviceId();
        mCustomerId = sessionDataManager.getCustomerId();

        mPlayedSeconds = mPrefs.getInt(PLAY_TIME_KEY + mDeviceId + "_" + mCustomerId, 0);
        mPlayedCount = mPrefs.getInt(PLAY_COUNT_KEY + mDeviceId + "_" + mCustomerId, 0);

        mTimeout = 2 * 60 * 1000;

        // Server values can only raise the local totals: 120 s saved and 90 s from the server
        // keeps 120. The keys are read in order, so a missing "counter" keeps the merged seconds
        // but leaves the saved count and the two-minute default timeout.
        try {
            mPlayedSeconds = Math.max(mPlayedSeconds, trackingInfo.getInt("playTime"));
            mPlayedCount = Math.max(mPlayedCount, trackingInfo.getInt("counter"));
            // "timeInterval" is given in seconds; 30 becomes a 30000 ms sleep.
            mTimeout = trackingInfo.getInt("timeInterval") * 1000;
            ItvLog.d(TAG, "Seconds: " + mPlayedSeconds + " Count: " + mPlayedCount);
        } catch (JSONException e) {
            ItvLog.w(TAG, "corrupt server data " + e.toString() + " using local values");
        }

        // Seeding the provider before the worker starts makes the first send report the merged
        // totals.
        mProvider.mPlayCount = mPlayedCount;
        mProvider.mPlayTime = mPlayedSeconds;

        mRunning = true;

        mWorkerThread = new TrackingThread();
        mWorkerThread.start();

        ItvLog.d(TAG, "TrackingDataManager instantiated");
    }

    // singleton

    public static void instantiate(Context context, JSONObject trackingInfo, TrackingInfoProvider provider, ItvFusionApp app) throws InstantiationException {
        // Throws if an instance already exists; release clears it so that a new one can be
        // created.
        if (mInstance != null) {
            throw new InstantiationException(TAG + " already instantiated");
        }

        mInstance = new TrackingDataManager(context, trackingInfo, provider);
        ItvFusionApp.onSingletonInstantiated(mInstance);
    }

    public static TrackingDataManager getInstance() throws InstantiationException {
        if (mInstance == null) {
            throw new InstantiationException(TAG + " is not instantiated");
        }
        return mInstance;
    }

    public static boolean isInstantiated() {
        return mInstance != null;
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    // worker thread

    private class TrackingThread extends Thread {

        @Override
        public void run() {
            // Sends once at start and again after each sleep. An interrupt from release triggers
            // one final send before the loop sees the cleared flag and exits.
            while (mRunning) {
                sendData();
                try {
                    sleep(mTimeout);
                } catch (InterruptedException e) {
                    // interrupted on release
                    sendData();
                }
            }
        }

        /**
         * The provider's totals are written to preferences before the request, so a failed send
         * still leaves them saved; send errors are only logged.
         */
        private void sendData() {
            ItvLog.d(TAG, "Sending tracking data");
            final int[] currentTrackingInfo = mProvider.getTrackingInfo();
            final int[] savedTrackingInfo = getSavedInfo();

            if (currentTrackingInfo != savedTrackingInfo) {
                saveInfo(currentTrackingInfo);
                try {
                    final JSONObject playbackInfo = new JSONObject();
                    playbackInfo.put("playTime", currentTrackingInfo[0]);
                    playbackInfo.put("counter", currentTrackingInfo[1]);
                    playbackInfo.put("deviceID", mDeviceId);

                    final JSONObject parent = new JSONObject();
                    parent.put("DeviceRecordRequestData", playbackInfo);
                    try {
                        ItvLog.d(TAG, "Trying to send " + parent.toString(4));
                        // The Edge manager is looked up on every send, so it may be registered
                        // after this manager starts.
                        final ItvEdgeManager edgeManager = ItvFusionApp.getInstance(ItvEdgeManager.class);

                        final boolean success = edgeManager.sendTrackingInfo(parent);
                        if (success) {
                            ItvLog.d(TAG, "Tracking info sent");
                        } else {
                            ItvLog.d(TAG, "Tracking info failed");
                        }
                    } catch (EdgeCommException e) {
                        ItvLog.d(TAG, e.toString());
                    } catch (InstantiationException e) {
                        ItvLog.d(TAG, e.toString());
                    } catch (IOException e) {
                        ItvLog.d(TAG, e.toString());
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    private int[] getSavedInfo() {
        return new int[]{
                mPrefs.getInt(PLAY_TIME_KEY + mDeviceId, 0),
                mPrefs.getInt(PLAY_COUNT_KEY + mDeviceId, 0)};
    }

    public void saveData() {
        saveInfo(mProvider.getTrackingInfo());
    }

    /**
     * commit writes synchronously on whichever thread calls it, including the worker thread.
     */
    private void saveInfo(int[] playInfo) {
        ItvLog.d(TAG, "Saving seconds: " + playInfo[0] + " count: " + playInfo[1]);
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(PLAY_TIME_KEY + mDeviceId + "_" + mCustomerId, playInfo[0]);
        editor.putInt(PLAY_COUNT_KEY + mDeviceId + "_" + mCustomerId, playInfo[1]);
        editor.commit();
    }

    /**
     * Saves the totals, stops the loop and interrupts the sleep so the worker sends one last time.
     * It then drops the instance so that instantiate can run again.
     */
    public static final void release() {
        if (mInstance != null) {
            // save data just in case
            mInstance.saveData();
            mInstance.mRunning = false;
            mInstance.mWorkerThread.interrupt();
            mInstance = null;
        }
    }

    @Override
    public void cleanup() {

    }
}
