/*
 * Base for singleton communicators that send command strings to a screen device. Subclasses
 * implement the delayed send, and sendCommand calls it with a delay of 0.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.interfaces.Singleton;

import java.lang.ref.WeakReference;

public abstract class AbsMseCommunicator implements Singleton {
    /**
     * Static, so one listener is shared by all subclasses, and weak, so holding it here does not
     * keep the listener alive.
     */
    protected static WeakReference<OnCommandReceivedListener> mListenerRef;

    public static void setOnCommandReceivedListener(OnCommandReceivedListener listener) {
        mListenerRef = new WeakReference<OnCommandReceivedListener>(listener);
    }

    public final synchronized void sendCommand(ItvScreenDevice recepient, String uri,
                                               boolean setCredential) {
        sendCommandDelayed(recepient, uri, setCredential, 0);
    }

    public abstract void sendCommandDelayed(ItvScreenDevice recepient,
                                            final String params, boolean setCredential, int delay);

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

}
