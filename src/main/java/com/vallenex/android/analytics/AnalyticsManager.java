package com.vallenex.android.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.QueuedThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class implements a singleton to handle connectivity with the Analytics platform
 * It will be configured, connect to Analytics and start sending any queued events
 * </p>
 *
 * @see com.vallenex.android.analytics.SimpleAnalyticsEventListener
 *
 */
public class AnalyticsManager implements Singleton {

    public final int apiLevel;
    public static final int ANALYTICS_10 = 1;
    public static final int ANALYTICS_20 = 2;

    private long mServerTimeOffset;
    private String mKey;
    private URL mIngestURL;
    private URL mGetUuidURL;
    private String mServiceProviderId = null;
    private int mTimeout;
    private static AnalyticsHandler mHandler;
    private String mSubsystemId;
    private int mSubsystemTypeId;
    private String mCustomerId;
    private String mAccountId;

    private static final String SERVICE = "/AnalyticsWS/eventApp/rest/processEvent";
    private static final String GET_UUID = "/getUUID";
    private static final String INGEST = "/ingest";
    private static MessageDigest MD5Generator;
    private static final String TAG = AnalyticsManager.class.getSimpleName();
    private static QueuedThread<ArrayList<JSONObject>> mWorkerThread = null;

    /**
     * Certificate resource id that is bundled with the app.
     * It should be an ssl certificate in BKS key format.
     *
     * @param context Android context.  Applications should always use the ApplicationContext
     * to ensure Android framework consistency.
     *
     * @param serverData data from the server pertinent to this device
     * @param certRes must be a resource id (res/raw) of a certificate in .bks format
     * @param deviceType for analytics purposes, set this to override the device type reported by {@link com.vallenex.android.backoffice.ItvEdgeManager}
     * @throws JSONException
     * @throws InstantiationException
     */
    protected AnalyticsManager(Context context, JSONObject serverData, int certRes, DeviceFollowData.DeviceType deviceType) throws JSONException, InstantiationException {
        final Context applicationContext = context.getApplicationContext();
        // The constructor makes a blocking request for the server time in initializeDataManager,
        // so it is refused on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new InstantiationException(TAG + " cannot be initialized on the main thread");
        try {
            MD5Generator = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            /*
            Not worried.  Because this is exercised with a known algorithm
             */
        }

        String address;
        // "host" may be a JSON array, in which case only its first entry is used, or a plain
        // string. If neither is present, getString throws JSONException.
        JSONArray hostArray = serverData.optJSONArray("host");
        if (hostArray != null) {
            address = hostArray.getString(0);
        } else {
            address = serverData.getString("host");
        }
        String port = serverData.getString("port");
        address = address + ":" + port;
        try {
            mIngestURL = getIngestURL(address);
            mGetUuidURL = getUuidURL(address);
        } catch (MalformedURLException e) {
            throw new InstantiationException(TAG + " address not a valid URL");
        }

        mServiceProviderId = serverData.optString("serviceProviderId", null);
        // The versions are compared as strings, so "2.0" and "2.1" select the 2.0 API and "1.0"
        // selects 1.0. A missing "version" counts as "1.0".
        if (serverData.optString("version", "1.0").compareTo("2.0") >= 0) {
            apiLevel = ANALYTICS_20;
        } else {
            // schema 1 used when 1.0 specified, and when null
            apiLevel = ANALYTICS_10;
        }
        // The server gives "timeout" in minutes; it is stored in milliseconds, e.g. 5 becomes 5 *
        // 60 * 1000 = 300000.
        mTimeout = serverData.getInt("timeout") * 60 * 1000;
        mKey = serverData.getString("key");

        // With no override, the device type name reported by ItvEdgeManager is upper-cased and
        // mapped to the enum. valueOf throws IllegalArgumentException for a name that has no
        // constant.
        if(deviceType == null)
            deviceType = DeviceFollowData.DeviceType.valueOf(ItvEdgeManager.deviceData.getDeviceType().toUpperCase(Locale.US));

        // Device types without a case here leave mSubsystemTypeId at its default of 0.
        switch (deviceType) {
            case PHONE:
                mSubsystemTypeId = 4;
                break;
            case ANDROID_STB:
                mSubsystemTypeId = 1;
                break;
            case TABLET:
                mSubsystemTypeId = 5;
                break;
            case FIRE_TV:
                mSubsystemTypeId = 11;
                break;
        }

        mSubsystemId = SessionDataManager.getInstance().getDeviceId();
        mCustomerId = SessionDataManager.getInstance().getCustomerId();
        mAccountId = SessionDataManager.getInstance().getAccountId();

        // The handler is bound to the main looper, so scheduled sends run on the main thread
        // whichever thread built the manager. The first send fires mTimeout after construction.
        mHandler = new AnalyticsHandler(Looper.getMainLooper(), this);
        mHandler.sendEmptyMessageDelayed(mHandler.SEND, mTimeout);
        /*
        Initialize communication layer before updating server time
         */
        AnalyticsCommunicator.Builder.initialize(applicationContext, certRes);
        initializeDataManager(serverData);
    }

