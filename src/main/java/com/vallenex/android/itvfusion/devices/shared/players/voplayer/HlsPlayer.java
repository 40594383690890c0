/*
 * Wraps the SDK's VOCommonPlayer as a MinervaPlayer that plays a Playable into a SurfaceView
 * inside an inflated layout added to the caller's RelativeLayout. Starting is deferred.
 * setItvObject records the request and creates the surface. The surface callback then posts
 * surfaceCreated, which builds and initialises the SDK player and opens the URL asynchronously.
 * The open-finished event starts playback, applies the start position and begins the play-time
 * ticks. Later SDK events drive the buffering spinner, surface sizing, error teardown and end of
 * play, each reported to the PlayerListener with a snapshot from pullPlayable. Touch gestures
 * toggle the media controller, the MseScroller bar and the audio and subtitle menus.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.OnPlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.views.MseScroller;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetIndex;
import com.visualon.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetProperty;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_DECODER_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;
import com.visualon.OSMPPlayerImpl.VOCommonPlayerImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Most state here is changed from SDK event callbacks, the surface callback and runnables posted
 * to views or the tracking handler. onError posts its teardown to mParent, so listener calls and
 * player destruction happen on that view's thread.
 */
@SuppressWarnings({"deprecation","unused"})
public class HlsPlayer extends MinervaPlayer {

    private static final String TAG = HlsPlayer.class.getSimpleName();

    // Step used by ff and rew, in milliseconds: 30000 ms is 30 seconds per press.
    private static final int TRICKPLAY_INTERVAL = 30 * 1000; //mesc
    // Evaluated once per process from the primary ABI string. playVideo treats x86 like NEON when
    // choosing hardware decoders.
    public final static boolean isIntel = Build.CPU_ABI.toLowerCase(Locale.US).contains("x86");
    // Static, so each constructed HlsPlayer replaces the handler that every instance uses. It is
    // built with Handler's no-argument constructor, which binds it to the constructing thread's
    // Looper. That thread also runs the bookmark seek posted at render start.
    private static TrackingHandler mTrackingHandler;

    // Root of the inflated von_player layout. It holds the surface at child index 0, the
    // MseScroller, the buffering spinner and, on phones, the details overlay. Showing and hiding
    // the player toggles this view.
    private RelativeLayout relativeParent;

    // May be null if the layout lacks mse_bar, so every use checks it first. When shown, it
    // suppresses the up and down gestures.
    private MseScroller mMseScroller;

    // Created per playback by setupSurface and removed by uninitSurface. A non-null value means a
    // surface is in the layout.
    private SurfaceView m_svMain = null;
    private SurfaceHolder m_shMain = null;

    // Non-null only between initPlayer and uninitPlayer. Most public methods use this null check
    // as the "is playing" test.
    private VOCommonPlayer m_sdkPlayer = null;
    // Last ratio reported by the SDK's aspect-ratio event. playVideo resets it to auto for each
    // new stream.
    private VOOSMPType.VO_OSMP_ASPECT_RATIO m_nAspectRatio = VOOSMPType.VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO;

    private GestureDetector mGestureDetector;

    // Requested start position in seconds; it is -1 before the first request. setItvObject copies
    // it from the Playable. A restart-TV request makes it negative, and the render-start event
    // then seeks instead. Whichever branch applies it resets it to 0, so it is applied only once.
    private int m_nInitPos = -1;
    private String m_strVideoPath = "";
    // Set by pause and cleared by start and stopVideo. start uses it to know the tracking ticks
    // were removed and must be re-queued.
    private boolean m_bPaused = false;

    private Context mContext;
    // Programme start time in milliseconds since the epoch, stored only for a restart-TV request.
    private long restartTvStartDateTime;
    // Caller's container, which receives relativeParent and, on tablets, the details overlay. Its
    // size is the default for resizeSurface, and onError posts to it.
    private RelativeLayout mParent;
    // Details overlay from onControllerSet. Its parent is mParent on tablets and relativeParent on
    // phones.
    private ViewGroup mDetails;
    private ProgressBar mBufferringView;
    private RelativeLayout.LayoutParams mBufferringParams;

    // Receives the play count on each successful open and play seconds from TrackingHandler. It
    // stays null if SessionDataManager cannot be obtained in the constructor.
    private TrackingDataManager.TrackingInfoProvider mProvider;

    //flags
    private Boolean mSurfaceCreated = false;
    // True from setItvObject until initPlayer runs. Together with m_sdkPlayer it makes isActive
    // report true while playback waits for its surface.
    private boolean mStartRequested;
    // Pending Playable, held until the surface exists. surfaceCreated consumes it and clears it,
    // so a later surface re-creation does not restart playback.
    private Playable playableRequested;
    //class to handle SurfaceView events
    private SurfaceHolder.Callback m_cbSurfaceHolder = new SurfaceHolder.Callback() {
        // Tells the SDK the surface resize is done, but only while a player exists; changes with
        // no player are just logged.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int width, int height) {
            ItvLog.i(TAG, "Surface Changed to " + width + "x" + height);
            if (m_sdkPlayer != null) {
                m_sdkPlayer.setSurfaceChangeFinished();
            }
        }

