package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * Class to wrap Integer command ID with a command source device and playback at the time.
 */
public class MseBundle {

	/**
	 * Playback at the time of receiving MSE command.
	 */
	public final CommonInfo playback;
	/**
	 * Current playback position at the time of receiving MSE command.
	 */
	public final int position;
	/**
	 * ItvScreenDevice that sent the command.
	 */
	public final ItvScreenDevice commandSource;
	/**
	 * Unique Integer identifier of a command.
	 */
	public final Integer commandId;

	/**
	 * Captures the state at the moment the command arrives. The fields are final and do not follow
	 * later playback.
	 */
	public MseBundle(CommonInfo playback, int position, ItvScreenDevice commandSource, Integer commandId) {
		this.playback = playback;
		this.position = position;
		this.commandSource = commandSource;
		this.commandId = commandId;
	}
}