    private AnalyticsCommunicator getCommunicator() throws InstantiationException {
        return ItvFusionApp.getInstance(AnalyticsCommunicator.class);
    }

    /**
     * Fetches the server time and stores its offset. A non-200 reply throws
     * InstantiationException, so the manager is never registered. An IOException is only logged
     * and leaves mServerTimeOffset at 0.
     */
    private void initializeDataManager(JSONObject serverData) throws JSONException, InstantiationException {
        try {
            AnalyticsDataManager dataManager = ItvFusionApp.getInstance(AnalyticsDataManager.class);
            dataManager.setServerData(serverData);
            final AnalyticsCommunicator communicator = getCommunicator();
            /*
            Analytics 2.0 servers are asked for the server time with a GET,
            older ones with an empty POST
             */
            Communicator.HttpResponse response;
            if (apiLevel >= ANALYTICS_20) {
                response = communicator.get(mGetUuidURL, null);
            } else {
                response = communicator.post(mGetUuidURL, null, "");
            }
            final String longSeconds = response.read();

            // save server time offset
            if(response.code == HttpURLConnection.HTTP_OK){
                // The response body must be a plain integer; otherwise NumberFormatException
                // escapes the constructor unchecked.
                final long serverTime = Long.parseLong(longSeconds);
                mServerTimeOffset = dataManager.onUpdateServerTime(serverTime);
            } else {
                throw new InstantiationException("No server connection");
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        // The concrete class is the key under which ItvFusionApp stores this singleton.
        return getClass();
    }

    @Override
    public void cleanup() {

    }

    /**
     * <p>Instantiate using the certificate given by <code>certRes</code></p>
     *
     * @param context Android context.  Applications should always use the ApplicationContext
     * to ensure Android framework consistency.
     * @param serverData data from the server pertinent to this device
     * @throws InstantiationException
     */
    public static void instantiate(Context context, JSONObject serverData, int certRes) throws JSONException, InstantiationException {
        instantiate(context, serverData, certRes, null);
    }

    /**
     * <p>Instantiate using the certificate given by <code>certRes</code></p>
     *
     * @param context Android context.  Applications should always use the ApplicationContext
     * to ensure Android framework consistency.
     * @param serverData data from the server pertinent to this device
     * @param deviceType for analytics purposes, set this to override the device type reported by {@link com.vallenex.android.backoffice.ItvEdgeManager}
     * @throws InstantiationException
     */
    public static void instantiate(Context context, JSONObject serverData, int certRes, DeviceFollowData.DeviceType deviceType) throws JSONException, InstantiationException {
        ItvFusionApp.onSingletonInstantiated(new AnalyticsManager(context, serverData, certRes, deviceType));
    }

    /**
     * Pause scheduled Analytics data transmission.
     * @throws InstantiationException  when the singleton has not yet been instantiated.
     *
     */
    public static void pause() throws InstantiationException {
        if (mHandler == null)
            throw new InstantiationException(TAG + " is not instantiated");
        ItvLog.d(TAG, "pausing...");
        // This only cancels the pending send. Any later call to sendNow or resume schedules sends
        // again.
        mHandler.removeMessages(mHandler.SEND);
    }

    /**
     * Stop sending output data to the Analytics server.
     * Unlocks the worker thread and cancels scheduled transmissions.
     * @throws InstantiationException
     * @throws CalledFromWrongThreadException if not called from main thread
     */
    public static void stop() throws InstantiationException, CalledFromWrongThreadException {
        if (mHandler == null)
            throw new InstantiationException(TAG + " not instantiated");

        // The same thread check as the handler's looper keeps stop from racing with a send posted
        // on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new CalledFromWrongThreadException(TAG + ".stop() must be called from main thread");

        if (mWorkerThread != null)
            mWorkerThread.unlock();
        mHandler.removeMessages(mHandler.SEND);
    }

    /**
     * Resume Analytics execution
     * The next scheduled transmission will be set to the timeout value specified in the serverData given to
     * {@link #instantiate(android.content.Context, org.json.JSONObject, int)}
     * @throws InstantiationException
     */
    public static void resume() throws InstantiationException {
        if (mHandler == null) {
            throw new InstantiationException(TAG + " not instantiated");
        }
        ItvLog.d(TAG, "resuming...");
        // Removing before posting leaves exactly one SEND pending. sendNow then reschedules itself
        // after mTimeout.
        mHandler.removeMessages(mHandler.SEND);
        mHandler.sendEmptyMessage(mHandler.SEND);
    }

    /**
     * Build a URL that can be used to get the server time
     * @param address should be in the form <i>host</i>:<i>port-number</i>
     * @return URL that answers with the server time in seconds
     * @throws MalformedURLException if <i>address</i> does not form a valid URL
     */
    private URL getUuidURL(String address) throws MalformedURLException {
        return new URL("http://" + address + SERVICE + GET_UUID);
    }

    /**
     * Build a Url that can send analytics output to the server
     * @param address should be in the form <i>host</i>:<i>port-number</i>
     * @return URL where analytics data can be POSTed.
     */
    private URL getIngestURL(String address) throws MalformedURLException {
        return new URL("http://" + address + SERVICE + INGEST);
    }

    /**
     * Used by outside classes to send data to the Analytics server.
     * The timer for the next scheduled call is reset to the timeout value specified in the serverData given to
     * {@link #instantiate(android.content.Context, org.json.JSONObject, int)}
     */
    public void sendNow() {
        // Remove, enqueue, then repost, so only one SEND is ever pending. Without a worker thread,
        // flush is not called and events stay in the data manager, but the timer is still rearmed.
        try {
            // reset the timer
            mHandler.removeMessages(mHandler.SEND);
            if(mWorkerThread != null) {
                mWorkerThread.add(ItvFusionApp.getInstance(AnalyticsDataManager.class).flush());
            } else {
                ItvLog.d(TAG, "worker thread not initialized, reschedule send after " + mTimeout);
            }
            mHandler.sendEmptyMessageDelayed(mHandler.SEND, mTimeout);
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Start (or restart) the worker thread that sends the queued analytics events,
     * using {@link com.vallenex.android.utils.QueuedThread}.
     */
    public static void startWorkerThread() {
        // The old thread is stopped before it is replaced, so two threads never drain the same
        // sends. CalledFromWrongThreadException from either call is only logged.
        try {
            if(mWorkerThread != null){
                mWorkerThread.stopRunning();
            }
            mWorkerThread = new QueuedThread<>(mQueuedSend);
            mWorkerThread.start();
        } catch (CalledFromWrongThreadException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * SEND is the only message code handled. Any other "what" value is ignored.
     */
    private static class AnalyticsHandler extends Handler {
        private int SEND = 0;
        private AnalyticsManager mManager;

        private AnalyticsHandler(Looper looper, AnalyticsManager manager) {
            super(looper);
            mManager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SEND && mManager != null) {
                mManager.sendNow();
            }
        }
    }

    /**
     * Runs on the worker thread with the batch taken from AnalyticsDataManager.flush(). On the
     * early return or on any caught exception, that batch is not put back.
     */
    private static QueuedThread.Runnable<ArrayList<JSONObject>> mQueuedSend = new QueuedThread.Runnable<ArrayList<JSONObject>>() {
        @Override
        public void run(ArrayList<JSONObject> entries) {
            if (!ItvFusionApp.isInstantiated(AnalyticsCommunicator.class) || entries.size() == 0)
                return;
            try {
                final AnalyticsManager mgr = ItvFusionApp.getInstance(AnalyticsManager.class);
                final JSONObject jsonToSend = Builder.create(mgr, entries);
                ItvLog.d(TAG, "Sending to: " + mgr.mIngestURL.toURI().toString());
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // The token is the current server time in seconds. chk is the MD5 of the key
                // followed by that token, so both headers must come from the same token string.
                String token = String.valueOf(mgr.getCurrentServerTimeStamp());
                ItvLog.d(TAG, "Setting server timestamp to " + token);
                headers.put("token", token);
                String check = mgr.getChkMD5(token);
                headers.put("chk", check);
                String puid = mgr.mServiceProviderId;
                if (puid != null)
                    headers.put("puid", puid);

                final String json = jsonToSend.toString();
                final AnalyticsCommunicator comm = mgr.getCommunicator();
                final Communicator.HttpResponse response = comm.post(mgr.mIngestURL, headers, json);
                final String longSeconds = response.read();
                // A successful ingest also returns the server time, and the offset is refreshed
                // after every accepted batch.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    final long serverTime = Long.parseLong(longSeconds);
                    final long serverTimeOffset = ItvFusionApp.getInstance(AnalyticsDataManager.class).onUpdateServerTime(serverTime);
                    ItvLog.d(TAG, "server time offset " + serverTimeOffset);
                } else {
                    ItvLog.w(TAG, response.toString());
                }

            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (URISyntaxException e) {
                ItvLog.w(TAG, e.toString());
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            } catch (JSONException e) {
                ItvLog.w(TAG, e.toString());
            }
            ItvLog.d(TAG, "sendNow() finished");
        }
    };

    /**
     * The numeric strings are the JSON field names used in the event header. The Class argument is
     * not stored.
     */
    private enum EventHeader {
        SYSTEM_TYPE_ID("1", Integer.class),
        SUBSYSTEM_TYPE_ID("2", Integer.class),
        SUBSYSTEM_ID("3", String.class),
        CUSTOMER_ID("4", String.class),
        ACCOUNT_ID("5", Integer.class);

        private String mKey;

        private EventHeader(String key, Class<?> type) {
            mKey = key;
        }
    }

    /**
     * Use this to generate a JSON object that will be transmitted as the entity in an HTTP POST operation
     */
    private static class Builder {
        /**
         * Produces {"eventHeader": {"1": ..., "2": ..., "3": ..., "4": ..., "5": ..., "event":
         * [...]}}. The event array sits inside the header, not beside it. An empty payload still
         * yields an empty "event" array.
         */
        public static JSONObject create(AnalyticsManager manager, ArrayList<JSONObject> payload) throws JSONException {
            JSONObject top = new JSONObject();
            JSONObject header = new JSONObject();
            header.put(EventHeader.SYSTEM_TYPE_ID.mKey, AnalyticsEventListener.SYSTEM_TYPE_CLIENT);
            header.put(EventHeader.SUBSYSTEM_TYPE_ID.mKey, manager.mSubsystemTypeId);
            header.put(EventHeader.SUBSYSTEM_ID.mKey, manager.mSubsystemId);
            header.put(EventHeader.CUSTOMER_ID.mKey, manager.mCustomerId);
            header.put(EventHeader.ACCOUNT_ID.mKey, manager.mAccountId);
            ItvLog.d(AnalyticsManager.TAG, "Analytics header: " + header.toString());

            JSONArray events = new JSONArray();
            for (JSONObject item : payload) {
                events.put(item);
            }
            header.put("event", events);
            top.put("eventHeader", header);

            return top;
        }
    }

    /**
     * Local seconds plus the stored offset, e.g. local 1000 and offset 30 give 1030. The offset is
     * 0 until a server time has been received.
     */
    private long getCurrentServerTimeStamp() throws InstantiationException {
        return mServerTimeOffset + System.currentTimeMillis() / 1000;
    }

    /**
     * Returns 32 lowercase hex characters, because an MD5 digest is 16 bytes and each byte becomes
     * two characters.
     */
    private String getChkMD5(String tss) throws InstantiationException, UnsupportedEncodingException {
        String toHash = mKey + tss;
        ItvLog.d(TAG, "Calcualting md5 for " + tss);
        byte[] digest = MD5Generator.digest(toHash.getBytes("US-ASCII"));
        return bytesToHex(digest);
    }

    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // The mask undoes sign extension. For the byte 0xAF (-81), v becomes 175, which gives
            // 'A' and 'F'. Without the mask, -81 >>> 4 would be an index far out of range.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        // The table is uppercase, so the result is lowercased, e.g. "AF" becomes "af".
        return new String(hexChars).toLowerCase(Locale.US);
    }

}
