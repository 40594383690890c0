package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;

/**
 * Callbacks for user and playback actions to be reported as analytics, plus the integer codes used
 * as values of the Integer-typed event parameters.
 */
public interface AnalyticsEventListener {

    // -------------------------------- //
    // Log levels
    // -------------------------------- //

    int LOG_LEVEL_ERROR = 1;
    int LOG_LEVEL_WARNING = 2;
    int LOG_LEVEL_INFO = 3;
    int LOG_LEVEL_FATAL = 4;
    int LOG_LEVEL_DEBUG = 5;

    // -------------------------------- //
    // Object types
    // -------------------------------- //

    int OBJ_TYPE_LIVE = 1;
    int OBJ_TYPE_PPV = 2;
    int OBJ_TYPE_CUTV = 3;
    int OBJ_TYPE_YUOTUBE = 4;
    int OBJ_TYPE_PICASA = 5;
    int OBJ_TYPE_METACHANNELS = 6;
    int OBJ_TYPE_VOD = 7;
    int OBJ_TYPE_NDVR = 8;
    int OBJ_TYPE_LDVR = 9;
    int OBJ_TYPE_DLNA = 10;
    int OBJ_TYPE_WIDGET = 11;
	int OBJ_TYPE_RESTART_TV = 12;
	int OBJ_TYPE_TRAILER = 13;

    // -------------------------------- //
    // Playing protocols
    // -------------------------------- //

    int PROTOCOL_HTTP = 1;
    int PROTOCOL_HLS = 2;
    int PROTOCOL_RTSP = 3;
    int PROTOCOL_DVBT = 4;
    int PROTOCOL_DVBC = 5;
    int PROTOCOL_DVBS = 6;
    int PROTOCOL_DVBS2 = 7;
    int PROTOCOL_ATSC = 8;
    int PROTOCOL_SS = 9;
    int PROTOCOL_DLNA = 10;
    int PROTOCOL_MULTICAST = 11;

    // -------------------------------- //
    // Player stop status
    // -------------------------------- //

    int PLAYER_STATUS_EOF = 1;
    int PLAYER_STATUS_USER_COMMAND = 2;

    // -------------------------------- //
    // Trickplay types
    // -------------------------------- //

    int TRICKPLAY_FF = 1;
    int TRICKPLAY_REW = 2;
    int TRICKPLAY_SKIP = 3;
    int TRICKPLAY_PAUSE = 4;

    // -------------------------------- //
    // System type
    // -------------------------------- //

    int SYSTEM_TYPE_CLIENT = 1;
    int SYSTEM_TYPE_SERVER = 2;

    // -------------------------------- //
    // Analytics interface
    // -------------------------------- //

    /**
     * Callback for log-in
     */
    void onLogin();

    /**
     * Callback for log-out
     */
    void onLogout();

    /**
     * Callback for start playing
     *
     * @param playable the playable object
     * @param commonInfo the associated {@link CommonInfo} object
     * @param protocol the playing protocol {@link AnalyticsEventListener#PROTOCOL_DLNA}
     */
    void onStartPlayback(Playable playable, CommonInfo commonInfo, int protocol);

    /**
     * Callback for stop playing
     *
     * @param playable the playable object
     * @param commonInfo the associated {@link CommonInfo} object
     * @param status the stop playing status {@link AnalyticsEventListener#PLAYER_STATUS_EOF}
     * @param isLocal the local flag
     */
    void onStopPlayback(Playable playable, CommonInfo commonInfo, int status, boolean isLocal);

    /**
     * Callback for trickplay
     *
     * @param asset the asset object
     * @param commonInfo the associated {@link CommonInfo} object
     * @param trickplayType the trickplay type {@link AnalyticsEventListener#TRICKPLAY_FF}
     * @param duration the trickplay duration
     * @param assetTime the point in video time of the trickplay action
     */
    void onTrickplay(Playable asset, CommonInfo commonInfo, int trickplayType, int duration, int assetTime);

    /**
     * Callback for tab enter
     *
     * @param tab the tab ID
     */
    void onTabEnter(int tab);

    /**
     * Callback for tab exit
     *
     * @param tab the tab ID
     */
    void onTabExit(int tab);

    /**
     * Callback for VOD purchase
     *
     * @param purchasedVOD the purchased VOD
     */
    void onVodPurchase(Playable purchasedVOD);

    /**
     * Callback for search
     */
    void onSearch(int type, String query);

}
