/*
 * Exchanges command strings with screens on the local network over UDP, sending to and listening
 * on the same fixed port. A single instance is kept in a static field, and creating it starts a
 * background thread. That thread receives datagrams, hands each one from another host to the
 * registered command listener, and sends any non-null reply straight back to the sender.
 * setLocalAddress must supply this device's address first, because packets are dropped while it is
 * null. Each outgoing command gets a fresh socket on a background task, optionally after a delay,
 * and closeSockets or release stops the listener.
 */
package com.vallenex.android.multiscreen;

import android.net.wifi.WifiManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

/**
 * Communicates locally via UDP broadcast
 * <p/>
 * Uses UDP broadcast on it's own dedicated port.
 */
public class LocalMseCommunicator extends AbsMseCommunicator {

    private static final String TAG = LocalMseCommunicator.class.getSimpleName();

    private final static int LISTENER_PORT = 7878;
    /**
     * Used as the send socket's read timeout in milliseconds. The listener multiplies it by zero,
     * and a timeout of zero makes receive wait without limit.
     */
    private final static int SOCKET_TIMEOUT = 1000;

    /**
     * Checked once per received packet or receive failure, so the loop ends only after a blocked
     * receive returns or throws.
     */
    private boolean continueRun = true;

    private DatagramSocket listenerSocket;

    private static LocalMseCommunicator mInstance;
    private static InetAddress localAddress;
    private static WifiManager wifiManager;

    /**
     * Static and shared with the listener thread. The address filters out this device's own
     * broadcasts, and the manager, if given, enables multicast locks.
     */
    public static void setLocalAddress(InetAddress address, WifiManager manager) {
        localAddress = address;
        wifiManager = manager;
    }

