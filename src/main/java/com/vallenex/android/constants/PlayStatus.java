package com.vallenex.android.constants;

/**
 * Playback status codes sent in the multiscreen "PlayStatus" field of a notification.
 * OK and PARENTAL match the NOTIFICATION_PLAY_* codes of
 * {@link com.vallenex.android.multiscreen.messagefactory.AbsMessageFactory}; -1 is sent for content
 * that cannot be played at all.
 *
 */
public enum PlayStatus {
	/** playback started */
	OK(0),
	/** the device is in standby */
	STANDBY(1),
	/** blocked by parental control */
	PARENTAL(2),
	/** the content is not purchased */
	NOT_PURCHASED(3),
	/** the content may not be played there (legal restriction) */
	RESTRICTED(4),
	/** nothing to play */
	NO_CONTENT(5),
	/** the device is busy */
	CANNOT_EXECUTE(6),
	/** the request was rejected */
	REQUEST_REJECTED(7),
	/** the device cannot play the content */
	TECHNICALLY_UNPLAYABLE(8),
	/** any other failure */
	UNKNOWN_ERROR(-1),
	/**
	 * Codes must stay unique, because parse returns the first status with a matching code.
	 */
	;

	private final int mValue;

	private PlayStatus(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * Never returns null: a code that matches no status gives {@link #UNKNOWN_ERROR}.
	 */
	public static PlayStatus parse(int value) {
		// UNKNOWN_ERROR's own -1 and any unlisted code both parse to UNKNOWN_ERROR, so the two
		// cannot be told apart afterwards.
		for (PlayStatus s : values()) {
			if (s.mValue == value)
				return s;
		}
		return UNKNOWN_ERROR;
	}
}
