// Stand-in for the VisualOn OSMP player SDK, which can't be had: only the members the app's
// VisualOn player (voplayer.HlsPlayer) uses. It plays nothing and refuses every licence.
package com.visualon.OSMPPlayer;

import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

/**
 * Receives the player's events. nParam1 of VO_OSMP_SRC_CB_OPEN_FINISHED is the result code of an
 * asynchronous open.
 */
public interface VOCommonPlayerListener {

    enum VO_OSMP_CB_EVENT_ID {
        VO_OSMP_CB_ERROR, VO_OSMP_CB_PLAY_COMPLETE, VO_OSMP_CB_VIDEO_RENDER_START,
        VO_OSMP_CB_VIDEO_START_BUFFER, VO_OSMP_CB_VIDEO_STOP_BUFFER, VO_OSMP_CB_VIDEO_ASPECT_RATIO,
        VO_OSMP_CB_LICENSE_FAIL,
        VO_OSMP_SRC_CB_OPEN_FINISHED, VO_OSMP_SRC_CB_CONNECTION_FAIL, VO_OSMP_SRC_CB_DOWNLOAD_FAIL,
        VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR, VO_OSMP_SRC_CB_CONNECTION_REJECTED, VO_OSMP_SRC_CB_DRM_NOT_SECURE,
        VO_OSMP_SRC_CB_DRM_FAIL, VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL, VO_OSMP_SRC_CB_BA_HAPPENED,
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER, VO_OSMP_SRC_CB_DOWNLOAD_FAIL_RECOVER_SUCCESS,
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO;

        public int getValue() {
            return ordinal() + 1;
        }
    }

    enum VO_OSMP_CB_SYNC_EVENT_ID {
        VO_OSMP_SRC_CB_SYNC_AUTHENTICATION_DRM_SERVER_INFO
    }

    /**
     * nParam1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO.
     */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE,
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE,
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_UNKNOWN;

        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT valueOf(int value) {
            return value >= 0 && value < values().length ? values()[value] : VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_UNKNOWN;
        }
    }

    /**
     * nParam2 of a media type change.
     */
    enum VO_OSMP_AVAILABLE_TRACK_TYPE {
        VO_OSMP_AVAILABLE_PUREAUDIO, VO_OSMP_AVAILABLE_PUREVIDEO, VO_OSMP_AVAILABLE_AUDIOVIDEO,
        VO_OSMP_AVAILABLE_UNKNOWN;

        public static VO_OSMP_AVAILABLE_TRACK_TYPE valueOf(int value) {
            return value >= 0 && value < values().length ? values()[value] : VO_OSMP_AVAILABLE_UNKNOWN;
        }
    }

    VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int nParam1, int nParam2, Object obj);

    VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int nParam1, int nParam2, Object obj);
}