        // mSurfaceCreated is false after setupSurface and after surfaceDestroyed.
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            ItvLog.i(TAG, "Surface Created");
            // Start-up is posted to relativeParent instead of running inside this callback. The
            // runnable does nothing unless a request is still pending in playableRequested.
            if (!mSurfaceCreated) {
                relativeParent.post(surfaceCreated);
            }
            if (m_sdkPlayer != null) {
                // Reattaches the view so the SDK renders to the recreated surface.
                m_sdkPlayer.setView(m_svMain);
            }
            mSurfaceCreated = true;
        }

        // Detaches the SDK from the dead surface so it stops rendering to it. The next
        // surfaceCreated attaches the view again.
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            ItvLog.d(TAG, "Surface Destroyed");
            mSurfaceCreated = false;
            if (m_sdkPlayer != null) {
                m_sdkPlayer.setView(null);
            }
        }
    };

    // The callback implementation

    private VOCommonPlayerListener m_listenerEvent = new VOCommonPlayerListener() {
        private final String TAG = HlsPlayer.TAG;

        // Handles the SDK's asynchronous events and always returns ERR_NONE; failures are routed
        // through onError instead. Events not named here only reach the first debug log.
        public VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int nParam1, int nParam2, Object pValue) {
            ItvLog.d(TAG, nID.name());
            switch (nID) {
            // nParam1 holds the sub-event and nParam2 its detail.
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO: {
                VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT event = VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.valueOf(nParam1);

                switch (event) {
                // A bitrate switch can change the video size, so the surface is re-applied.
                // resizeSurface skips the SDK call unless the parent size or aspect ratio differs
                // from the last applied values.
                case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE:
                    resizeSurface();
                    ItvLog.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE, param2 is " + nParam2);
                    break;
                case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE:
                    ItvLog.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, param2 is " + nParam2);
                    VO_OSMP_AVAILABLE_TRACK_TYPE type = VO_OSMP_AVAILABLE_TRACK_TYPE.valueOf(nParam2);
                    switch(type){
                        case VO_OSMP_AVAILABLE_PUREAUDIO:
                            ItvLog.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREAUDIO");
                            break;
                        case VO_OSMP_AVAILABLE_PUREVIDEO:
                            ItvLog.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREVIDEO");
                            break;
                        case VO_OSMP_AVAILABLE_AUDIOVIDEO:
                            ItvLog.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_AUDIOVIDEO");
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
                }
                break;
            }
            case VO_OSMP_SRC_CB_BA_HAPPENED:
                ItvLog.d(TAG, "OnEvent VOOSMP_SRC_CB_BA_Happened, param is %d " + nParam1);
                break;

            case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER:
                ItvLog.d(TAG, "OnEvent VOOSMP_SRC_CB_Download_Fail_Waiting_Recover, param is %d " + nParam1);
                break;

            case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_RECOVER_SUCCESS:
                ItvLog.d(TAG, "OnEvent VOOSMP_SRC_CB_Download_Fail_Recover_Success, param is %d " + nParam1);
                break;

            // First frame rendered: the bookmark seek for restart TV runs here, the surface is
            // sized, and the listener learns that playback began.
            case VO_OSMP_CB_VIDEO_RENDER_START:

                ItvLog.i(TAG, "starting render, surface dimen " + m_svMain.getWidth() + "x" + m_svMain.getHeight());

                // Video bookmark
                if (m_nInitPos < 0) {
                    // m_nInitPos is negative only for a restart-TV start from setItvObject. The
                    // seek is queued on the tracking handler's thread rather than run inside the
                    // callback. With onBookmark true, goTo does not send onSeek. The stored
                    // position is in seconds, hence the factor 1000.
                    mTrackingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goTo(currentlyPlayingObject.getPosition() * 1000, true);
                            m_nInitPos = 0;
                        }
                    }, 0);
                }
                // Sizing is re-applied because the view's real size may only be known now.
                resizeSurface();

                // The snapshot carries the current position. If no object is playing it is null,
                // and the listener is skipped.
                Playable playable = pullPlayable();
                if (mListener != null && playable != null) {
                    mListener.onStartPlayback(playable, mMode);
                }
                break;
            // Every source, DRM and license failure in this list takes the same path. onError
            // posts a teardown that notifies the listener and destroys the player and surface. The
            // event id's value is passed as the error code.
            case VO_OSMP_CB_ERROR:
            case VO_OSMP_SRC_CB_CONNECTION_FAIL:
            case VO_OSMP_SRC_CB_DOWNLOAD_FAIL:
            case VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR:
            case VO_OSMP_SRC_CB_CONNECTION_REJECTED:
            case VO_OSMP_SRC_CB_DRM_NOT_SECURE:
            case VO_OSMP_SRC_CB_DRM_FAIL:
            case VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL:
            case VO_OSMP_CB_LICENSE_FAIL:
                ItvLog.e(TAG, "Error " + nID.name());
                onError(m_sdkPlayer, nID.getValue(), 0);
                break;

            // Completion of the asynchronous open started in playVideo. nParam1 carries the open's
            // return code.
            case VO_OSMP_SRC_CB_OPEN_FINISHED:
                ItvLog.d(TAG, "OnEvent VOOSMP_SRC_CB_Open_Finished, param is %d " + nParam1);
                // On success the play count goes up by one. The first tracking tick is queued 5000
                // ms out, and the SDK start happens here, since playVideo opens asynchronously.
                if (nParam1 == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
                    ItvLog.d(TAG, "MediaPlayer is opened async.");
                    mProvider.addPlayCount(1);
                    mTrackingHandler.sendEmptyMessageDelayed(0, TrackingHandler.TICK_PERIOD);

                    VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.start();
                    if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                        ItvLog.d(TAG, "MediaPlayer run async");
                    } else {
                        onError(m_sdkPlayer, nRet.getValue(), 0);
                    }

                    // Looks up the width and height keys in the first video track's properties
                    // only to log them. The size itself comes from the SDK through resizeSurface.
                    VOOSMPAssetProperty videoInfo = m_sdkPlayer.getVideoProperty(0);

                    // -1 means the key was absent; the size is logged only if both are found.
                    int nIndexWidth = -1;
                    int nIndexHeight = -1;
                    for (int i = 0; i < videoInfo.getPropertyCount(); i++) {
                        if (videoInfo.getKey(i).equalsIgnoreCase("width")) {
                            nIndexWidth = i;
                        }
                        else if (videoInfo.getKey(i).equalsIgnoreCase("height")) {
                            nIndexHeight = i;
                        }
                    }

                    if ((nIndexWidth >= 0) && (nIndexHeight >= 0)) {
                        ItvLog.i(TAG, videoInfo.getValue(nIndexWidth) + " x " + videoInfo.getValue(nIndexHeight));
                    }

                    // The initial bitrate is set to 500000 after start. A non-negative start
                    // position is applied in SDK milliseconds: a stored 90 seconds becomes
                    // setPosition(90000). m_nInitPos is then zeroed.
                    resizeSurface();
                    m_sdkPlayer.setInitialBitrate(500000);
                    if (m_nInitPos >= 0) {
                        m_sdkPlayer.setPosition((long)m_nInitPos * 1000);
                        m_nInitPos= 0;
                    }
                } else {
                    onError(m_sdkPlayer, nParam1, 0);
                }

                break;

            // Natural end of the stream: the controller is hidden and a snapshot is taken before
            // the state is cleared.
            case VO_OSMP_CB_PLAY_COMPLETE:
                try {
                    hideController();
                } catch (InstantiationException e) {
                }
                // The snapshot must be taken before currentlyPlayingObject is cleared, since
                // pullPlayable returns null without it.
                Playable p = pullPlayable();
                // With no current object, the stop() below saves no bookmark and sends no onStop.
                // The listener then gets exactly one onFinish for this item.
                currentlyPlayingObject = null;
                stop();
                if (mListener != null && p != null) {
                    mListener.onFinish(p, mMode);
                }
                break;
            // The spinner shown by setItvObject is hidden on the first stop-buffer event. Later
            // stalls toggle it again.
            case VO_OSMP_CB_VIDEO_START_BUFFER:
                showBufferring();
                break;
            case VO_OSMP_CB_VIDEO_STOP_BUFFER:
                hideBufferring();
                break;
            // Stores the ratio from nParam1 and re-applies the sizing. The changed ratio alone is
            // enough for resizeSurface to push it to the SDK.
            case VO_OSMP_CB_VIDEO_ASPECT_RATIO:
                m_nAspectRatio = VO_OSMP_ASPECT_RATIO.valueOf(nParam1);
                ItvLog.i(TAG, "aspect ratio event " + m_nAspectRatio.name());
                resizeSurface();
                break;
            default:
                ;
            }
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        // Only the DRM server-info request is handled, and it always returns ERR_NONE. The request
        // is answered when there is a current object that is encrypted or whose encryption status
        // is unknown.
        @Override
        public VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID syncEventId, int param1, int param2, Object obj) {

            switch (syncEventId) {
                case VO_OSMP_SRC_CB_SYNC_AUTHENTICATION_DRM_SERVER_INFO: {
                    if (currentlyPlayingObject != null) {
                        ItvLog.d(TAG, "DRM request, encryption status known is " + currentlyPlayingObject.isEncryptionKnown() + " content is encrypted " + currentlyPlayingObject.isEncrypted());
                    }
                    // Skips the request when nothing is playing, or when the content is known to
                    // be clear.
                    if (currentlyPlayingObject == null || !(currentlyPlayingObject.isEncrypted() || !currentlyPlayingObject.isEncryptionKnown())) {
                        ItvLog.d(TAG, "VO_OSMP_SRC_CB_DRM_VERIFICATION, drm not returned for " + String.valueOf(currentlyPlayingObject));
                    }
                    else {
                        // Hands the CAS server string to the SDK with data flag 1.
                        if (ItvEdgeManager.CAS_SERVER != null) {
                            VOOSMPVerificationInfo info = new VOOSMPVerificationInfo();
                            info.setDataFlag(1);
                            info.setVerificationString(ItvEdgeManager.CAS_SERVER);
                            m_sdkPlayer.setDRMVerificationInfo(info);
                            ItvLog.d(TAG, "VO_OSMP_SRC_CB_DRM_VERIFICATION, drm server info returned");
                        }
                        else if (ItvEdgeManager.CAS_SERVER == null && currentlyPlayingObject.isEncryptionKnown() && currentlyPlayingObject.isEncrypted()) {
                            ItvLog.e(TAG, "Encrypted content with no DRM server info!");
                            onError(m_sdkPlayer, 0, 0);
                        }
                        else {
                            ItvLog.d(TAG, "unknown encryption status, CAS server not set, do nothing");
                        }
                    }
                    break;
                }
            }
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }
    };

    // Copy of the requested Playable made in surfaceCreated. It is cleared by stop and by end of
    // play. Its type decides bookmarking, and its trickplay flag gates goTo.
    private ItvPlayableObject currentlyPlayingObject;

    // Maps gestures from PlayerGestureListener to UI actions. Up, down, tap and double tap act
    // only while an SDK player exists. Except for the right swipe, they are ignored while the
    // MseScroller is shown.
    private OnPlayerGestureListener mGestureListener = new OnPlayerGestureListener() {
        // While the scroller is shown, the empty branch consumes the gesture so it is not
        // forwarded as focus up.
        @Override
        public void onGestureUp() {
            if(m_sdkPlayer != null) {
                if(mMseScroller != null && mMseScroller.isShown()){
                } else if(mListener != null) {
                    mListener.onGesture(View.FOCUS_UP);
                }
            }
        }

        // Opens the scroller with the push-capable devices, but only in full screen and only if it
        // is not already shown. The controller is hidden first so the two do not overlap.
        @Override
        public void onGestureLeft() {
            // Show
            try {
                if (mMseScroller != null && !mMseScroller.isShown() && mPlayerManager != null && mPlayerManager.isFullScreen()) {
                    if (mController.isShown()) {
                        hideController();
                    }
                    mMseScroller.show(ItvFusionApp.getInstance(StbManager.class).getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.PUSH));
                }
            } catch (InstantiationException e) {}
        }

        // Hides the scroller if shown; this does not require a player.
        @Override
        public void onGestureRight() {
            if (mMseScroller != null && mMseScroller.isShown()) {
               mMseScroller.hide();
            }
        }

        // While the scroller is shown, the empty branch consumes the gesture; otherwise the
        // listener receives focus down.
        @Override
        public void onGestureDown() {
            if(m_sdkPlayer != null) {
                if(mMseScroller != null && mMseScroller.isShown()){
                } else if(mListener != null) {
                    mListener.onGesture(View.FOCUS_DOWN);
                }
            }
        }

        // Toggles the media controller. Before showing it, the audio and subtitle lists are
        // refilled if the controller has cleared them.
        @Override
        public void onSigleTap() {
            if (m_sdkPlayer != null && (mMseScroller == null || !mMseScroller.isShown())) {
                if (mController.isShown()) {
                    try {
                        hideController();
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
                else {
                    if (mController.isClearedStreams()) {
                        setSubtitleAndAudioStreamsInController();
                    }
                    mController.show();
                }
            }
        }

        // Switches the controller between sizes, only when the manager supports half screen.
        @Override
        public void onDoubleTap() {
            if (m_sdkPlayer != null && (mMseScroller == null || !mMseScroller.isShown()) && HlsPlayer.this.mPlayerManager != null && HlsPlayer.this.mPlayerManager.isHalfscreenSupported()) {
                mController.switchSize();
            }
        }

        @Override
        public void onLongClick() {
        }
    };
    // Set through setFullScreenManager. Full-screen checks and bookmark saving go through it.
    private PlayerManager mPlayerManager;
    private HlsMediaController mController;
    private PlayerListener mListener;

    // Builds the view tree and the support objects; the SDK player itself is created later, per
    // playback. The inflated layout is added to parent at full size and centered.
    public HlsPlayer(Context context, RelativeLayout parent) {
        mContext = context;
        relativeParent = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.von_player, null);
        mParent = parent;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(relativeParent, params);

        // The scroller is enabled only when the session reports multi-screen support. A failed
        // SessionDataManager lookup leaves it as inflated.
        mMseScroller = (MseScroller)relativeParent.findViewById(R.id.mse_bar);
        try {
            if (mMseScroller != null) {
                mMseScroller.setEnabled(ItvFusionApp.getInstance(SessionDataManager.class).hasMultiScreen());
            }
        } catch (InstantiationException e) {
        }

        // Touches on the player root go to the gesture detector, and its result decides whether
        // the touch is consumed.
        mGestureDetector = new GestureDetector(mContext, new PlayerGestureListener(mGestureListener));
        relativeParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        // Each layout pass resizes the surface to the root's new bounds. For example, a root laid
        // out from 0 to 1280 and 0 to 720 yields resizeSurface(1280, 720, false).
        relativeParent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                resizeSurface(right - left, bottom - top, false);
            }
        });

        relativeParent.setTag("RELATIVE");

        // The controller keeps a back reference so its buttons can call into this player.
        mController = new HlsMediaController(context);
        mController.setHlsPlayer(this);

        // copy the capability file from the assets to the user path
        CommonFunc.copyfile(mContext, "cap.xml", "cap.xml");

        // The tracking provider is keyed by the device id. TrackingDataManager is set up only when
        // the session has device tracking, but the provider exists either way unless the lookup
        // fails.
        try {
            SessionDataManager session = ItvFusionApp.getInstance(SessionDataManager.class);
            mProvider = new TrackingDataManager.TrackingInfoProvider(session.getDeviceId());
            if (session.hasDeviceTracking()) {
                TrackingDataManager.instantiate(context, session.getTrackingData(), mProvider, (ItvFusionApp)mContext.getApplicationContext());
            }
        } catch (InstantiationException e) {
            ItvLog.e(TAG, "Failed to instantiate TrackingDataManager", e);
        }

        // Replaces the shared static handler with one bound to this provider.
        mTrackingHandler = new TrackingHandler(mProvider);

        // The native library is loaded only if its file exists under the user path's lib folder.
        // Otherwise this is just logged, and construction continues.
        String libraryPath = CommonFunc.getUserPath(context) + "/lib/libViewRightWebClient.so";
        File libraryFile = new File(libraryPath);
        if (libraryFile.exists()) {
            ItvLog.d(TAG, "Before loadLibrary, libViewRightWebClient");
            System.loadLibrary("ViewRightWebClient");
            ItvLog.d(TAG, "After loadLibrary, libViewRightWebClient");
        } else {
            ItvLog.d(TAG, "File " + libraryPath + " does not exist. Can't loadLibrary.");
        }

        initBufferringView();
    }

    // Recreates the details overlay each time a controller view is set. Any previous overlay is
    // removed from its parent first, so repeated calls leave only one.
    @Override
    public void onControllerSet(View v) {
        int w = mContext.getResources().getDimensionPixelSize(R.dimen.details_overlay_width),
            h = mContext.getResources().getDimensionPixelSize(R.dimen.details_overlay_height);
        // A zero dimension resource means full size. For example, width 0 and height 400 give
        // MATCH_PARENT by 400.
        if (w == 0) w = LayoutParams.MATCH_PARENT;
        if (h == 0) h = LayoutParams.MATCH_PARENT;
        if (mDetails != null) {
            ViewParent p = mDetails.getParent();
            if (p != null) {
                ((ViewGroup)p).removeView(mDetails);
            }
        }
        LayoutParams p = new LayoutParams(w, h);
        // Tablets put the overlay above the player controls in mParent and tie its visibility to
        // the controller's.
        if (mContext.getResources().getBoolean(R.bool.tablet)) {
            // TABLET
            p.addRule(RelativeLayout.ABOVE, R.id.player_controls);
            mController.setOnVisibilityChangeListener(new HlsMediaController.OnVisibilityChangeListener() {
                @Override
                public void onVisibilityChange(int newVisibility) {
                    try {
                        // The overlay is forced hidden outside full screen, and also when the
                        // manager lookup fails.
                        if (HlsPlayer.this.mPlayerManager == null || !HlsPlayer.this.mPlayerManager.isFullScreen()) {
                            newVisibility = View.GONE;
                        }
                    } catch (InstantiationException e) {
                        newVisibility = View.GONE;
                    }
                    if (mDetails != null) {
                        mDetails.setVisibility(newVisibility);
                    }
                }
            });
            // Inflated against mParent for layout params but not attached, then added with the
            // computed params.
            mDetails = (ViewGroup)LayoutInflater.from(v.getContext()).inflate(R.layout.details_overlay, mParent, false);
            mDetails.setVisibility(View.GONE);
            mParent.addView(mDetails, p);
        } else {
            // PHONE
            p.addRule(RelativeLayout.BELOW, R.id.mse_bar);
            // Phones put the overlay below the scroller, inside the player root, and tie its
            // visibility to the scroller's.
            mMseScroller.setOnVisibilityChangeListener(new HlsMediaController.OnVisibilityChangeListener() {
                @Override
                public void onVisibilityChange(int newVisibility) {
                    try {
                        if (HlsPlayer.this.mPlayerManager == null || !HlsPlayer.this.mPlayerManager.isFullScreen()) {
                            newVisibility = View.GONE;
                        }
                    } catch (InstantiationException e) {
                        newVisibility = View.GONE;
                    }
                    if (mDetails != null) {
                        mDetails.setVisibility(newVisibility);
                    }
                    // While the overlay is visible the subtitles are disabled, and they are
                    // re-enabled when it hides.
                    if (HlsPlayer.this.m_sdkPlayer != null) {
                        HlsPlayer.this.m_sdkPlayer.enableSubtitle(newVisibility != View.VISIBLE);
                    }
                }
            });
            // The phone overlay gets a black background because it sits over the video inside the
            // player root.
            mDetails = (ViewGroup)LayoutInflater.from(v.getContext()).inflate(R.layout.details_overlay, relativeParent, false);
            mDetails.setBackgroundColor(Color.BLACK);
            mDetails.setVisibility(View.GONE);
            relativeParent.addView(mDetails, p);
        }
    }

    @Override
    public ViewGroup getDetailsOverlay() {
        return mDetails;
    }

    // Adds a fresh SurfaceView as child 0 so it sits under the controls and spinner. Throws
    // IllegalStateException if one exists, which setItvObject logs and ignores.
    @SuppressLint("NewApi")
    private void setupSurface() throws IllegalStateException {
        if (m_svMain != null) {
            throw new IllegalStateException("surface already created");
        }

        // Reset before the callback is registered, so this surface's first surfaceCreated posts
        // the start runnable.
        mSurfaceCreated = false;
        m_svMain = new SurfaceView(mContext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeParent.addView(m_svMain, 0, params);
        m_svMain.setTag("SURFACE");
        m_shMain = m_svMain.getHolder();
        m_shMain.addCallback(m_cbSurfaceHolder);
        // RGBA_8888 is requested for the surface pixel format.
        m_shMain.setFormat(PixelFormat.RGBA_8888);
    }

    // Removes the surface and its callback and paints the root black. Throws if there is no
    // surface; uninitPlayer catches this.
    private void uninitSurface() throws IllegalStateException {
        if (m_svMain == null) {
            throw new IllegalStateException("surface not present");
        }
        relativeParent.removeView(m_svMain);
        m_shMain.removeCallback(m_cbSurfaceHolder);
        relativeParent.setBackgroundColor(Color.BLACK);
        relativeParent.postInvalidate();
        m_svMain = null;
        m_shMain = null;
    }

    // Opens strPath with the decoders chosen from the CPU and API level. The open is asynchronous,
    // so starting is left to the open-finished event.
    private void playVideo(String strPath) {
        VO_OSMP_SRC_FORMAT format = VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;
        VO_OSMP_SRC_FLAG flag = VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_SYNC;
        VO_OSMP_SRC_FLAG eSourceFlag = VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC;
        // Initialize open parameters
        VOOSMPOpenParam openParam = new VOOSMPOpenParam();

        // Hardware decoders when NEON or x86 is available, software otherwise
        boolean bHwDecoders = false;
        // Software decoders are the default; hardware is used only if the CPU has NEON or is x86.
        int decoder = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue();
        int audioDecoder = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue();
        if (m_sdkPlayer.hasNeon() || isIntel) {
            bHwDecoders=true;
        }

        if (bHwDecoders) {
            // From API 16, MediaCodec is used for both video and audio. Below that, video uses
            // IOMX and audio stays software.
            if (Build.VERSION.SDK_INT >= 16) {
                decoder = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_MEDIACODEC.getValue();
                audioDecoder = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue();
            } else {
                decoder = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_IOMX.getValue();
            }
        }
        // Video and audio decoder values are OR-ed into one field, as the SDK takes both in a
        // single setting.
        decoder |= audioDecoder;
        openParam.setDecoderType(decoder);
        // Per-stream state is reset. The last applied values no longer match the current ones, so
        // the first resizeSurface after opening pushes size and ratio to the SDK.
        mController.resetControls();
        m_nAspectRatio = VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO;
        mLastAppliedAspect = m_nAspectRatio;
        mLastAppliedHeight = mLastAppliedWidth = 0;
        // eSourceFlag is async, so the sync branch below does not run. A failed open goes straight
        // to onError.
        VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.open(strPath, eSourceFlag, format, openParam);

        ItvLog.d(TAG, nRet.name());
        if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.d(TAG, "MediaPlayer is Opened.");

            if (eSourceFlag == VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_SYNC) {
                nRet = m_sdkPlayer.start();
                if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                    ItvLog.d(TAG, "MediaPlayer run sync");
                } else {
                    onError(m_sdkPlayer, nRet.getValue(), 0);
                }
                m_sdkPlayer.setInitialBitrate(500000);
            }
        } else {
            onError(m_sdkPlayer, nRet.getValue(), 0);
        }
    }


    // Creates and initialises a new SDK instance for each playback. It needs m_shMain, so it must
    // run after setupSurface. It clears mStartRequested before init, so isActive then depends on
    // m_sdkPlayer alone.
    private void initPlayer(String strPath) {
        Log.i("SamplePlayer", "Called initPlayer()");

        m_sdkPlayer = new VOCommonPlayerImpl();

        mStartRequested = false;

        // The surface type is set to normal.
        m_shMain.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);

        // The SDK loads its modules from the lib folder under the app's user path.
        String strLibPath = CommonFunc.getUserPath(mContext) + "/lib/";
        ItvLog.d(TAG, strLibPath);

        VO_OSMP_PLAYER_ENGINE eEngineType = VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;
        Log.i("SamplePlayer", "Creating init object");
        VOOSMPInitParam init = new VOOSMPInitParam();
        init.setContext(mContext);
        init.setLibraryPath(strLibPath);

        Log.i("SamplePlayer", "Calling init() on player");
        // Uses the VOME2 engine. Only a successful init applies the parameters; a failure is
        // routed to onError.
        VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.init(eEngineType, init);
        Log.i(TAG, "init() cpmleted with code " + nRet.getValue());
        ItvLog.d(TAG, nRet.name());
        if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.d(TAG, "MediaPlayer is initialized.");

            setupParameters();
        } else {
            Log.i(TAG, "Error on init() " + nRet.getValue());
            onError(m_sdkPlayer, nRet.getValue(), 0);
        }
    }

    // Configures the new player: view, event listener, capability file, DRM and license data,
    // buffering times and subtitles. It must run before open, which playVideo calls next.
    private void setupParameters() {
        ItvLog.i(TAG, "setting up parameters");

        m_sdkPlayer.setView(m_svMain);

        // The initial view size is the full display; the event handlers then narrow it to the
        // parent's size.
        int nWidth = LayoutUtils.getMetrics().widthPixels;
        int nHeight = LayoutUtils.getMetrics().heightPixels;
        m_sdkPlayer.setViewSize(nWidth, nHeight);

        m_sdkPlayer.setOnEventListener(m_listenerEvent);

        // Uses the cap.xml that the constructor copied into the user path.
        String strCapPath = CommonFunc.getUserPath(mContext) + "/cap.xml";
        m_sdkPlayer.setDeviceCapabilityByFile(strCapPath);

        m_sdkPlayer.setDRMLibrary("voDRM", "voGetDRMAPI");
        // Get license content from assets
        int bufLen = 32768;
        // The license asset is read once into a fixed 32768-byte buffer. The whole buffer is
        // passed to the SDK whatever the read count. A read failure is only printed, and the
        // zeroed buffer is still passed.
        byte[] byBuf = new byte[bufLen];

        try {
            InputStream istr = mContext.getAssets().open("voVidDec.dat");
            int licFileSize = istr.read(byBuf);
            ItvLog.d(TAG, "license file size: " + licFileSize);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_sdkPlayer.setLicenseContent(byBuf);

        // PreAgreedLicense and DRM Unique Identifier
        String strReqLic;
        // Reads the value for setPreAgreedLicense from a raw resource via
        // LayoutUtils.getFromStream. A null result becomes an empty string.
        strReqLic = LayoutUtils.getFromStream(mContext, mContext.getResources().openRawResource(R.drawable.mse_pull_64_64), 31);
        if(strReqLic == null)
            strReqLic = "";

        m_sdkPlayer.setPreAgreedLicense(strReqLic);

        // The DRM unique identifier is the session's client CAS id.
        m_sdkPlayer.setDRMUniqueIdentifier(SessionDataManager.getInstance().getClientCasId());

        // Each buffering time is set only if its integer resource is positive. Zero or less keeps
        // the SDK's default.
        int initBuffering = mContext.getResources().getInteger(R.integer.initial_buffering);
        if (initBuffering > 0) {
            m_sdkPlayer.setInitialBufferingTime(initBuffering);
        }
        int playbackBuffering = mContext.getResources().getInteger(R.integer.playback_buffering);
        if (playbackBuffering > 0) {
            m_sdkPlayer.setPlaybackBufferingTime(playbackBuffering);
        }
        int maxBuffering = mContext.getResources().getInteger(R.integer.max_buffering);
        if (maxBuffering > 0) {
            m_sdkPlayer.setMaxBufferingTime(maxBuffering);
        }

        // Subtitles start enabled. The phone overlay listener and setSubtitlesStream toggle them
        // later.
        m_sdkPlayer.enableSubtitle(true);

        // Get engine and DRM version information
        String strDRMVersion = m_sdkPlayer.getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_DRM_VENDOR_A);
        String strPlayerVersion = m_sdkPlayer.getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK);
        ItvLog.d(TAG, "DRM Version: " + strDRMVersion + " SDK Version: " + strPlayerVersion);

    }

    // Can be called from SDK callbacks and from setup code, and always returns true. The work is
    // posted to mParent, so notification and teardown run later on that view's thread.
    public boolean onError(VOCommonPlayer mp, final int what, final int extra) {
        // The listener gets the snapshot before teardown, because the position is read from the
        // SDK player. The player is then stopped and destroyed, and the surface removed.
        mParent.post(new Runnable() {
            @Override
            public void run() {
                ItvLog.e(TAG, "Error message, what is " + what + " extra is " + extra);
                if (mListener != null) {
                    mListener.onError(pullPlayable(), mMode);
                }
                stopVideo();
                uninitPlayer();
            }
        });
        return true;
    }

    // Stops and closes the stream, then destroys the player and removes the surface. Any exception
    // from these SDK calls is swallowed, and the log line still runs.
    private void stopVideo() {
        m_bPaused = false;

        if (m_sdkPlayer != null) {
            try {
                // Close media source
                m_sdkPlayer.stop();
                // Close follows stop. uninitPlayer then destroys the instance, so it cannot be
                // reused.
                m_sdkPlayer.close();

                // Uninit player
                uninitPlayer();
            } catch (Exception e) {
            }
            ItvLog.d(TAG, "MediaPlayer stoped.");
        }
    }

    // Does nothing if no player exists, so the second call in onError's runnable is harmless. A
    // missing surface is only logged.
    private void uninitPlayer() {
        if (m_sdkPlayer != null)
        {
            m_sdkPlayer.destroy();
            m_sdkPlayer = null;
            try {
                uninitSurface();
            } catch (IllegalStateException e) {
                ItvLog.w(TAG, e.toString());
            }
            ItvLog.d(TAG, "MediaPlayer released.");
        }
    }


    @Override
    public void setFullScreenManager(PlayerManager manager) {
        mPlayerManager = manager;
    }

    @Override
    public void setPlayerListener(PlayerListener listener) {
        mListener = listener;
    }

    // Forces the SDK view size back to the parent's current size, even if unchanged. It then shows
    // the details overlay only when in full screen with the controller visible.
    @Override
    public void resetSurface() {
        resizeSurface(0,0, true);
        try {
            if (mDetails != null) {
                if (mPlayerManager.isFullScreen() && mController.isShown()) {
                    mDetails.setVisibility(View.VISIBLE);
                } else {
                    mDetails.setVisibility(View.GONE);
                }
            }
        } catch (InstantiationException e) {}
    }

    // Shows the view and restarts the SDK player if present. It notifies onStartPlayback whenever
    // something is playing.
    @Override
    public void resume() {
        show();
        if (m_sdkPlayer != null)
            m_sdkPlayer.start();
        Playable p = pullPlayable();
        if (p != null) {
            mListener.onStartPlayback(p, mMode);
        }
    }

    // Returns a new copy of the current object, or null if none. The copy's position is the
    // player's current position in seconds, and its playback is marked stopped. The original is
    // not changed.
    @Override
    public ItvPlayableObject pullPlayable() {
        ItvPlayableObject playable = null;
        if (currentlyPlayingObject != null) {
            playable = new ItvPlayableObject(currentlyPlayingObject);
            playable.setPosition(getPosition());
            playable.stopPlayback();
        }
        return playable;
    }

    // Queues a new playback and always returns true. Any current item is stopped first, with
    // playbackIsChanging true. The mode and start position are derived, and the surface is
    // created. The actual start waits for the surface callback.
    @Override
    public boolean setItvObject(Playable playable) {
        ItvLog.p(TAG, playable.getPlaybackUrl());
        ItvLog.d(TAG, "setItvObject() content is encrypted " + playable.isEncrypted());

        Playable p = pullPlayable();
        if (mListener != null && p != null) {
            stop(p, false, true);
        }
        if (mMseScroller != null && mMseScroller.isShown()) {
            mMseScroller.hide();
        }

        // m_nInitPos is in seconds, taken from the Playable before any adjustment.
        m_strVideoPath = playable.getPlaybackUrl();
        m_nInitPos = playable.getPosition();
        // The mode follows the object type. Other types leave mMode as it was.
        switch (playable.getType()) {
            case ASSET:
                mMode = PlayMode.VOD;
                break;
            case TV_SCHEDULE:
                if (((ItvTvAssetObject)playable).isCurrentlyRunning()) {
                    restartTvStartDateTime = ((ItvTvAssetObject)playable).getStartDateTime();
                    // For a programme still on air, the start is shifted back by the time since it
                    // began. For example, 600000 ms elapsed and position 0 give -600. A negative
                    // value makes render start seek to the stored position instead of applying it
                    // at open.
                    m_nInitPos = (int)-(System.currentTimeMillis() - restartTvStartDateTime) / 1000 + m_nInitPos;
                    mMode = PlayMode.RESTART_TV;
                } else {
                    mMode = PlayMode.CUTV;
                }
                break;
            case TV_CHANNEL:
                mMode = PlayMode.LIVE;
                break;
            case RECORDING:
                mMode = PlayMode.RECORDING;
                break;
            case TRAILER:
                mMode = PlayMode.TRAILER;
                break;
        }
        ItvLog.d(TAG, "Starting " + m_strVideoPath + " from " + m_nInitPos);
        show();
        // The request stays pending until the surface exists; mStartRequested makes isActive true
        // meanwhile.
        playableRequested = playable;
        mStartRequested = true;
        // If a surface still exists, setupSurface throws. Only the warning is logged, and no new
        // surfaceCreated follows for this request.
        try {
            setupSurface();
        } catch(IllegalStateException e) {
            ItvLog.w(TAG, e.toString());
        }

        //show buffering
        showBufferring();

        return true;
    }

    // Stops with the current snapshot and reports that playback is not changing.
    @Override
    public void stop(boolean byParental) {
        stop(pullPlayable(), byParental, false);
    }

    // Paused only counts while a player exists.
    boolean isPaused() {
        return m_sdkPlayer != null && m_bPaused;
    }

    // Saves a bookmark for assets, recordings and TV schedule items, then tells the listener and
    // pauses the SDK. The tracking ticks are removed so paused time is not counted.
    @Override
    public void pause() {
        try {
            Playable p = pullPlayable();
            if (p != null) {
                // The bookmark uses the position stored on the current object, not the snapshot's.
                if (currentlyPlayingObject != null && (currentlyPlayingObject.getType() == ItvObjectType.ASSET ||
                        currentlyPlayingObject.getType() == ItvObjectType.RECORDING ||
                        currentlyPlayingObject.getType() == ItvObjectType.TV_SCHEDULE)) {
                    ItvLog.d(TAG, "Setting bookmark from pause()");
                    mPlayerManager.setBookmark(p, currentlyPlayingObject.getPosition());
                }
                // Stores the live position for the next pause or stop.
                currentlyPlayingObject.setPosition(p.getPosition());
                mListener.onPause(p, mMode);
            }
            if (m_sdkPlayer != null) {
                m_sdkPlayer.pause();
                mTrackingHandler.removeMessages(0);
                m_bPaused = true;
            }
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void hide() {
        relativeParent.setVisibility(View.GONE);
    }

    @Override
    public void hideController() throws InstantiationException {
        mController.hide();
    }

    // If the player was paused, the tick chain is re-queued. This avoids stacking a second chain
    // while one is still running.
    @Override
    public void start() {
        if (m_sdkPlayer != null) {
            m_sdkPlayer.start();
            if (m_bPaused) {
                mTrackingHandler.sendEmptyMessageDelayed(0, TrackingHandler.TICK_PERIOD);
            }
            m_bPaused = false;
        }
        Playable p = pullPlayable();
        if (p != null) {
            mListener.onStartPlayback(p, mMode);
        }
    }

    @Override
    public void show() {
        relativeParent.setVisibility(View.VISIBLE);
    }

    // Convenience overload: not by parental control, with the current snapshot.
    @Override
    public void stop() {
        stop(false);
    }


    // Common teardown. It stops the tick chain, saves the bookmark for bookmarkable types and
    // destroys the player. It then hides the controller and view and, if p is non-null, reports
    // onStop.
    private void stop(Playable p, boolean byParental, boolean playbackIsChanging) {
        mTrackingHandler.removeMessages(0);
        try {
            // The bookmark uses the object's stored position, and the stored position is then
            // updated from p. Both steps are skipped when p is null.
            if (currentlyPlayingObject != null && (currentlyPlayingObject.getType() == ItvObjectType.ASSET ||
                    currentlyPlayingObject.getType() == ItvObjectType.RECORDING ||
                    currentlyPlayingObject.getType() == ItvObjectType.TV_SCHEDULE)) {
                ItvLog.d(TAG, "Setting bookmark from stop()");
                if (p != null) {
                    mPlayerManager.setBookmark(p, currentlyPlayingObject.getPosition());
                    currentlyPlayingObject.setPosition(p.getPosition());
                }
            }
        } catch(InstantiationException e) {}
        // stopVideo also removes the surface, so the next setItvObject can create a new one.
        if (m_sdkPlayer != null) {
            stopVideo();
        }
        try {
            mController.hide(true);
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        // Cleared before onStop, so later pullPlayable calls return null.
        currentlyPlayingObject = null;
        hide();
        if (mListener != null && p != null) {
            mListener.onStop(p, mMode, byParental, playbackIsChanging);
        }
    }

    // Always returns false.
    @Override
    public boolean onBackPressed() throws InstantiationException {
        return false;
    }

    @Override
    public TrackingDataManager.TrackingInfoProvider getTrackingProvider() {
        return mProvider;
    }

    // The stream menu and controller are hidden before the size switch. Leaving full screen also
    // hides the scroller.
    @Override
    public void goFullScreen(boolean fullScreen) throws InstantiationException {
        mController.hideStreamSelection();
        hideController();
        if (fullScreen) {
            mController.goFullScreen();
        } else {
            mController.restoreSize();
            if (mMseScroller != null) {
                mMseScroller.hide();
            }
        }
    }

    // Size and ratio last sent to the SDK. resizeSurface compares against them to skip redundant
    // calls, and playVideo resets them per stream.
    private int mLastAppliedHeight, mLastAppliedWidth;
    private VOOSMPType.VO_OSMP_ASPECT_RATIO mLastAppliedAspect;

    // Uses the parent's current size and resizes only on change.
    private void resizeSurface() {
        resizeSurface(0, 0, false);
    }

    /**
     * Resize the surface view to the given height and width
     *
     * @param w The width, can be 0 if current width should be used
     * @param h The height, can be 0 if current height should be used
     * @param force If true, resize will proceed no matter if anything changed
     */
    private void resizeSurface(int w, int h, boolean force) {
        ItvLog.i(TAG, "resize requested to " + w + ":" + h);
        // Nothing is sized until a player exists. A width or height of zero or less falls back to
        // mParent's.
        if (m_sdkPlayer != null) {
            if (w <= 0) w = mParent.getWidth();
            if (h <= 0) h = mParent.getHeight();
            // For example, a last applied 1280x720 with auto ratio and a new request of 1280x720
            // with auto does nothing. A ratio change alone triggers the update. When it applies,
            // the surface is relaid and the SDK gets both size and ratio.
            if ( force || mLastAppliedAspect != m_nAspectRatio || mLastAppliedHeight != h || mLastAppliedWidth != w ) {
                m_svMain.requestLayout();
                ItvLog.i(TAG, "resizing to " + w + ":" + h + " aspect is " + m_nAspectRatio.name());
                m_sdkPlayer.setViewSize(w, h);
                m_sdkPlayer.setVideoAspectRatio(m_nAspectRatio);
                mLastAppliedAspect = m_nAspectRatio;
                mLastAppliedHeight = h;
                mLastAppliedWidth = w;
            }
        }
    }

    // Live streams report not seekable. This reads the SDK player directly, so it expects one to
    // exist.
    @Override
    public boolean isSeekable() {
        return !m_sdkPlayer.isLiveStreaming();
    }

    protected RelativeLayout getParent() {
        return mParent;
    }

    protected PlayerManager getPlayerManager() {
        return mPlayerManager;
    }

    // Jumps 30 seconds ahead, capped at the duration. For example, at 100 s with a 110000 ms
    // duration it goes to 110000, not 130000.
    @Override
    public void ff() {
        if (m_sdkPlayer != null) {
            goTo(Math.min(getPosition() * 1000 + TRICKPLAY_INTERVAL, getDuration()));
        }
    }

    // Jumps 30 seconds back, not below 0. For example, at 20 s it goes to 0.
    @Override
    public void rew() {
        if (m_sdkPlayer != null) {
            goTo(Math.max(getPosition() * 1000 - TRICKPLAY_INTERVAL, 0));
        }
    }

    // Duration in milliseconds; it is 0 without a player.
    protected int getDuration() {
        int duration = 0;
        if (m_sdkPlayer != null) {
            long lMinP = m_sdkPlayer.getMinPosition();
            long lMaxP = m_sdkPlayer.getMaxPosition();
            // For a window, the length is max minus min; for example, 1000000 to 4600000 gives
            // 3600000. If that is zero or less, the SDK's own duration is used.
            duration = (int)(lMaxP - lMinP);
            if (duration <= 0) {
                //probably a VOD
                duration = (int)m_sdkPlayer.getDuration();
            }
        }
        return duration;
    }

    // Position in whole seconds from the start of the playable range. For example, a player
    // position of 4000000 with min 1000000 gives 3000 seconds; without a player it is 0.
    @Override
    public int getPosition() {
        int position = 0;
        if (m_sdkPlayer != null) {
            position = (int) ((m_sdkPlayer.getPosition() - m_sdkPlayer.getMinPosition()) / 1000);
            ItvLog.d(TAG, "reported position " + position);
        }
        ItvLog.d(TAG, "position " + position);
        return position;
    }

    // True while a start is pending or a player exists, so callers see the player as busy during
    // the wait for the surface.
    @Override
    public boolean isActive() {
        return mStartRequested || m_sdkPlayer != null;
    }

    // User seek: the listener gets an onSeek.
    void goTo(int ms) {
        goTo(ms, false);
    }

    // Seeks to ms, which is measured from the start of the playable range, so the SDK minimum is
    // added back. Nothing happens unless a player exists and the current object allows trickplay.
    void goTo(int ms, boolean onBookmark) {
        ItvLog.d(TAG, "go to " + ms);
        if (m_sdkPlayer != null && currentlyPlayingObject.isTrickplayAllowed()) {
            Playable p = pullPlayable();
            if (p != null) {
                // Direction and size of the jump are measured against the snapshot position. For
                // example, from 120 s to 150000 ms gives forward true and a difference of 30
                // seconds.
                int position = p.getPosition() * 1000;
                int difference = 0;
                boolean forward = position < ms;
                int newSeek = Math.abs(position - ms);
                newSeek = newSeek / 1000;
                difference = newSeek;
                ItvLog.d(TAG, "seek difference " + difference + " forward "  + forward);
                ItvLog.d(TAG, "seeking to " + ms);
                int min = (int)m_sdkPlayer.getMinPosition();
                m_sdkPlayer.setPosition(ms + min);
                // The bookmark seek at render start is not reported as a user seek. Otherwise the
                // snapshot gets the target second, and the listener is notified.
                if (!onBookmark) {
                    p.setPosition(ms / 1000);
                    mListener.onSeek(p, mMode, forward, difference);
                }
                // The controller stops its time updates after each seek.
                mController.stopTimeUpdate();
            }
        }
    }

    // A 48 dp indeterminate spinner, centered and hidden, added once in the constructor. The show
    // and hide methods below only toggle it.
    private void initBufferringView(){
        mBufferringParams=new RelativeLayout.LayoutParams(LayoutUtils.dpToPixels(48), LayoutUtils.dpToPixels(48));
        mBufferringParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mBufferringView = new ProgressBar(mContext);
        mBufferringView.setIndeterminate(true);
        mBufferringView.setVisibility(View.GONE);
        relativeParent.addView(mBufferringView, mBufferringParams);
    }

    private void showBufferring(){
        mBufferringView.setVisibility(View.VISIBLE);
    }

    private void hideBufferring(){
        mBufferringView.setVisibility(View.GONE);
    }

    // Player teardown and view removal happen only while a player exists. The TrackingDataManager
    // is released in every case.
    @Override
    public void cleanup() {
        if (m_sdkPlayer != null) {
            stop();
            mParent.removeAllViews();
        }
        TrackingDataManager.release();
    }

    /**
     * Return the audio stream names
     * @return the names, or null if there are fewer than two audio streams
     */
    private String[] getAudioStreams() {
        // Property index 1 is used as the display name. Tracks with no properties get the audio
        // label plus a 1-based number; the second unnamed track becomes the audio label plus 2.
        String[] audios = null;
        if (m_sdkPlayer != null) {
            int audioCount = m_sdkPlayer.getAudioCount();
            if (audioCount > 1) {
                audios = new String[audioCount];
                for (int i = 0; i < audioCount; i++) {
                    VOOSMPAssetProperty propImpl = m_sdkPlayer.getAudioProperty(i);
                    int nPropertyCount = propImpl.getPropertyCount();
                    String streamDesc;
                    if (nPropertyCount == 0) {
                        streamDesc = mContext.getString(R.string.audio) + Integer.toString(i + 1);
                    } else {
                        streamDesc = (String) propImpl.getValue(1);
                    }
                    audios[i] = streamDesc;
                }
            }
        }
        return audios;
    }

    // i is the SDK audio index, matching positions in getAudioStreams. The selection is committed
    // only if it differs from the playing one, and the menu is hidden either way.
    protected void setAudioStream(int i) {
        if (m_sdkPlayer != null) {
            VOOSMPAssetIndex assets = m_sdkPlayer.getPlayingAsset();
            int selectedIndex = assets.getAudioIndex();
            if (selectedIndex != i) {
                m_sdkPlayer.selectAudio(i);
                m_sdkPlayer.commitSelection();
            }
            mController.hideStreamSelection();
        }
    }

    /**
     * Return the subtitle stream names
     * @return the names with an "off" entry first, or null if there are no subtitles
     */
    private String[] getSubtitlesStreams() {
        // Entry 0 is the off label, so SDK subtitle i is at i + 1. For example, two tracks give a
        // three-entry array.
        String[] subtitle = null;
        if (m_sdkPlayer != null) {
            int subtitleCount = m_sdkPlayer.getSubtitleCount();
            if (subtitleCount > 0) {
                subtitle = new String[subtitleCount + 1];
                subtitle[0] = mContext.getString(R.string.off);
                for (int i = 0; i < subtitleCount; i++) {
                    VOOSMPAssetProperty propImpl = m_sdkPlayer.getSubtitleProperty(i);
                    int nPropertyCount = propImpl.getPropertyCount();
                    String streamDesc;
                    if (nPropertyCount == 0) {
                        streamDesc = mContext.getString(R.string.subtitles) + Integer.toString(i + 1);
                    } else {
                        streamDesc = (String) propImpl.getValue(1);
                    }
                    subtitle[i + 1] = streamDesc;
                }
            }
        }
        return subtitle;
    }

    // Fills the controller's menus from the playing asset. The audio menu appears only with two or
    // more tracks, and the subtitle menu with one or more. It needs an SDK player.
    private void setSubtitleAndAudioStreamsInController(){
        String[] audioStreams = getAudioStreams();
        String[] subtitleStreams = getSubtitlesStreams();
        VOOSMPAssetIndex assets = m_sdkPlayer.getPlayingAsset();
        if(assets!=null) {
            if (audioStreams != null) {
                int selectedAudioIndex = assets.getAudioIndex();
                mController.addStreams(R.string.audio, 2, selectedAudioIndex, audioStreams);
            }
            if (subtitleStreams != null) {
                int selectedSubIndex = assets.getSubtitleIndex();
                // The SDK subtitle index is shifted by one to match the off entry. The current
                // selection is re-applied before the menu is built.
                setSubtitlesStream(selectedSubIndex + 1);
                mController.addStreams(R.string.subtitles, 0, selectedSubIndex + 1, subtitleStreams);
            }
        }
    }

    // index 0 means off and only disables subtitles. Any other index enables them and selects
    // track index - 1 if it is not already playing; for example, menu index 2 selects SDK track 1.
    protected void setSubtitlesStream(int index) {
        if (m_sdkPlayer != null) {
            if (index == 0) {
                m_sdkPlayer.enableSubtitle(false);
            }
            else {
                m_sdkPlayer.enableSubtitle(true);
                VOOSMPAssetIndex assets = m_sdkPlayer.getPlayingAsset();
                int selectedIndex = assets.getSubtitleIndex();
                if (selectedIndex != index - 1) {
                    m_sdkPlayer.selectSubtitle(index - 1);
                    m_sdkPlayer.commitSelection();
                }
            }
            mController.hideStreamSelection();
        }
    }

    // Self-rescheduling tick that adds play time while playback runs. Message 0 is queued on open,
    // re-queued by start after a pause, and removed by pause and stop.
    private static class TrackingHandler extends Handler {
        /**
         * Tick length in milliseconds; each tick adds 5000 / 1000 = 5 seconds.
         */
        private static int TICK_PERIOD = 5000; //ms

        private TrackingDataManager.TrackingInfoProvider mProvider;

        private TrackingHandler(TrackingDataManager.TrackingInfoProvider provider) {
            super();
            mProvider = provider;
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    // Add play time to the provider
                    mProvider.addPlayTime(TICK_PERIOD / 1000);
                    // Re-queues itself, so one message keeps the chain alive until
                    // removeMessages(0) is called.
                    sendEmptyMessageDelayed(0, TICK_PERIOD);
                    break;
            }
        }
    }

    // Runs when the surface first exists and turns the pending request into playback. It copies
    // the Playable, marks its playback started, initialises the SDK and opens the stream, then
    // clears the pending flags.
    private Runnable surfaceCreated = new Runnable() {
        @Override
        public void run() {
            if (playableRequested != null) {
                ItvLog.d(TAG, "WaitForSurface post, content is encrypted " + playableRequested.isEncrypted());

                currentlyPlayingObject = new ItvPlayableObject(playableRequested);
                currentlyPlayingObject.startPlayback();
                // Order matters: initPlayer creates the SDK player and sets the view and listener,
                // which playVideo needs before open.
                initPlayer(m_strVideoPath);
                playVideo(m_strVideoPath);
                // Clearing playableRequested keeps a later surface re-creation from starting the
                // same item twice.
                mStartRequested = false;
                playableRequested = null;
            }
        }
    };
}
