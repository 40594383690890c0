package com.vallenex.android.multiscreen;

/**
 * Where content is played: on this device, on another screen, or nowhere.
 *
 */
public enum CompanionScreenType {
	/** this device */
	LOCAL,
	/** another screen */
	COMPANION,
	/** no target */
	UNAVAILABLE
}
