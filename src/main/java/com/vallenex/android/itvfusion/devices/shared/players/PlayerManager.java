/*
 * Host-side screen controls a player calls through: going fullscreen and restoring size, status
 * bar visibility, brightness lock and bookmark storage, plus queries of that state, on top of what
 * PlayerCommunicator declares.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;

public interface PlayerManager extends PlayerCommunicator {

    public void goFullScreen() throws InstantiationException;

    public void restoreSize() throws InstantiationException;

    public void hideStatusBar() throws InstantiationException;

    public void showStatusBar() throws InstantiationException;

    /**
     * lock or unlock the brightness of the current screen
     */
    public void lockBrightness(boolean shouldLock) throws InstantiationException;

    /**
     * HlsMediaController checks this before toggling size and before hiding the status bar.
     */
    public boolean isFullScreen() throws InstantiationException;

    public boolean isStatusBarHidden() throws InstantiationException;

    /**
     * is this stb support half screen rendering.
     */
    public boolean isHalfscreenSupported();

    public void setBookmark(Playable object, int currentPlaybackPosition) throws InstantiationException;

}
