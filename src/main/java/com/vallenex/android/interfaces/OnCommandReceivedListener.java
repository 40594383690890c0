package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.AbsMseCommunicator;

import java.net.InetAddress;

/**
 * <p>
 * OnCommandReceivedListener interface
 * <p>
 *
 */

public interface OnCommandReceivedListener {
    /**
     * Executed when a command is received from a remote device
     * @param senderIP sender IP
     * @param message command
     * @param senderClass sender class
     * @return Resulting string
     */
    String onCommandReceived(InetAddress senderIP, String message, Class<? extends AbsMseCommunicator> senderClass);

    /**
     * Called for replies to commands this device sent earlier, whereas onCommandReceived handles
     * incoming commands.
     */
    void onResponseReceived(InetAddress senderIP, String message);
}
