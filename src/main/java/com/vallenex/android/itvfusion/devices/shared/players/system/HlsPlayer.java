/*
 * Plays one video stream at a time in an Android VideoView that is placed inside a caller-supplied
 * RelativeLayout, and drives a media controller, touch gestures, a multiscreen "push to device"
 * list and usage tracking around it. setItvObject is the entry point: it bookmarks and stops the
 * previous item, wraps the new Playable, sets the stream path, starts playback and posts SHOW to
 * the internal handler. The handler then runs a polling chain that shows a "preparing" overlay
 * until the position moves past zero, performs the saved-position seek once the duration is known,
 * and adds play time every five seconds. MediaPlayer callbacks, the seek-complete listener and the
 * stop, pause and resume methods all report to the PlayerListener with copies from pullPlayable or
 * clonePlayable. Those copies rely on currentlyPlayingObject, so each path that clears it builds
 * its copy before doing so.
 */
package com.vallenex.android.itvfusion.devices.shared.players.system;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.OnPlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.views.MseFlipper;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

/**
 * An MinervaPlayer implementation that handles simple Video streams.
 */
public class HlsPlayer extends MinervaPlayer {

    private static final String TAG = HlsPlayer.class.getSimpleName();

    // fast forward / rewind step in seconds
    private static final int FAST_TIMESTEP = 0x000000b4;

    // message identifiers for internal handlers
    private static final int SHOW = 0;
    private static final int CLOSE = 1;
    private static final int INITIALSEEK = 2;
    private static final int TRACKINGHANDLER = 3;


    /**
     * Thrown by clonePlayable when nothing is loaded, so callers can tell "no playable" apart from
     * a normal copy.
     */
    private static class NoPlayableException extends Throwable {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Optional receiver of playback events; most paths check it for null, but start, resume, goTo
     * and the seek-complete callback call it directly.
     */
    protected PlayerListener playerListener;

