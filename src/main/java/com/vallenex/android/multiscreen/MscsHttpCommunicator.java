/*
 * Keeps one process-wide client for an HTTP multiscreen service and uses two communicators: one
 * for the long read requests and one for the register, list, write and unregister posts.
 * Instantiation on the main thread builds both communicators and starts a read thread. That thread
 * registers, fetches the device list, then loops on read requests and passes each received command
 * to the listener in mListenerRef. sendCommandDelayed queues outgoing commands for the write
 * thread, which posts each one to the write address and posts an unregister when it is interrupted
 * while idle. Registration sets the token and service address, which both threads read. release
 * stops both loops and drops the singleton, and a rejected read can trigger a bounded
 * re-instantiation.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.os.Looper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MscsHttpCommunicator extends AbsMseCommunicator {

    private static final String TAG = MscsHttpCommunicator.class.getSimpleName();
    /**
     * With a limit of 1, the first rejected read raises the counter to 1, and 1 <= 1 triggers a
     * re-instantiation. A second rejection raises it to 2, which triggers nothing until
     * instantiate is called with resetCounter true.
     */
    private static final int MAX_RETRIES = 1;
    /**
     * Static, so the count survives release and the creation of new instances; only instantiate
     * with resetCounter true sets it back to zero.
     */
    private static int retriesCounter = 0;

    private static MscsHttpCommunicator mInstance = null;

    /**
     * Used only by the read loop, so a read request waiting for messages does not occupy the
     * communicator that the other posts use.
     */
    private MscsCommunicator mReadCommunicator;
    /**
     * Shared by doRegister and doListDevices, which run on the read thread, and by the write
     * thread for writes and unregister.
     */
    private MscsCommunicator mWriteCommunicator;
    private ReadThread mReadThread;
    private WriteThread mWriteThread;

    /**
     * Stays null until doRegister succeeds in reading the session's MSCS data, and is sent in
     * every later payload.
     */
    private String mToken;
    /**
     * Endpoint names are appended to this value directly, so a base of X/ yields X/register/; any
     * separator must already be part of the stored address.
     */
    private String mServiceAddress;
    /**
     * Loop flag of the write thread, cleared by release and by a rejected read.
     */
    private boolean mRunning;

    /**
     * The threads are only created here; instantiate starts them after the singleton field is set.
     * Both communicators are built from the application context rather than the caller's context.
     */
    protected MscsHttpCommunicator(Context context, int certificateRes) throws JSONException, InstantiationException {
        Context applicationContext = context.getApplicationContext();
        // Any other thread gets an InstantiationException before any communicator or thread is
        // created.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new InstantiationException(MscsHttpCommunicator.class.getSimpleName() + " must be intantiated on the main thread");
        }

        mReadCommunicator = MscsCommunicator.Builder.newInstance(applicationContext, certificateRes);
        mWriteCommunicator = MscsCommunicator.Builder.newInstance(applicationContext, certificateRes);
        mRunning = true;
        mReadThread = new ReadThread("MSCS Read Thread");
        mWriteThread = new WriteThread("MSCS Write Thread");
    }

    public static boolean isInstantiated() {
        return mInstance != null;
    }

    /**
     * Instantiates the MSCS communicator singleton and starts its read and write threads.
     *
     * @param context
     *            A Context object of the caller.
     * @param certificateRes
     *            The resource id of the certificate held in the platform.
     * @param resetCounter
     *            True if you want MSE Communication to establish itself from scratch.
     */
    public static void instantiate(Context context, int certificateRes, boolean resetCounter) throws InstantiationException {
        try {
            if (resetCounter) {
                retriesCounter = 0;
            }
            // The field is assigned before either thread starts because ReadThread.run immediately
            // calls getInstance(), which would throw while the field is still null.
            mInstance = new MscsHttpCommunicator(context, certificateRes);
            mInstance.mReadThread.start();
            mInstance.mWriteThread.start();

            // Keep a reference of this instance in the Application
            ItvFusionApp.onSingletonInstantiated(mInstance);
        } catch (JSONException e) {
            // A JSONException from building a communicator leaves no singleton behind and reaches
            // the caller as an InstantiationException.
            mInstance = null;
            throw new InstantiationException("Unknown JSON Format");
        }
    }

    /**
     * Access method to the instance of this MSE communicator.
     *
     * @return the instance of this MSECommunicator
     * @throws InstantiationException if the singleton has not been instantiated or has been released
     */
    public static MscsHttpCommunicator getInstance() throws InstantiationException {
        // Also throws after release, which nulls the field. The read loop relies on this to end
        // once the singleton is gone.
        if (mInstance == null) {
            throw new InstantiationException(MscsHttpCommunicator.class.getSimpleName() + " not instantiated");
        }
        return mInstance;
    }

    /**
     * Every endpoint getter goes through here, so any request made before registration fails with
     * IllegalArgumentException, which the callers catch and log.
     */
    private String getServiceAddress() throws IllegalArgumentException {
        if (mServiceAddress == null) {
            throw new IllegalArgumentException("No service address set");
        }
        return mServiceAddress;
    }

    private String getRegisterAddress() throws IllegalArgumentException {
        return getServiceAddress() + "register/";
    }

    private String getUnregisterAddress() throws IllegalArgumentException {
        return getServiceAddress() + "unregister/";
    }

    private String getListAddress() throws IllegalArgumentException {
        return getServiceAddress() + "list/";
    }

    private String getReadAddress() throws IllegalArgumentException {
        return getServiceAddress() + "read/";
    }

    private String getWriteAddress() throws IllegalArgumentException {
        return getServiceAddress() + "write/";
    }

    /**
     * Sends a register request on the MSCS service and returns the result of the operation.
     *
     * @return true if the operation was successful, false otherwise
     */
    private boolean doRegister() throws InstantiationException {
        // Returns true only when the register post answers HTTP 200; JSON, IO, argument and state
        // errors are logged and give false. InstantiationException is not caught here and reaches
        // ReadThread.run, which releases the singleton.
        SessionDataManager sessionDataManager = ItvFusionApp.getInstance(SessionDataManager.class);
        ItvEdgeManager edgeManager = ItvFusionApp.getInstance(ItvEdgeManager.class);
        try {
            ItvLog.d(TAG, "Registering in MSCS");
            JSONObject registerPayload = new JSONObject();

            // The session data is refreshed from the edge manager's token on every registration. A
            // null result throws InstantiationException rather than returning false.
            sessionDataManager.setMscsData(edgeManager.getMSCSToken());
            if (sessionDataManager.getMscsData() == null) {
                throw new InstantiationException("MSCS Data invalid");
            }
            // A missing multiScreenAddress or token key throws JSONException, so registration
            // returns false with the fields possibly left unset.
            mServiceAddress = sessionDataManager.getMscsData().getString("multiScreenAddress");
            mToken = sessionDataManager.getMscsData().getString("token");

            registerPayload.put("token", mToken);
            registerPayload.put("deviceID", sessionDataManager.getDeviceId());
            registerPayload.put("customerID", sessionDataManager.getCustomerId());
            registerPayload.put("deviceName", StbManager.deviceName);
            registerPayload.put("deviceType", StbManager.deviceType.name());

            String payload = registerPayload.toString();
            ItvLog.d(TAG, payload);

            URL register = new URL(getRegisterAddress());
            Communicator.HttpResponse response = mWriteCommunicator.post(register, null, payload);

            // Only the status code is used; the body is read and discarded.
            response.read();
            ItvLog.d(TAG, "Register retuned " + response.code);
            if (response.code == HttpURLConnection.HTTP_OK) {
                ItvLog.d(TAG, "MSCS register successful");
                return true;
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalStateException e) {
            ItvLog.w(TAG, e.toString());
        }
        ItvLog.d(TAG, "MSCS register failed");
        return false;
    }

    /**
     * Compares the server's deviceIDList with the devices StbManager holds for this communicator.
     * It then reports the differences to the listener as synthetic ByeBye and Hello commands, as
     * if they came from the server. Example: known {A, B} and server list {B, C}: B is already
     * listed, C is new, and removing B leaves A, so the listener gets ByeBye for A and Hello for
     * C. A non-200 answer changes nothing.
     */
    private void doListDevices() throws InstantiationException {
        SessionDataManager sessionDataManager = ItvFusionApp.getInstance(SessionDataManager.class);
        StbManager stbManager = ItvFusionApp.getInstance(StbManager.class);
        try {
            JSONObject listPayload = new JSONObject();
            listPayload.put("token", mToken);
            listPayload.put("deviceID", sessionDataManager.getDeviceId());
            listPayload.put("customerID", sessionDataManager.getCustomerId());
            listPayload.put("deviceName", StbManager.deviceName);
            listPayload.put("deviceType", StbManager.deviceType.name());

            URL listUrl = new URL(getListAddress());
            String payload = listPayload.toString();

            Communicator.HttpResponse response = mWriteCommunicator.post(listUrl, null, payload);
            String body = response.read();

            if (response.code == HttpURLConnection.HTTP_OK) {
                ItvLog.d(TAG, body);
                try {
                    JSONObject list = new JSONObject(body);
                    JSONArray devices = list.getJSONArray("deviceIDList");
                    int count = devices.length();

                    ArrayList<JSONObject> newDevices = new ArrayList<JSONObject>();
                    ArrayList<ItvScreenDevice> devicesAlreadyListed = new ArrayList<ItvScreenDevice>();
                    // removeAll below is applied to the list returned here.
                    ArrayList<ItvScreenDevice> listedDevices = stbManager.getAllDevicesFrom(MscsHttpCommunicator.class);
                    for (int i = 0; i < count; i++) {
                        JSONObject device = (JSONObject) devices.get(i);

                        boolean deviceFound = false;
                        for (ItvScreenDevice listedDevice : listedDevices) {
                            // Devices are matched by deviceID against getIdentifier, and the
                            // search stops at the first match.
                            if (device.getString("deviceID").equals(listedDevice.getIdentifier())) {
                                devicesAlreadyListed.add(listedDevice);
                                deviceFound = true;
                                break;
                            }
                        }

                        if (!deviceFound) {
                            newDevices.add(device);
                        }
                    }

                    // What remains are the devices known locally but absent from the server's
                    // list.
                    listedDevices.removeAll(devicesAlreadyListed);
                    // at this point, we have removed all devices that are still listed

                    // send "bye bye"s to all devices that were listed, but not anymore
                    for (ItvScreenDevice device : listedDevices) {
                        JSONObject byebye = new JSONObject();
                        byebye.put("Command", "ByeBye");
                        byebye.put("CustomerID", sessionDataManager.getCustomerId());
                        byebye.put("DeviceID", device.getIdentifier());
                        byebye.put("ProtocolVersion", "2.0");
                        // If no listener reference is set or it holds null, the notification is
                        // dropped.
                        if (mListenerRef != null) {
                            OnCommandReceivedListener listener = mListenerRef.get();
                            if (listener != null) {
                                listener.onCommandReceived(null, byebye.toString(), MscsHttpCommunicator.class);
                            }
                        }
                    }

                    // send "hello"s to all devices that just appeared
                    for (JSONObject device : newDevices) {
                        JSONObject hello = new JSONObject();
                        hello.put("Command", "Hello");
                        hello.put("CustomerID", sessionDataManager.getCustomerId());
                        // A missing deviceType, deviceID or deviceName key throws JSONException.
                        // This abandons the remaining Hellos, and the inner catch logs it.
                        hello.put("Type", device.getString("deviceType"));
                        hello.put("DeviceID", device.getString("deviceID"));
                        hello.put("DeviceName", device.getString("deviceName"));
                        hello.put("ProtocolVersion", "2.0");
                        ItvLog.d(TAG, "Device received from MSCS: " + hello.toString());

                        if (mListenerRef != null) {
                            OnCommandReceivedListener listener = mListenerRef.get();
                            if (listener != null) {
                                listener.onCommandReceived(null, hello.toString(), MscsHttpCommunicator.class);
                            }
                        }
                    }
                } catch (JSONException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Called when a MSCS read request returns any error http code. <br>
     * The number of retries allows the code to retry to log in, but not constantly.
     *
     * @param httpStatusCode
     *            The error http code.
     */
    private void notifyReadRejected(int httpStatusCode, Thread readThread) throws InstantiationException {
        // The caller passes its own thread. A read thread from an earlier instance, whose failure
        // arrives after a new singleton exists, fails this comparison and is only logged.
        if (readThread == mReadThread) {
            ItvLog.d(TAG, "Read returned " + httpStatusCode + ". Handle it!");
            retriesCounter++;
            if (retriesCounter <= MAX_RETRIES) {
                // Re-instantiation is delegated to StbManager with this class, and only while the
                // static counter is within MAX_RETRIES.
                ItvFusionApp.getInstance(StbManager.class).reInstantiate(this.getClass());
            }
        } else {
            ItvLog.d(TAG, "Read returned " + httpStatusCode + ". Not my read, do not care!");
        }
    }

    /**
     * Interrupting the write thread while it waits on the queue makes it post an unregister. Its
     * loop then ends because mRunning is already false. The finally block nulls the singleton even
     * if any step throws, and the catch discards the exception.
     */
    public static void release() {
        try {
            if (mInstance != null) {
                mInstance.mRunning = false;
                mInstance.mReadThread.running = false;
                mInstance.mReadThread.interrupt();
                mInstance.mWriteThread.interrupt();
            }
        } catch (Exception e) {

        } finally {
            mInstance = null;
        }
    }

    @Override
    public void sendCommandDelayed(ItvScreenDevice recipient, String command, boolean waitForResponse, int delay) {
        // Returns at once; the message is queued and the write thread posts it later.
        if (mWriteThread != null) {
            MSEMessage message = new MSEMessage(recipient, command);
            mWriteThread.send(message);
        }
    }

    @Override
    public void cleanup() { }

    /**
     * Static, so it reaches its communicator only through getInstance(). After release, every
     * access throws InstantiationException, which ends the loop.
     */
    private static class ReadThread extends Thread {
        /*
         * running is set from another thread to stop execution
         */
        private boolean running = false;

        public ReadThread(String name) {
            super(name);
        }

        @Override
        public synchronized void start() {
            // Set before the thread starts so the loop condition is already true when run begins.
            running = true;
            super.start();
        }

        @Override
        public void run() {
            try {
                // A failed registration releases the whole singleton, which also interrupts the
                // write thread.
                if (!getInstance().doRegister()) {
                    ItvLog.w(TAG, "register failed");
                    release();
                    return;
                }
                getInstance().doListDevices();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
                release();
                return;
            }
            // Built once and reused unchanged for every read request. An InstantiationException
            // here means the singleton was already released.
            JSONObject readPayload = new JSONObject();
            try {
                readPayload.put("token", getInstance().mToken);
                readPayload.put("deviceID", ItvFusionApp.getInstance(SessionDataManager.class).getDeviceId());
            } catch (JSONException e) {
                // this should never happen
            } catch (InstantiationException e) {
                running = false;
                return;
            }
            // Each iteration posts one read request on the read communicator and blocks until the
            // service answers.
            while (running) {
                try {
                    ItvLog.d(TAG, "Opening MSCS read request");
                    URL readRequest = new URL(getInstance().getReadAddress());
                    String payload = readPayload.toString();
                    ItvLog.d(TAG, "Read payload: " + payload);
                    Communicator.HttpResponse response = getInstance().mReadCommunicator.post(readRequest, null, payload);
                    String body = response.read();
                    ItvLog.d(TAG, "MSCS read returned " + response.code);
                    if (response.code == HttpURLConnection.HTTP_OK) {
                        // A 200 with an empty body means no messages, and continue issues the next
                        // read at once.
                        if (body.isEmpty()) {
                            ItvLog.i(TAG, "read returned empty, pretty normal for no messages");
                            continue;
                        } else {
                            ItvLog.d(TAG, "MSCS read request payload " + body);
                            // Each payloadList entry carries its own code: 200 forwards its
                            // payload to the listener, 350 re-runs the device list comparison, and
                            // any other code is logged. A JSONException on one entry abandons the
                            // rest of that batch, and the loop then reads again.
                            JSONObject read = new JSONObject(body);
                            JSONArray list = read.getJSONArray("payloadList");
                            int count = list.length();
                            for (int i = 0; i < count; i++) {
                                JSONObject serverCommand = (JSONObject) list.get(i);
                                int code = serverCommand.getInt("code");
                                switch (code) {
                                case HttpURLConnection.HTTP_OK:
                                    String command = serverCommand.getString("payload");
                                    if (mListenerRef != null) {
                                        OnCommandReceivedListener listener = mListenerRef.get();
                                        if (listener != null) {
                                            listener.onCommandReceived(null, command, MscsHttpCommunicator.class);
                                        }
                                    }

                                    break;
                                case 350:
                                    getInstance().doListDevices();
                                    break;
                                default:
                                    ItvLog.w(TAG, "MSCS returned unknown code " + code);
                                }
                            }
                        }
                    } else {
                        // Any non-200 status ends this loop and clears the write loop flag.
                        // notifyReadRejected then decides whether to re-instantiate.
                        int httpStatusCode = response.code;
                        ItvLog.w(TAG, "MSCS returned " + httpStatusCode);
                        running = false;
                        getInstance().mRunning = false;
                        mInstance.notifyReadRejected(httpStatusCode, this);
                        break;
                    }
                } catch (IOException e) {
                    // IO, JSON, argument and state errors are only logged, and the loop issues the
                    // next read with no pause.
                    ItvLog.w(TAG, e.toString());
                } catch (JSONException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (IllegalArgumentException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (IllegalStateException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (InstantiationException e) {
                    // Means the singleton was released or replaced by a null, so the loop stops.
                    ItvLog.w(TAG, e.toString());
                    break;
                }
            }
        }
    }

    /**
     * An inner class, so mRunning, mToken and the endpoints it reads belong to the instance that
     * created it.
     */
    private class WriteThread extends Thread {
        /**
         * Every offer, poll and wait on this queue synchronizes on the queue itself.
         */
        private Queue<MSEMessage> messageQueue = new ArrayDeque<MSEMessage>();

        public WriteThread(String name) {
            super(name);
        }

        public void send(MSEMessage message) {
            synchronized (messageQueue) {
                // notifyAll wakes the write thread if it is waiting on an empty queue.
                messageQueue.offer(message);
                messageQueue.notifyAll();
            }
        }

        @Override
        public void run() {
            while (mRunning) {
                if (messageQueue.isEmpty()) {
                    try {
                        synchronized (messageQueue) {
                            // The check is repeated under the lock so a message offered between
                            // the outer check and taking the lock does not leave the thread
                            // waiting.
                            if (messageQueue.isEmpty()) {
                                messageQueue.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        // Unregister uses the current token and device ID. The response is read
                        // and ignored, and failures are only logged.
                        try {
                            ItvLog.d(TAG, "unregistering from MSCS");
                            JSONObject unregisterPayload = new JSONObject();
                            unregisterPayload.put("token", mToken);
                            unregisterPayload.put("deviceID", ItvFusionApp.getInstance(SessionDataManager.class).getDeviceId());
                            URL unregister = new URL(getUnregisterAddress());
                            String payload = unregisterPayload.toString();
                            // do not care about the response, we're gone
                            mWriteCommunicator.post(unregister, null, payload).read();
                        } catch (JSONException e1) {
                            ItvLog.w(TAG, e1.toString());
                        } catch (UnsupportedEncodingException e1) {
                            ItvLog.w(TAG, e1.toString());
                        } catch (IOException e1) {
                            ItvLog.w(TAG, e1.toString());
                        } catch (IllegalArgumentException e1) {
                            ItvLog.w(TAG, e1.toString());
                        } catch (InstantiationException e1) {
                            ItvLog.w(TAG, e1.toString());
                        }
                    }
                }

                if (!messageQueue.isEmpty()) {
                    try {
                        MSEMessage message;
                        synchronized (messageQueue) {
                            // Polled under the lock; once polled, a message that fails to send is
                            // logged and not re-queued.
                            message = messageQueue.poll();
                        }
                        JSONObject data = new JSONObject();
                        data.put("token", mToken);
                        data.put("payload", message.mPayload);
                        data.put("deviceID", ItvFusionApp.getInstance(SessionDataManager.class).getDeviceId());
                        // The write payload carries the sender's device ID and the recipient's
                        // identifier, so the service can route the raw command string.
                        data.put("receiverDeviceID", message.mRecepient.getIdentifier());

                        URL write = new URL(getWriteAddress());
                        String payload = data.toString();
                        ItvLog.d(TAG, "Sending " + payload);

                        Communicator.HttpResponse response = mWriteCommunicator.post(write, null, payload);

                        // The status code of a write is not inspected; the body is read and
                        // discarded.
                        response.read();
                    } catch (JSONException e) {
                        ItvLog.w(TAG, e.toString());
                    } catch (UnsupportedEncodingException e) {
                        ItvLog.w(TAG, e.toString());
                    } catch (IOException e) {
                        ItvLog.w(TAG, e.toString());
                    } catch (IllegalArgumentException e) {
                        ItvLog.w(TAG, e.toString());
                    } catch (IllegalStateException e) {
                        ItvLog.w(TAG, e.toString());
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * Pairs a recipient device with the raw command string queued by sendCommandDelayed.
     */
    private class MSEMessage {
        ItvScreenDevice mRecepient;
        String mPayload;

        public MSEMessage(ItvScreenDevice recepient, String payload) {
            this.mRecepient = recepient;
            this.mPayload = payload;
        }
    }
}