    private Thread listenerThread = new Thread() {

        public void run() {
            try {
                // Binds the listening port on the thread itself, so a bind failure only logs and
                // ends the thread, while the constructor has already logged the listener as
                // started.
                listenerSocket = new MulticastSocket(LISTENER_PORT);
                listenerSocket.setBroadcast(true);
                listenerSocket.setSoTimeout(SOCKET_TIMEOUT * 0);
            } catch (SocketException socketException) {
                ItvLog.e(TAG, socketException.toString());
                if (listenerSocket != null) {
                    listenerSocket.close();
                }
                return;
            } catch (IOException e) {
                ItvLog.e(TAG, e.toString());
                if (listenerSocket != null) {
                    listenerSocket.close();
                }
                return;
            }
            // One 1000-byte buffer is reused for every packet, so longer datagrams are truncated.
            // Each string is copied out using the packet's offset and length before the next
            // receive overwrites the buffer.
            byte[] buf = new byte[1000];
            while (continueRun) {
                WifiManager.MulticastLock ml = null;
                try {
                    if (wifiManager != null) {
                        // A fresh lock is taken around each receive and released in finally, so
                        // multicast traffic is enabled only while the thread waits. With no
                        // manager, no lock is taken.
                        ml = wifiManager.createMulticastLock("ITV_SCREEN_LISTENER_PORT");
                        ml.acquire();
                    }
                    DatagramPacket inBound = new DatagramPacket(buf, buf.length);
                    listenerSocket.receive(inBound);

                    //handle the received data
                    if (inBound != null && localAddress != null &&
                            !inBound.getAddress().equals(localAddress)) {
                        // Reached only when localAddress is set and the sender is another host.
                        // The text is decoded with the platform default charset.
                        String rcvString = new String(inBound.getData(), inBound.getOffset(), inBound.getLength());

                        ItvLog.d(TAG, "received " + rcvString);

                        if (mListenerRef != null) {
                            OnCommandReceivedListener listener = mListenerRef.get();
                            if (listener != null) {
                                String ack = listener.onCommandReceived(inBound.getAddress(), rcvString, LocalMseCommunicator.class);
                                if (ack != null) {
                                    // The reply leaves from the listening socket to the sender's
                                    // own address and port, not to LISTENER_PORT.
                                    DatagramPacket packet = new DatagramPacket(ack.getBytes(), (ack.getBytes()).length);
                                    packet.setAddress(inBound.getAddress());
                                    packet.setPort(inBound.getPort());
                                    listenerSocket.send(packet);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // Closing the socket in closeSockets makes receive throw, and the exception is
                    // logged here. The loop then sees continueRun false and ends.
                    ItvLog.e(TAG, e.toString());
                } finally {
                    if (ml != null) {
                        ml.release();
                    }
                }
            }
            ItvLog.wtf(TAG, "LISTENER HAS STOPPED");
        }
    };

    protected LocalMseCommunicator() {
        listenerThread.start();
        ItvLog.i(TAG, "Listener started");
        // Publishes the instance once the thread is started; instantiate then assigns the same
        // object again.
        mInstance = this;
    }

    public static void instantiate(ItvFusionApp app) {
        mInstance = new LocalMseCommunicator();
        ItvFusionApp.onSingletonInstantiated(mInstance);
    }

    public static LocalMseCommunicator getInstance() throws InstantiationException {
        // ItvScreenDevice.getCommunicator reaches this by reflection and turns this exception into
        // its own InstantiationException.
        if (mInstance == null) {
            throw new InstantiationException(LocalMseCommunicator.class.getSimpleName()
                    + " not instantiated");
        }
        return mInstance;
    }

    @Override
    public synchronized void sendCommandDelayed(final ItvScreenDevice recepient,
                                                final String command,
                                                final boolean waitForResponse,
                                                final int delay) {
        // A null recipient sends nothing. The socket opened here is handed to the task, which
        // closes it when done.
        if (recepient != null) {
            final InetAddress destinationAddress = recepient.getAddress();
            DatagramSocket sendSocket = null;
            try {
                sendSocket = new DatagramSocket();
                sendSocket.setSoTimeout(SOCKET_TIMEOUT);
                sendSocket.setBroadcast(true);
            } catch (SocketException e1) {
                if (sendSocket != null) {
                    ItvLog.d(TAG, "Socket init failed, closing: " + sendSocket.toString());
                    sendSocket.close();
                }
                ItvLog.e(TAG, e1.toString());
                return;
            }

            try {
                new ParallelTask<DatagramSocket, Void, Void>() {
                    @Override
                    protected Void doInBackground(DatagramSocket ... params) {
                        try {
                            if (delay != 0) {
                                // Object.wait needs the monitor of the object it waits on, hence
                                // the synchronized block. The socket serves only as a timer here,
                                // so a delay of 500 pauses about 500 ms before sending unless the
                                // wait is interrupted.
                                synchronized (params[0]) {
                                    params[0].wait(delay);
                                }
                            }

                            if (destinationAddress != null) {
                                // Sent to the recipient's address on the same fixed port the
                                // listener binds. A null address skips the send, but the socket is
                                // still closed in finally.
                                params[0].send(new DatagramPacket(command.getBytes(), 0, command.getBytes().length, destinationAddress, LISTENER_PORT));
                                ItvLog.d(TAG, command + " sent to " + destinationAddress.getHostAddress());
                            }
                        } catch (SocketException e1) {
                            ItvLog.e(TAG, e1.toString());
                        } catch (IOException ioex) {
                            ItvLog.e(TAG, "Unable to send: " + command);
                        } catch (InterruptedException e) {
                            ItvLog.e(TAG, e.toString());
                        } finally {
                            if (params[0] != null) {
                                params[0].close();
                            }
                        }
                        return null;
                    }
                }.exec(sendSocket);
            } catch (Exception e) {
                ItvLog.e(TAG, e.toString());
                // Closes the socket when starting the background task fails.
                sendSocket.close();
            }
        }
    }

    @Override
    public void cleanup() {
		/*
		 * Empty implementation
		 */
    }

    /**
     * Stop the socket
     */
    public void closeSockets() {
        // Clearing the flag before closing lets the failure of the blocked receive end the loop
        // instead of waiting again.
        continueRun = false;
        if (listenerSocket != null) {
            listenerSocket.close();
        }
    }

    public static void release() {
        if (mInstance != null) {
            mInstance.closeSockets();
        }
        // After release, getInstance throws until instantiate runs again, and each new instance
        // starts its own listener thread.
        mInstance = null;
    }

    public static final boolean isInstantiated() {
        return mInstance != null;
    }
}