    // handler to show the initial progress view, perform the initial seek and count play time
    Handler inactiveHandler = new Handler() {
        // Milliseconds between ticks; it matches the 5 seconds added per tick, so the recorded
        // play time follows wall-clock time while playing.
        private int trackingTickPeriod = 5000;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW:
                    // Clearing pending SHOW and CLOSE first keeps repeated SHOW messages from
                    // starting several parallel CLOSE polling chains.
                    removeMessages(SHOW);
                    removeMessages(CLOSE);
                    // The overlay is found by its tag, so only one is added even if SHOW arrives
                    // while it is still attached.
                    if (mParentView.findViewWithTag("INACTIVE") == null) {
                        showPreparing();
                    }
                    // Setup a message for the CLOSE handler, it will remove the
                    // dialog when the position has been changed to something !=
                    // 0
                    sendEmptyMessageDelayed(CLOSE, 500);
                    break;
                case CLOSE:
                    // getPosition() truncates milliseconds to whole seconds, so the overlay stays
                    // until at least 1000 ms have played; e.g. 999 ms still reads 0 and the poll
                    // repeats in 500 ms.
                    if (getPosition() == 0) {
                        // not ready yet
                        sendEmptyMessageDelayed(CLOSE, 500);
                    } else {
                        removeMessages(SHOW);
                        removeMessages(CLOSE);
                        if (mParentView.findViewWithTag("INACTIVE") != null) {
                            mParentView.removeView(mParentView.findViewWithTag("INACTIVE"));
                        }
                        // start the playback
                        videoFrame.performClick();
                        currentlyPlayingObject.startPlayback();
                    }
                    break;
                case INITIALSEEK:
                    // Once the duration is known, the saved position is used in one seek and the
                    // flag is cleared so it is never applied twice. Example: a saved position of
                    // 120 s gives seekTo(120000). If the saved position is 0, the flag stays set
                    // and nothing is rescheduled.
                    if (initialSeek && getDuration() > 0) {
                        // wait until we can read the full duration
                        if (currentlyPlayingObject != null && currentlyPlayingObject.getPosition() > 0) {
                            initialSeek = false;
                            display.seekTo((currentlyPlayingObject.getPosition() * 1000));
                        }
                    } else if (initialSeek && currentlyPlayingObject != null
                            && currentlyPlayingObject.getPosition() > 0) {
                        sendEmptyMessageDelayed(INITIALSEEK, 500);
                    }
                    break;
                case TRACKINGHANDLER:
                    // Each tick adds 5 seconds and schedules the next one. The chain stops only
                    // when removeMessages(TRACKINGHANDLER) is called, as in pause, stop and
                    // completion.
                    mProvider.addPlayTime(5);
                    sendEmptyMessageDelayed(TRACKINGHANDLER, trackingTickPeriod);
                    break;
            }
        }

    };

    // views
    private VideoView display;
    /**
     * Shows the playback controls. It is built in the constructor with a back-reference to this
     * player, so it can call goTo and the other package-private accessors.
     */
    private HlsMediaController controller;
    private RelativeLayout videoFrame;
    private View mseToggle;
    private MseFlipper mseFlipper = null;
    /**
     * Container supplied by the caller. It holds both videoFrame and the "INACTIVE" overlay, and
     * the error path and cleanup clear it with removeAllViews.
     */
    private RelativeLayout mParentView;

    // variables
    private Context mContext;
    private GestureDetector mGestureDetector;
    private TrackingDataManager.TrackingInfoProvider mProvider;
    private boolean preparing;
    private boolean playerActive;
    /**
     * The item being played; it is null when nothing is loaded. pullPlayable writes the live
     * position into it, and the listeners receive copies of it rather than the object itself.
     */
    private ItvPlayableObject currentlyPlayingObject;
    /**
     * Set on every prepare and cleared by the first successful INITIALSEEK, so the saved position
     * is applied once per prepare.
     */
    private boolean initialSeek;
    private boolean paused;
    /**
     * Reset by setHlsStream and set on the first prepare, so a stream that is prepared again
     * counts only one play.
     */
    private boolean playCounted;
    private PlayerManager fullScreenManager;
    private OnPlayerGestureListener mGestureListener = new OnPlayerGestureListener() {

        @Override
        public void onSigleTap() {
            // Taps are ignored while no stream is active.
            if (!isActive())
                return;

            // A tap hides whichever layer is on top: first the controller, then the device
            // flipper. Only when neither is shown does it open the controller.
            if (controller.isShown()) {
                try {
                    controller.hide(true);
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            } else if (mseFlipper != null && mseFlipper.isShown()) {
                mseFlipper.hide();
            } else {
                try {
                    controller.show();
                    // The push toggle is offered only when its views exist, the session has
                    // multiscreen and the player is full screen.
                    if (isMseEnabled() && SessionDataManager.getInstance().hasMultiScreen() && fullScreenManager.isFullScreen()) {
                        mseToggle.setVisibility(View.VISIBLE);
                    }
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }

        }

        @Override
        public void onDoubleTap() {
        }

        @Override
        public void onLongClick() {
        }

        @Override
        public void onGestureUp() {
            if (playerListener != null) {
                playerListener.onGesture(View.FOCUS_UP);
            }
        }

        @Override
        public void onGestureDown() {
            if (playerListener != null) {
                playerListener.onGesture(View.FOCUS_DOWN);
            }
        }

        @Override
        public void onGestureLeft() {
        }

        @Override
        public void onGestureRight() {
        }


    };
    /**
     * Single instance attached to each prepared MediaPlayer; goTo hands it the playable whose
     * start is reported when the seek completes.
     */
    private OnSeekCompleteListener seekListener;

    public HlsPlayer(Context parent, RelativeLayout parentView) {
        this(parent, null, parentView);
    }

    /**
     * Create a new instance of a HlsPlayer.
     *
     * @param parent     The Activity using the player.
     * @param parentView The ViewGroup to use as the display.
     */
    protected HlsPlayer(Context parent, String videoUrl, RelativeLayout parentView) {
        ItvLog.d(TAG, "Instantiating player");
        mContext = parent;

        seekListener = new OnSeekCompleteListener();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The frame is inflated without a parent, then added to parentView centered with
        // wrap_content size, so the player's size follows the layout's own dimensions.
        videoFrame = (RelativeLayout) inflater.inflate(R.layout.hls_player, null);
        display = (VideoView) videoFrame.findViewById(R.id.hls_player_window);
        mseToggle = videoFrame.findViewById(R.id.mse_toggle);
        mseFlipper = (MseFlipper) videoFrame.findViewById(R.id.mse_flipper);
        mParentView = parentView;
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mParentView.addView(videoFrame, rlp);

        controller = new HlsMediaController(parent);
        controller.setHlsPlayer(this);
        controller.setMseToggle(mseToggle);

        mGestureDetector = new GestureDetector(mContext, new PlayerGestureListener(mGestureListener));

        // Every touch on the video frame goes to the GestureDetector. PlayerGestureListener maps
        // the detected gestures onto the callbacks of mGestureListener above.
        videoFrame.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        display.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // The copy must be taken before currentlyPlayingObject is cleared below; after
                // that pullPlayable returns null and onFinish would be skipped.
                Playable playable = pullPlayable();
                hide();
                inactiveHandler.removeMessages(TRACKINGHANDLER);
                playerActive = false;
                currentlyPlayingObject = null;
                if (playerListener != null) {
                    if (playable != null) {
                        playerListener.onFinish(playable, mMode);
                    }
                }
            }
        });

        display.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                if (playerListener != null) {
                    playerListener.onError(pullPlayable(), mMode);
                }
                // Give up!
                stop(false);

                mParentView.removeAllViews();
                mediaPlayer.release();

                ItvLog.e(TAG, "error playing video!" + " Releasing MediaPlayer");
                // returning true means we've handled the error.
                // the oncomplete listener will not be called! If to explicitly
                // have one, it must be
                // set from here
                return true;
            }
        });
        display.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Play count is recorded once per stream set with setHlsStream; the tracking chain
                // is restarted on each prepare.
                if (!playCounted) {
                    mProvider.addPlayCount(1);
                    playCounted = true;
                }
                // The old tracking chain is removed before a new one starts five seconds later, so
                // a stream that is prepared again never runs two ticking chains.
                inactiveHandler.removeMessages(TRACKINGHANDLER);
                inactiveHandler.sendEmptyMessageDelayed(TRACKINGHANDLER, 5000);
                mediaPlayer.setOnSeekCompleteListener(seekListener);
                if (currentlyPlayingObject != null) {
                    ItvLog.d(TAG, "Starting from " + currentlyPlayingObject.getPosition());
                }
                preparing = false;
                initialSeek = true;
                // The saved position can only be applied once prepared, so the INITIALSEEK check
                // runs immediately and then polls itself until the duration is known.
                inactiveHandler.sendEmptyMessage(INITIALSEEK);
                if (playerListener != null && currentlyPlayingObject != null) {
                    try {
                        // clonePlayable cannot throw here because currentlyPlayingObject was
                        // checked just above, so the empty catch is never reached.
                        playerListener.onStartPlayback(clonePlayable(), mMode);
                    } catch (NoPlayableException e) {
                    }
                }

            }
        });

        try {
            SessionDataManager sessionDataManager = ItvFusionApp.getInstance(SessionDataManager.class);
            // The provider is keyed by device id and is created even when device tracking is off.
            // The TrackingDataManager itself is set up only when the session enables tracking.
            mProvider = new TrackingDataManager.TrackingInfoProvider(sessionDataManager.getDeviceId());
            if (sessionDataManager.hasDeviceTracking()) {
                TrackingDataManager.instantiate(parent, sessionDataManager.getTrackingData(), mProvider,
                        (ItvFusionApp) mContext.getApplicationContext());
            }
        } catch (InstantiationException e) {
            ItvLog.e(TAG, "Failed to instantiate TrackingDataManager", e);
        }
        preparing = false;
        if (isMseEnabled()) {
            mseFlipper.addAction(R.string.mse_action_push, R.id.mse_list_push, false,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mseFlipper.hide();
                            ItvPlayableObject playable = pullPlayable();
                            try {
                                StbManager stbManager = StbManager.getInstance();
                                // The target device is read from the tag of the clicked list row.
                                // The playable is pulled at click time, so the device starts from
                                // the current position.
                                stbManager.sendPushCommand((ItvScreenDevice) v.getTag(), playable, playable.getPosition());
                            } catch (StbManager.DeviceNotFoundException e) {
                                ItvLog.d(TAG, e.getDevice() + " not found");
                            } catch (InstantiationException e) {
                                // This shouldn't happen, I think
                            }
                        }
                    });
            mseToggle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        controller.hide(false);
                        mseToggle.setVisibility(View.GONE);
                        // The list: the devices that take a push, as the tablet's own flipper lists them.
                        List<ItvScreenDevice> pushDevices = StbManager.getInstance().getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.PUSH);
                        // The adapter class depends on the hosting activity: the tablets
                        // MainActivity gets the tablet adapter, and any other context gets the
                        // phone adapter. Both adapters receive only devices with the PUSH
                        // capability.
                        mseFlipper.setListAdapter(mContext instanceof com.vallenex.android.itvfusion.devices.tablets.MainActivity
                                ? new com.vallenex.android.itvfusion.devices.tablets.adapters.ItvScreenAdapter(mContext, R.layout.itv_screen, pushDevices)
                                : new com.vallenex.android.itvfusion.devices.phones.adapters.ItvScreenAdapter(mContext, R.layout.itv_screen, pushDevices));
                        mseFlipper.showList(null, null);
                    } catch (InstantiationException e) {
                        // Shouldn't happen, until we forget to set the
                        // controller..
                    }
                }
            });
        }

    }

    @Override
    public void onControllerSet(View controller) {
    }

    @Override
    public TrackingDataManager.TrackingInfoProvider getTrackingProvider() {
        return mProvider;
    }

    @Override
    public void setFullScreenManager(PlayerManager playerManager) {
        this.fullScreenManager = playerManager;
    }

    protected PlayerManager getPlayerManager() {
        return this.fullScreenManager;
    }


    @Override
    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    HlsMediaController getController() {
        return this.controller;
    }

    RelativeLayout getParent() {
        return mParentView;
    }

    @Override
    public void resetSurface() {

    }

    @Override
    public boolean isSeekable() {
        // Reported as seekable only when both directions are allowed, so a stream that can only
        // seek forward counts as not seekable.
        return display.canSeekBackward() && display.canSeekForward();
    }

    boolean isPaused() {
        return paused;
    }

    int getDuration() {
        return display.getDuration();
    }

    @Override
    public int getPosition() {
        // Whole seconds, truncated: 2999 ms gives 2.
        return (display.getCurrentPosition() / 1000);
    }

    /**
     * msec is the absolute target in milliseconds. Example: position 100 s and msec 280000 give
     * forward = true and delta = |100 - 280| = 180 seconds reported to onSeek.
     */
    void goTo(int msec) {
        if (currentlyPlayingObject.isTrickplayAllowed()) {
            Playable playable = pullPlayable();
            if (playable != null) {
                boolean forward = (playable.getPosition() * 1000) < msec;
                int delta = Math.abs(playable.getPosition() - msec / 1000);
                playerListener.onSeek(playable, mMode, forward, delta);
                // A second copy is pulled for the seek listener and given the target position, so
                // the onStartPlayback sent after the seek carries the new position and not the old
                // one.
                Playable seekObject = pullPlayable();
                if (seekObject != null) {
                    // We set the position now
                    ItvLog.d(TAG, "Setting position to " + msec);
                    seekObject.setPosition(msec / 1000);
                    seekListener.setPlayable(seekObject);
                }
                display.seekTo(msec);
                // Controller time updates are stopped so the progress display does not show the
                // old position while the seek runs.
                controller.stopTimeUpdate();
            }
        }
    }

    @Override
    public void start() {
        show();
        display.start();
        playerActive = true;
        // pause() removed the tracking chain, so it is restarted only when leaving a pause;
        // otherwise onPrepared starts it.
        if (paused) {
            inactiveHandler.sendEmptyMessageDelayed(TRACKINGHANDLER, 5000);
        }
        paused = false;
        try {
            // When nothing is loaded, clonePlayable throws and only a warning is logged. The video
            // view is still started and the player is marked active.
            playerListener.onStartPlayback(clonePlayable(), mMode);
        } catch (NoPlayableException e) {
            ItvLog.w(TAG, "Start Failed No Playable Set");
        }
    }

    @Override
    public void pause() {
        try {
            if (currentlyPlayingObject != null) {
                // Only ASSET items get a bookmark on pause. stop() also bookmarks RECORDING and
                // TV_SCHEDULE items.
                if (currentlyPlayingObject.getType() == ItvObjectType.ASSET) {
                    ItvLog.d(TAG, "Setting bookmark from pause()");
                    fullScreenManager.setBookmark(currentlyPlayingObject, currentlyPlayingObject.getPosition());
                }
                playerListener.onPause(pullPlayable(), mMode);
            }
            display.pause();
            inactiveHandler.removeMessages(TRACKINGHANDLER);
            paused = true;
        } catch (InstantiationException e) {
        }
    }

    @Override
    public void resume() {
        show();
        display.resume();
        // Active only if something is loaded. Unlike start(), tracking ticks are not restarted
        // here.
        playerActive = (currentlyPlayingObject != null);
        paused = false;

        try {
            playerListener.onStartPlayback(clonePlayable(), mMode);
        } catch (NoPlayableException e) {
            ItvLog.w(TAG, "Resume Failed No Playable Set");
        }

    }

    @Override
    public void stop() {
        stop(true);
    }

    @Override
    public void stop(boolean stopAsset) {
        // Tracking ticks are cancelled first so no play time is counted after the stop. They start
        // again only from onPrepared. Nothing is left to show, close or seek after a stop either.
        inactiveHandler.removeMessages(TRACKINGHANDLER);
        inactiveHandler.removeMessages(SHOW);
        inactiveHandler.removeMessages(CLOSE);
        inactiveHandler.removeMessages(INITIALSEEK);
        // Inactive before the listener hears of the stop, so a listener that stops an active player
        // (phone restoreSize) does not stop it again.
        playerActive = false;
        if (playerListener != null) {
            // The listener is told before currentlyPlayingObject is cleared, so pullPlayable can
            // still give the stop position.
            playerListener.onStop(pullPlayable(), mMode, stopAsset, false);
        }
        try {
            if (currentlyPlayingObject != null && (currentlyPlayingObject.getType() == ItvObjectType.ASSET
                    || currentlyPlayingObject.getType() == ItvObjectType.RECORDING
                    || currentlyPlayingObject.getType() == ItvObjectType.TV_SCHEDULE)) {
                ItvLog.d(TAG, "Setting bookmark from stop()");
                fullScreenManager.setBookmark(currentlyPlayingObject, currentlyPlayingObject.getPosition());
            }
        } catch (InstantiationException e) {
        }
        if (mParentView.findViewWithTag("INACTIVE") != null) {
            mParentView.removeView(mParentView.findViewWithTag("INACTIVE"));
        }
        display.stopPlayback();
        try {
            controller.hide(true);
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        playerActive = false;
        currentlyPlayingObject = null;
        hide();

    }

    @Override
    public void ff() {
        if (currentlyPlayingObject.isTrickplayAllowed()) {
            // Skips ahead only if a full step fits before the end. Example: at 100 s in a
            // 3,600,000 ms stream, 100 < 3600 - 180, so goTo(280000) runs; within the last 180
            // seconds nothing happens.
            if (getPosition() < getDuration() / 1000 - FAST_TIMESTEP) {
                goTo((getPosition() + FAST_TIMESTEP) * 1000);
            }
        }
    }

    @Override
    public void rew() {
        if (currentlyPlayingObject.isTrickplayAllowed()) {
            // Rewinds only when a full step fits. At 200 s it goes to goTo(20000); at 180 s or
            // less nothing happens.
            if (getPosition() > FAST_TIMESTEP) {
                goTo((getPosition() - FAST_TIMESTEP) * 1000);
            }
        }
    }

    /**
     * Set the display surface of the HLS player to a specific URL.
     *
     * @param hlsStream the URL string for HLS movies.
     */
    private void setHlsStream(String hlsStream) {

        ItvLog.d(TAG, hlsStream + "");
        if (hlsStream != null) {
            // A new path means a new play to count, so the flag is reset before the next
            // onPrepared.
            playCounted = false;
            display.setVideoPath(hlsStream);
        } else {
            // A null URL starts no playback and is reported as an error.
            if (playerListener != null) {
                playerListener.onError(pullPlayable(), mMode);
            }
        }
    }

    @Override
    public boolean setItvObject(Playable itvObject) {

        this.preparing = true;

        try {
            if (currentlyPlayingObject != null
                    && currentlyPlayingObject.getType() == ItvObjectType.ASSET) {
                ItvLog.d(TAG, "Setting bookmark from setItvObject()");
                fullScreenManager.setBookmark(currentlyPlayingObject, currentlyPlayingObject.getPosition());
            }
        } catch (InstantiationException e) {
        }

        // Tears down the previous stream (tracking, pending handler messages, overlay, controller)
        // before the new object replaces currentlyPlayingObject.
        stop(false);

        currentlyPlayingObject = new ItvPlayableObject(itvObject);
        setHlsStream(itvObject.getPlaybackUrl());
        start();
        // Posts SHOW after start(), so the preparing overlay appears and the CLOSE poll waits for
        // the position to move.
        inactiveHandler.sendEmptyMessage(SHOW);

        // Returns true whether or not the URL was usable; a null URL is only reported through
        // onError.
        return true;
    }

    Playable getPlayable() {
        return currentlyPlayingObject;
    }

    @Override
    public ItvPlayableObject pullPlayable() {
        ItvPlayableObject playable = null;
        if (currentlyPlayingObject != null) {
            // Side effect: the stored object's position is updated to the player's current
            // position before copying. This is what keeps bookmarks and listener events in step
            // with playback.
            currentlyPlayingObject.setPosition(getPosition());
            playable = new ItvPlayableObject(currentlyPlayingObject);
            // The copy has stopPlayback called on it, so the copy handed to listeners is separate
            // from the live object.
            playable.stopPlayback();
        }
        return playable;
    }

    /**
     * Unlike pullPlayable, the stored position is not refreshed first, and a missing object throws
     * instead of returning null.
     */
    private Playable clonePlayable() throws NoPlayableException {
        if (currentlyPlayingObject == null) {
            throw new NoPlayableException();
        }
        ItvPlayableObject playable = new ItvPlayableObject(currentlyPlayingObject);
        playable.stopPlayback();
        return playable;
    }


    /**
     * Stops the player and removes any views if it is playing or paused, then releases the tracking.
     */
    @Override
    public void cleanup() {
        // Views are removed only while playing or paused. TrackingDataManager is released in every
        // case, so tracking does not outlive the player.
        if (display.isPlaying() || (paused && playerActive)) {
            stop();
            // Runs after stop(), which has already hidden the frame. Removing all views detaches
            // the frame and overlay from the caller's layout.
            mParentView.removeAllViews();
        }
        // The tracking manager is released whether or not anything was playing.
        TrackingDataManager.release();
    }

    private void showPreparing() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inactiveOverlay = inflater.inflate(R.layout.player_inactive, null);
        // This tag is how the handler, stop, hide and show find the overlay again; no other
        // reference to it is kept.
        inactiveOverlay.setTag("INACTIVE");
        inactiveOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mParentView.addView(inactiveOverlay);
    }

    @Override
    public boolean isActive() {
        return this.playerActive;
    }

    boolean isVisible() {
        return (videoFrame.getVisibility() == View.VISIBLE);
    }

    @Override
    public void hideController() throws InstantiationException {
        this.controller.hide(true);
    }

    @Override
    public void hide() {
        View inactiveOverlay = mParentView.findViewWithTag("INACTIVE");
        if (inactiveOverlay != null) {
            inactiveOverlay.setVisibility(View.GONE);
        }
        // The frame is made INVISIBLE rather than GONE, so it keeps its place in the layout while
        // the overlay collapses entirely.
        videoFrame.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        View inactiveOverlay = mParentView.findViewWithTag("INACTIVE");
        if (inactiveOverlay != null) {
            inactiveOverlay.setVisibility(View.VISIBLE);
        }
        videoFrame.setVisibility(View.VISIBLE);
    }


    @Override
    public void goFullScreen(boolean fullscreen) {

    }

    @Override
    public ViewGroup getDetailsOverlay() {
        return null;
    }

    private boolean isMseEnabled() {
        // MSE features depend on the layout having both the toggle and the flipper views.
        return mseToggle != null && mseFlipper != null;
    }

    @Override
    public boolean onBackPressed() throws InstantiationException {
        boolean backPressHandled = true;
        // Closes the same layers, in the same order, as a single tap. It returns false when
        // neither is open so the caller can handle the back press itself.
        if (controller.isShown()) {
            controller.hide(true);
        } else if (mseFlipper.isShown()) {
            mseFlipper.hide();
        } else {
            backPressHandled = false;
        }

        return backPressHandled;
    }


    /**
     * A one-shot listener. The playable set by goTo is reported once and then cleared, so seeks
     * not started by goTo, such as the initial seek, send no onStartPlayback.
     */
    private final class OnSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {

        public Playable seekingPlayable;

        public void setPlayable(Playable playable) {
            seekingPlayable = playable;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            ItvLog.d(TAG, "Seek complete playable set " + (seekingPlayable != null));
            if (seekingPlayable != null) {
                // A clone is sent so the listener does not share the stored seek object, which is
                // dropped right after.
                playerListener.onStartPlayback(seekingPlayable.clone(), mMode);
            }
            seekingPlayable = null;
        }
    }

}
