/*
 * Defines remote-control keys whose numeric code is their position in declaration order.
 * getKeyCode and getRemoteKey both turn a key into that position, and getByKeyCode turns a
 * position back into a key. getByKeyEvent maps Android KeyEvent codes to keys, but only for volume
 * up and volume down. Because the code is the ordinal, inserting, removing or reordering constants
 * changes the code of every later key.
 */
package com.vallenex.android.constants;

import android.view.KeyEvent;

public enum ItvScreenRemoteKey {

	THINK_KEY_GUIDE,
	THINK_KEY_INFO,
	THINK_KEY_MENU,
	THINK_KEY_EXIT,
	
	// Transport
	THINK_KEY_PLAY,
	THINK_KEY_STOP,
	THINK_KEY_PAUSE,
	THINK_KEY_REW,
	THINK_KEY_FFWD,
	THINK_KEY_RECORD,
	
	// Channel
	THINK_KEY_CH_UP,
	THINK_KEY_CH_DOWN,
	
	THINK_KEY_ENTER,
	THINK_KEY_EPG_FWD_DAY,
	THINK_KEY_EPG_REV_DAY,
	THINK_KEY_EPG_PAGE_FWD,
	THINK_KEY_EPG_PAGE_REV,
	THINK_KEY_SHOW_MESSAGE,
	THINK_KEY_BACK,
	
	// Arrows
	THINK_KEY_LEFT,
	THINK_KEY_UP,
	THINK_KEY_RIGHT,
	THINK_KEY_DOWN,
	THINK_KEY_SELECT,
	
	THINK_KEY_CHANNEL_JUMP,
	THINK_KEY_STANDBY,
	THINK_KEY_BROWSER_HOME,
	THINK_KEY_PVR,
	THINK_KEY_TV,
	THINK_KEY_VOD,
	THINK_KEY_CALLER_ID,
	THINK_KEY_MOD,
	THINK_KEY_VAULT,
	THINK_KEY_SPECIAL,
	THINK_KEY_USERPROFILE,
	THINK_KEY_TVSEARCH,
	THINK_KEY_LOGOFF,
	THINK_KEY_WEB,
	THINK_KEY_EMAIL,
	THINK_KEY_LIVETV,
	THINK_KEY_CLEAR_ALL,
	THINK_KEY_DONE,
	THINK_KEY_SAP,
	THINK_KEY_FRAME_FORMAT,
	
	// Keyboard
	THINK_KEY_KB_GUIDE,
	THINK_KEY_KB_INFO,
	THINK_KEY_KB_MENU,
	THINK_KEY_KB_EXIT,
	
	// Numerics
	THINK_KEY_ZERO,
	THINK_KEY_ONE,
	THINK_KEY_TWO,
	THINK_KEY_THREE,
	THINK_KEY_FOUR,
	THINK_KEY_FIVE,
	THINK_KEY_SIX,
	THINK_KEY_SEVEN,
	THINK_KEY_EIGHT,
	THINK_KEY_NINE,
	
	// KB transport
	THINK_KEY_KB_PLAY,
	THINK_KEY_KB_STOP,
	THINK_KEY_KB_PAUSE,
	THINK_KEY_KB_REW,
	THINK_KEY_KB_FFWD,
	THINK_KEY_KB_RECORD,
	
	// Channel
	THINK_KEY_KB_CH_UP,
	THINK_KEY_KB_CH_DOWN,
	
	THINK_KEY_KB_ENTER,
	
	// Arrows
	THINK_KEY_KB_LEFT,
	THINK_KEY_KB_UP,
	THINK_KEY_KB_RIGHT,
	THINK_KEY_KB_DOWN,
	THINK_KEY_KB_SELECT,
	
	THINK_KEY_KB_EPG_PAGE_FWD,
	THINK_KEY_KB_EPG_PAGE_REV,
	THINK_KEY_KB_SHOW_MESSAGE,
	THINK_KEY_KB_BACK,
	
	THINK_KEY_KB_CHANNEL_JUMP,
	THINK_KEY_KB_STANDBY,
	
	THNK_KEY_SOFT_KEYBOARD,
	
	THINK_KEY_KB_BROWSER_HOME,
	THINK_KEY_KB_MOD,
	THINK_KEY_KB_VAULT,
	THINK_KEY_KB_SPECIAL,
	THINK_KEY_KB_USERPROFILE,
	THINK_KEY_KB_TVSEARCH,
	THINK_KEY_KB_LOGOFF,
	THINK_KEY_KB_WEB,
	THINK_KEY_KB_EMAIL,
	
	THINK_KEY_RED,
	THINK_KEY_GREEN,
	THINK_KEY_YELLOW,
	THINK_KEY_BLUE,
	
	THINK_KEY_VOLUME_UP,
	THINK_KEY_VOLUME_DOWN,
	THINK_KEY_VOLUME_MUTE,
	
	THINK_KEY_KP_CLEAR_ALL,
	THINK_KEY_KP_DONE,
	THINK_KEY_KP_AA,
	THINK_KEY_KP_SYM,
	THINK_KEY_KP_ABC,
	THINK_KEY_IGNORE_1,
	THINK_KEY_IGNORE_2,
	THINK_KEY_IGNORE_3,
	THINK_KEY_IGNORE_4,
	THINK_KEY_IGNORE_5,
	THINK_KEY_KP_LANG,
	;
	
	public static int getKeyCode(ItvScreenRemoteKey itvKey) {
		// Scans the constants in order, so for a non-null key the result equals its ordinal, e.g.
		// THINK_KEY_GUIDE gives 0 and THINK_KEY_INFO gives 1; a null key matches nothing and gives
		// -1.
		for (int i = 0; i < values().length; i++) {
			if (itvKey == values()[i])
				return i;
		}
		return -1;
	}
	
	public static ItvScreenRemoteKey getByKeyCode(int keyCode) {
		// There is no range check, so a code below 0 or at or above the number of constants throws
		// ArrayIndexOutOfBoundsException.
		return values()[keyCode];
	}
	
	public static ItvScreenRemoteKey getByKeyEvent(KeyEvent ev) {
		// Any other key code, including arrows and digits, falls through and returns null.
		switch(ev.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				return THINK_KEY_VOLUME_UP;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return THINK_KEY_VOLUME_DOWN;
		}
		
		return null;
	}
	
	/**
	 * Returns the same value as getKeyCode(this).
	 */
	public int getRemoteKey() {
		return ordinal();
	}
}
