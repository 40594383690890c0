package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ItvScreenRemoteKey;

/**
 * Performs the action of a remote control key received from another screen.
 *
 */
public interface RemoteKeyEmulator {
	/**
	 * The key comes from another screen, not from this device's input.
	 */
	void emulateKey(ItvScreenRemoteKey key);
}
