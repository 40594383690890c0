package com.vallenex.android.itvfusion.devices.shared.utils;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;

public class RCMapper {

    /**
     * Maps a remote-control layout key to the screen remote key it sends. CENTER and KEY_ENTER
     * both map to THINK_KEY_SELECT, and DOUBLE_TAP maps to pause. Any key without a case here
     * returns null, so callers must handle null. A null argument throws NullPointerException at
     * the switch.
     */
    public static ItvScreenRemoteKey getKeyFor(final RemoteControlLayout.RCListener.Keys k){
        ItvScreenRemoteKey custom = null;

        switch (k){
            case CENTER:
                custom = ItvScreenRemoteKey.THINK_KEY_SELECT;
                break;
            case DOUBLE_TAP:
                custom = ItvScreenRemoteKey.THINK_KEY_PAUSE;
                break;
            case DOWN:
                custom = ItvScreenRemoteKey.THINK_KEY_DOWN;
                break;
            case BLUE:
                custom = ItvScreenRemoteKey.THINK_KEY_BLUE;
                break;
            case EXIT:
                custom = ItvScreenRemoteKey.THINK_KEY_EXIT;
                break;
            case LEFT:
                custom = ItvScreenRemoteKey.THINK_KEY_LEFT;
                break;
            case RIGHT:
                custom = ItvScreenRemoteKey.THINK_KEY_RIGHT;
                break;
            case UP:
                custom = ItvScreenRemoteKey.THINK_KEY_UP;
                break;
            case CH_SWITCH:
                custom = ItvScreenRemoteKey.THINK_KEY_CHANNEL_JUMP;
                break;
            case EPG:
                custom = ItvScreenRemoteKey.THINK_KEY_GUIDE;
                break;
            case GREEN:
                custom = ItvScreenRemoteKey.THINK_KEY_GREEN;
                break;
            // The delete key clears all input rather than removing a single character.
            case KEY_DELETE:
                custom = ItvScreenRemoteKey.THINK_KEY_CLEAR_ALL;
                break;
            case KEY_EIGHT:
                custom = ItvScreenRemoteKey.THINK_KEY_EIGHT;
                break;
            case KEY_ENTER:
                custom = ItvScreenRemoteKey.THINK_KEY_SELECT;
                break;
            case KEY_FIVE:
                custom = ItvScreenRemoteKey.THINK_KEY_FIVE;
                break;
            case KEY_FOUR:
                custom = ItvScreenRemoteKey.THINK_KEY_FOUR;
                break;
            case KEY_NINE:
                custom = ItvScreenRemoteKey.THINK_KEY_NINE;
                break;
            case KEY_ONE:
                custom = ItvScreenRemoteKey.THINK_KEY_ONE;
                break;
            case KEY_SEVEN:
                custom = ItvScreenRemoteKey.THINK_KEY_SEVEN;
                break;
            case KEY_SIX:
                custom = ItvScreenRemoteKey.THINK_KEY_SIX;
                break;
            case KEY_THREE:
                custom = ItvScreenRemoteKey.THINK_KEY_THREE;
                break;
            case KEY_TWO:
                custom = ItvScreenRemoteKey.THINK_KEY_TWO;
                break;
            case KEY_ZERO:
                custom = ItvScreenRemoteKey.THINK_KEY_ZERO;
                break;
            case MENU:
                custom = ItvScreenRemoteKey.THINK_KEY_MENU;
                break;
            case MUTE:
                custom = ItvScreenRemoteKey.THINK_KEY_VOLUME_MUTE;
                break;
            // Page down maps to the EPG page-reverse key and page up to page-forward. Keep this
            // pairing if the cases are reordered.
            case PG_DOWN:
                custom = ItvScreenRemoteKey.THINK_KEY_EPG_PAGE_REV;
                break;
            case PG_UP:
                custom = ItvScreenRemoteKey.THINK_KEY_EPG_PAGE_FWD;
                break;
            case RED:
                custom = ItvScreenRemoteKey.THINK_KEY_RED;
                break;
            case REC:
                custom = ItvScreenRemoteKey.THINK_KEY_RECORD;
                break;
            // Vertical scroll gestures change channel and horizontal ones rewind or fast-forward.
            // They do not move the cursor.
            case SCROLL_DOWN:
                custom = ItvScreenRemoteKey.THINK_KEY_CH_DOWN;
                break;
            case SCROLL_LEFT:
                custom = ItvScreenRemoteKey.THINK_KEY_REW;
                break;
            case SCROLL_RIGHT:
                custom = ItvScreenRemoteKey.THINK_KEY_FFWD;
                break;
            case SCROLL_UP:
                custom = ItvScreenRemoteKey.THINK_KEY_CH_UP;
                break;
            case STOP:
                custom = ItvScreenRemoteKey.THINK_KEY_STOP;
                break;
            case VOLUME_DOWN:
                custom = ItvScreenRemoteKey.THINK_KEY_VOLUME_DOWN;
                break;
            case VOLUME_UP:
                custom = ItvScreenRemoteKey.THINK_KEY_VOLUME_UP;
                break;
            case YELLOW:
                custom = ItvScreenRemoteKey.THINK_KEY_YELLOW;
                break;
        }

        return custom;
    }
}
