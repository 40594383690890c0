/*
 * Translates a key from the on-screen remote control layout into the remote-key constant of the
 * shared key set through one static lookup. Several inputs share a target: CENTER and KEY_ENTER
 * both become SELECT, and the four scroll gestures become channel and trick-play keys.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;

public class RCMapper {

    /**
     * Each case assigns one constant and breaks, so at most one mapping applies; a null argument
     * makes the switch itself throw a NullPointerException.
     */
    public static ItvScreenRemoteKey getKeyFor(final RemoteControlLayout.RCListener.Keys k){
        // Stays null for any Keys value that has no case below, and that null is what the caller
        // receives.
        ItvScreenRemoteKey key = null;

        switch (k){
            // CENTER and KEY_ENTER further down both produce THINK_KEY_SELECT, so the receiver
            // cannot tell a centre tap from the enter key.
            case CENTER:
                key = ItvScreenRemoteKey.THINK_KEY_SELECT;
                break;
            // A double tap becomes a pause key rather than a second select.
            case DOUBLE_TAP:
                key = ItvScreenRemoteKey.THINK_KEY_PAUSE;
                break;
            case DOWN:
                key = ItvScreenRemoteKey.THINK_KEY_DOWN;
                break;
            case BLUE:
                key = ItvScreenRemoteKey.THINK_KEY_BLUE;
                break;
            case EXIT:
                key = ItvScreenRemoteKey.THINK_KEY_EXIT;
                break;
            case LEFT:
                key = ItvScreenRemoteKey.THINK_KEY_LEFT;
                break;
            case RIGHT:
                key = ItvScreenRemoteKey.THINK_KEY_RIGHT;
                break;
            case UP:
                key = ItvScreenRemoteKey.THINK_KEY_UP;
                break;
            case CH_SWITCH:
                key = ItvScreenRemoteKey.THINK_KEY_CHANNEL_JUMP;
                break;
            case EPG:
                key = ItvScreenRemoteKey.THINK_KEY_GUIDE;
                break;
            case GREEN:
                key = ItvScreenRemoteKey.THINK_KEY_GREEN;
                break;
            // The delete key clears everything (CLEAR_ALL) rather than removing one character.
            case KEY_DELETE:
                key = ItvScreenRemoteKey.THINK_KEY_CLEAR_ALL;
                break;
            case KEY_EIGHT:
                key = ItvScreenRemoteKey.THINK_KEY_EIGHT;
                break;
            case KEY_ENTER:
                key = ItvScreenRemoteKey.THINK_KEY_SELECT;
                break;
            case KEY_FIVE:
                key = ItvScreenRemoteKey.THINK_KEY_FIVE;
                break;
            case KEY_FOUR:
                key = ItvScreenRemoteKey.THINK_KEY_FOUR;
                break;
            case KEY_NINE:
                key = ItvScreenRemoteKey.THINK_KEY_NINE;
                break;
            case KEY_ONE:
                key = ItvScreenRemoteKey.THINK_KEY_ONE;
                break;
            case KEY_SEVEN:
                key = ItvScreenRemoteKey.THINK_KEY_SEVEN;
                break;
            case KEY_SIX:
                key = ItvScreenRemoteKey.THINK_KEY_SIX;
                break;
            case KEY_THREE:
                key = ItvScreenRemoteKey.THINK_KEY_THREE;
                break;
            case KEY_TWO:
                key = ItvScreenRemoteKey.THINK_KEY_TWO;
                break;
            case KEY_ZERO:
                key = ItvScreenRemoteKey.THINK_KEY_ZERO;
                break;
            case MENU:
                key = ItvScreenRemoteKey.THINK_KEY_MENU;
                break;
            case MUTE:
                key = ItvScreenRemoteKey.THINK_KEY_VOLUME_MUTE;
                break;
            // Paging moves through the programme guide: PG_DOWN pages back and PG_UP pages
            // forward.
            case PG_DOWN:
                key = ItvScreenRemoteKey.THINK_KEY_EPG_PAGE_REV;
                break;
            case PG_UP:
                key = ItvScreenRemoteKey.THINK_KEY_EPG_PAGE_FWD;
                break;
            case RED:
                key = ItvScreenRemoteKey.THINK_KEY_RED;
                break;
            case REC:
                key = ItvScreenRemoteKey.THINK_KEY_RECORD;
                break;
            // Vertical scrolls change channel (down gives CH_DOWN, up gives CH_UP), while
            // horizontal scrolls in the cases below map to rewind and fast forward.
            case SCROLL_DOWN:
                key = ItvScreenRemoteKey.THINK_KEY_CH_DOWN;
                break;
            case SCROLL_LEFT:
                key = ItvScreenRemoteKey.THINK_KEY_REW;
                break;
            case SCROLL_RIGHT:
                key = ItvScreenRemoteKey.THINK_KEY_FFWD;
                break;
            case SCROLL_UP:
                key = ItvScreenRemoteKey.THINK_KEY_CH_UP;
                break;
            case STOP:
                key = ItvScreenRemoteKey.THINK_KEY_STOP;
                break;
            case VOLUME_DOWN:
                key = ItvScreenRemoteKey.THINK_KEY_VOLUME_DOWN;
                break;
            case VOLUME_UP:
                key = ItvScreenRemoteKey.THINK_KEY_VOLUME_UP;
                break;
            case YELLOW:
                key = ItvScreenRemoteKey.THINK_KEY_YELLOW;
                break;
        }

        // Returns null when the switch matched nothing, so callers must check before sending the
        // key.
        return key;
    }
}
