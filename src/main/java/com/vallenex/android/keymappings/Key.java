/*
 * Enumerates seven named keys, each constant storing the matching Android KeyEvent key code in its
 * public keyCode field.
 */
package com.vallenex.android.keymappings;

import android.view.KeyEvent;

public enum Key {

    DPAD_CENTER(KeyEvent.KEYCODE_DPAD_CENTER),
    DPAD_UP(KeyEvent.KEYCODE_DPAD_UP),
    DPAD_DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
    DPAD_LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
    DPAD_RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
    BACK(KeyEvent.KEYCODE_BACK),
    MENU(KeyEvent.KEYCODE_MENU);

    public final int keyCode;

    private Key(int keyCode) {
        this.keyCode = keyCode;
    }
}
