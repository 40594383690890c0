/*
 * Exchanges playback with screen devices: it announces, pushes and stops content identified by a
 * playback id, pulls content back as a Playable, and receives play status notifications from a
 * screen.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.multiscreen.ItvScreenDevice;

public interface PlayerCommunicator {
	/**
	 * Announces content that is available on screen without starting playback there.
	 */
	void availableContent(ItvScreenDevice screen, int playbackId, String currentUri, String playbackUrl) throws InstantiationException;

    void stopPlayback(int playbackId) throws InstantiationException;

    Playable pullContent() throws InstantiationException;

    boolean pushContent(ItvScreenDevice screen, int playbackId, String currentUri, int position, String sourceType) throws InstantiationException;

	void onNotificationReceived(ItvScreenDevice screen, int playbackId, PlayStatus curStatus);
}
