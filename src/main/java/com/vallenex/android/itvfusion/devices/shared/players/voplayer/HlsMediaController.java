/*
 * Builds and runs the on-screen control bar of an HLS player: play and pause, stop, rewind, fast
 * forward, full screen, seeking, and lists of audio and subtitle tracks. setHlsPlayer must be
 * called before any control is used, because almost every path dereferences the player. One
 * Handler drives two timers. Message 0 hides the bar after 5 seconds without interaction, and
 * message 1 refreshes the position once a second while the bar is up. Touches, seeks and opened
 * track lists cancel or restart these timers. The chosen tracks go back to the player by group id.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.views.MediaStreamSelector;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

/**
 * Bottom control bar of the VisualOn player, built like the system player's controller: it
 * auto-hides 5 seconds after the last interaction. It also offers the audio and subtitle tracks
 * the player adds, each in its own MediaStreamSelector opened from its button.
 */
public class HlsMediaController {

    private final static String TAG = HlsMediaController.class.getSimpleName();

    /**
     * Group ids the player passes to addStreams.
     */
    private static final int GROUP_SUBTITLES = 0;
    private static final int GROUP_AUDIO = 2;

    /**
     * Used both as the bar's layout height and as the vertical offset that opens a track list just
     * above the bar.
     */
    private final int CONTROLLER_HEIGHT = LayoutUtils.dpToPixels(100);

    /**
     * Told when the bar is shown or hidden.
     */
    public interface OnVisibilityChangeListener {
        void onVisibilityChange(int newVisibility);
    }

    private HlsPlayer mHlsPlayer;
    private RelativeLayout parentView;
    private LinearLayout mHlsMediaController;
    private ImageView pauseResumeButton, audioButton, subtitlesButton;
    private SeekBar seekBar;
    private MediaStreamSelector audioSelector, subtitlesSelector;
    private OnVisibilityChangeListener mVisibilityListener;

    /**
     * True while the user holds the seek thumb. Progress changes then only update the time label,
     * and the seek happens once, on release.
     */
    private boolean seekBarLocked;
    /**
     * Follows whichever of show() or hide() ran last. It decides whether a seek resumes the
     * refresh loop and whether closing a list restarts auto-hide.
     */
    private boolean shown;
    /**
     * Starts true because no tracks have been added yet.
     */
    private boolean clearedStreams = true;

    public HlsMediaController(Context context) {
        // Inflated without a parent, so it has no layout params until setHlsPlayer supplies them.
        mHlsMediaController = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.hls_media_controls, null);
        mHlsMediaController.setId(R.id.player_controls);

        pauseResumeButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_pause_resume);
        audioButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_audio);
        subtitlesButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_subtitles);
        seekBar = (SeekBar) mHlsMediaController.findViewById(R.id.hls_controls_seek);

        // The bar itself also gets the listener. A tap on its background matches no button, falls
        // through to the end of onClick, and only restarts the auto-hide timer.
        mHlsMediaController.setOnClickListener(controllerOnClickListener);
        int[] buttons = {R.id.hls_controls_pause_resume, R.id.hls_controls_stop, R.id.hls_controls_rew,
                R.id.hls_controls_ff, R.id.hls_controls_fullscreen, R.id.hls_controls_audio, R.id.hls_controls_subtitles};
        for (int id : buttons) {
            mHlsMediaController.findViewById(id).setOnClickListener(controllerOnClickListener);
        }
        seekBar.setOnSeekBarChangeListener(controllerSeekBarChangeListener);

        // Each group gets its own selector, so the audio and subtitle lists are kept and cleared
        // separately.
        audioSelector = newSelector(context);
        subtitlesSelector = newSelector(context);
    }

    private MediaStreamSelector newSelector(Context context) {
        MediaStreamSelector selector = new MediaStreamSelector(context);
        selector.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        selector.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        selector.setOnItemSelectionChangedListener(streamSelectionListener);
        return selector;
    }

    private MediaStreamSelector.OnItemSelectionChangedListener streamSelectionListener = new MediaStreamSelector.OnItemSelectionChangedListener() {
        @Override
        public void onItemSelectionChanged(int aGroupId, int aItemId) {
            // aGroupId is the group that addStreams stored with the list. Any other id is ignored.
            if (aGroupId == GROUP_AUDIO) {
                mHlsPlayer.setAudioStream(aItemId);
            } else if (aGroupId == GROUP_SUBTITLES) {
                mHlsPlayer.setSubtitlesStream(aItemId);
            }
        }
    };

    private View.OnClickListener controllerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            try {
                // Player errors surface as InstantiationException. They are logged, and the
                // auto-hide timer is still restarted below.
                if (id == R.id.hls_controls_pause_resume) {
                    if (mHlsPlayer.isPaused()) {
                        mHlsPlayer.start();
                    } else {
                        mHlsPlayer.pause();
                    }
                    updatePauseResumeButton();
                } else if (id == R.id.hls_controls_stop) {
                    // After stopping, the bar leaves full screen and is hidden at once.
                    mHlsPlayer.stop(false);
                    restoreSize();
                } else if (id == R.id.hls_controls_ff) {
                    // After rewind or fast forward, the position refresh restarts one second
                    // later, and only if the bar is shown.
                    mHlsPlayer.ff();
                    resumeTimeUpdateLater();
                } else if (id == R.id.hls_controls_rew) {
                    mHlsPlayer.rew();
                    resumeTimeUpdateLater();
                } else if (id == R.id.hls_controls_fullscreen) {
                    switchSize();
                } else if (id == R.id.hls_controls_audio) {
                    showStreamSelection(audioSelector);
                    // Returns early and skips restartAutoHide, because showStreamSelection has
                    // just cancelled auto-hide so the bar stays up while the list is open.
                    return;
                } else if (id == R.id.hls_controls_subtitles) {
                    showStreamSelection(subtitlesSelector);
                    return;
                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
            restartAutoHide();
        }
    };

    private SeekBar.OnSeekBarChangeListener controllerSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
            // During a touch drag the lock is set, so only user changes outside a drag, for
            // example from keys, seek immediately.
            if (fromUser && !seekBarLocked) {
                mHlsPlayer.goTo(progress);
                resumeTimeUpdateLater();
                restartAutoHide();
            } else {
                // Changes set by updateSeekBar, and changes made during a drag, only refresh the
                // time label. This keeps the label following the thumb.
                updateTimeDisplay();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBarView) {
            // No auto-hide while the thumb is held; the seek waits for release.
            seekBarLocked = true;
            // Removing message 1 as well keeps updateSeekBar from moving the thumb under the
            // user's finger.
            controllerHandler.removeMessages(0);
            controllerHandler.removeMessages(1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBarView) {
            seekBarLocked = false;
            // Progress is in milliseconds, the same unit updateSeekBar writes.
            mHlsPlayer.goTo(seekBar.getProgress());
            resumeTimeUpdateLater();
            restartAutoHide();
        }
    };

    /**
     * Message 0 hides the bar; message 1 refreshes the seek bar and reposts itself every second
     * until removed.
     */
    private Handler controllerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                try {
                    // Passing true also closes any open track list.
                    hide(true);
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
                break;
            case 1:
                updateSeekBar();
                // Reposts itself, so the loop runs until message 1 is removed by hide,
                // stopTimeUpdate or a touch drag, or is restarted by show or
                // resumeTimeUpdateLater.
                sendEmptyMessageDelayed(1, 1000);
                break;
            }
        }
    };

    /**
     * Attaches the bar, hidden, to the bottom of the player's parent and hands it to the player.
     */
    public void setHlsPlayer(HlsPlayer player) {
        // Clears a lock that a drag under an earlier player may have left set.
        seekBarLocked = false;
        mHlsPlayer = player;
        parentView = mHlsPlayer.getParent();
        // Added invisible; show() makes it visible.
        mHlsMediaController.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, CONTROLLER_HEIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The bar must not already have a parent, because a View can be attached to only one. This
        // is why the method is called once per controller.
        parentView.addView(mHlsMediaController, params);
        mHlsPlayer.onControllerSet(mHlsMediaController);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mVisibilityListener = listener;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * True while the track lists are empty, from resetControls until the player adds streams.
     */
    public boolean isClearedStreams() {
        return clearedStreams;
    }

    /**
     * Adds a track list to the selector of its group and shows that group's button.
     */
    public void addStreams(int titleRes, int groupId, int selectedIndex, String[] options) {
        // Any group id other than GROUP_AUDIO goes to the subtitle selector. clearAll first, so a
        // repeated call replaces the list instead of adding to it.
        if (groupId == GROUP_AUDIO) {
            audioSelector.clearAll();
            audioSelector.add(titleRes, groupId, selectedIndex, options);
            audioButton.setVisibility(View.VISIBLE);
        } else {
            subtitlesSelector.clearAll();
            subtitlesSelector.add(titleRes, groupId, selectedIndex, options);
            subtitlesButton.setVisibility(View.VISIBLE);
        }
        clearedStreams = false;
    }

    /**
     * Empties the track lists and sets the bar back for a new stream.
     */
    public void resetControls() {
        // Closes an open list first. While the bar is shown, this also restarts auto-hide.
        hideStreamSelection();
        audioSelector.clearAll();
        subtitlesSelector.clearAll();
        audioButton.setVisibility(View.GONE);
        subtitlesButton.setVisibility(View.GONE);
        clearedStreams = true;
        // updatePauseResumeButton tolerates a null player, so this can run before setHlsPlayer.
        seekBar.setProgress(0);
        updatePauseResumeButton();
    }

    private void showStreamSelection(MediaStreamSelector selector) {
        // Only one list is open at a time.
        hideStreamSelection();
        // The bar stays up while a list is open; choosing a track closes it.
        controllerHandler.removeMessages(0);
        // Anchored bottom-right and raised by CONTROLLER_HEIGHT, so the list sits on top of the
        // bar rather than over it.
        selector.showAtLocation(parentView, Gravity.BOTTOM | Gravity.RIGHT, 0, CONTROLLER_HEIGHT);
    }

    public void hideStreamSelection() {
        // Read before dismissing, because afterwards both selectors would report false.
        boolean wasDisplayed = audioSelector.isDisplayed() || subtitlesSelector.isDisplayed();
        if (audioSelector.isDisplayed()) {
            audioSelector.dismiss();
        }
        if (subtitlesSelector.isDisplayed()) {
            subtitlesSelector.dismiss();
        }
        // Auto-hide is restarted only if a list was actually closed while the bar is up, since
        // opening the list had cancelled it.
        if (wasDisplayed && shown) {
            restartAutoHide();
        }
    }

    public void show() {
        updatePauseResumeButton();
        mHlsMediaController.setVisibility(View.VISIBLE);
        mHlsMediaController.bringToFront();
        parentView.requestLayout();

        // Treated as milliseconds: it sets the seek bar range and is passed to formatTime.
        int duration = mHlsPlayer.getDuration();
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_duration)).setText(formatTime(duration));
        seekBar.setMax(duration);

        try {
            if (mHlsPlayer.getPlayerManager() != null) {
                mHlsPlayer.getPlayerManager().showStatusBar();
            }
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        // Remove, then send, so a second call to show() still leaves a single refresh loop
        // running.
        controllerHandler.removeMessages(1);
        controllerHandler.sendEmptyMessage(1);
        restartAutoHide();

        shown = true;
        if (mVisibilityListener != null) {
            mVisibilityListener.onVisibilityChange(View.VISIBLE);
        }
    }

    public void hide() throws InstantiationException {
        hide(true);
    }

    /**
     * Stops the timer and auto-hide and hides the bar; with root set, an open track list is
     * closed too.
     */
    public void hide(boolean root) throws InstantiationException {
        // Both timers are cancelled, so a hidden bar neither hides itself again nor keeps
        // refreshing.
        controllerHandler.removeMessages(0);
        controllerHandler.removeMessages(1);
        if (root) {
            hideStreamSelection();
        }
        mHlsMediaController.setVisibility(View.INVISIBLE);

        shown = false;
        if (mVisibilityListener != null) {
            mVisibilityListener.onVisibilityChange(View.INVISIBLE);
        }

        // The status bar that show() revealed is hidden again, but only in full screen.
        if (mHlsPlayer.getPlayerManager() != null && mHlsPlayer.getPlayerManager().isFullScreen()) {
            mHlsPlayer.getPlayerManager().hideStatusBar();
        }
    }

    /**
     * Toggles between full screen and the normal size.
     */
    public void switchSize() {
        try {
            // Without a player manager the size cannot change, so the call does nothing.
            if (mHlsPlayer.getPlayerManager() == null) {
                return;
            }
            if (mHlsPlayer.getPlayerManager().isFullScreen()) {
                restoreSize();
            } else {
                goFullScreen();
            }
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    public void goFullScreen() throws InstantiationException {
        if (mHlsPlayer.getPlayerManager() != null) {
            mHlsPlayer.getPlayerManager().goFullScreen();
        }
    }

    /**
     * Leaves full screen and hides the bar at once; without a player manager, nothing happens.
     */
    public void restoreSize() throws InstantiationException {
        if (mHlsPlayer.getPlayerManager() != null) {
            if (mHlsPlayer.getPlayerManager().isFullScreen()) {
                mHlsPlayer.getPlayerManager().restoreSize();
            }
            // Any pending delayed hide is replaced with an immediate one, which the handler runs
            // on its next pass.
            controllerHandler.removeMessages(0);
            controllerHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Stops the position refresh, so the bar does not jump back while a seek is under way.
     */
    public void stopTimeUpdate() {
        controllerHandler.removeMessages(1);
    }

    /**
     * The refresh is taken up again a second after a seek this bar started, if the bar is up.
     */
    private void resumeTimeUpdateLater() {
        // A hidden bar gets no refresh loop; show() starts its own.
        if (shown) {
            controllerHandler.removeMessages(1);
            controllerHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    private void restartAutoHide() {
        controllerHandler.removeMessages(0);
        // Any earlier countdown is dropped, so the bar hides 5000 ms after the most recent
        // interaction.
        controllerHandler.sendEmptyMessageDelayed(0, 5000);
    }

    private void updatePauseResumeButton() {
        // Shows the play icon while paused and the pause icon otherwise, including when no player
        // is set yet.
        pauseResumeButton.setImageResource(mHlsPlayer != null && mHlsPlayer.isPaused()
                ? R.drawable.player_control_play : R.drawable.player_control_pause);
    }

    /**
     * Positions are in whole seconds and scaled to milliseconds, the unit of the seek bar range.
     */
    private void updateSeekBar() {
        // For example, a position of 75 s becomes a progress of 75000.
        int currentPosition = mHlsPlayer.getPosition() * 1000;
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time)).setText(formatTime(currentPosition));
        seekBar.setProgress(currentPosition);
    }

    private void updateTimeDisplay() {
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time)).setText(formatTime(seekBar.getProgress()));
    }

    private String formatTime(int msec) {
        // For example, 3725000 ms is 3725 s, which gives sec 5, min 62 % 60 = 2 and hour 1, so
        // "01:02:05". Hours do not wrap.
        int sec = (msec / 1000) % 60;
        int min = (msec / 1000 / 60) % 60;
        int hour = msec / 1000 / 3600;
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }
}
