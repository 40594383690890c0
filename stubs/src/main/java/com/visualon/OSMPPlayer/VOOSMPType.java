// Stand-in for the VisualOn OSMP player SDK, which can't be had: only the members the app's
// VisualOn player (voplayer.HlsPlayer) uses. It plays nothing and refuses every licence.
package com.visualon.OSMPPlayer;

public class VOOSMPType {

    public enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE;

        public int getValue() {
            return ordinal();
        }
    }

    public enum VO_OSMP_PLAYER_ENGINE {
        VO_OSMP_VOME2_PLAYER
    }

    public enum VO_OSMP_SRC_FLAG {
        VO_OSMP_FLAG_SRC_OPEN_SYNC, VO_OSMP_FLAG_SRC_OPEN_ASYNC
    }

    public enum VO_OSMP_SRC_FORMAT {
        VO_OSMP_SRC_AUTO_DETECT
    }

    public enum VO_OSMP_MODULE_TYPE {
        VO_OSMP_MODULE_TYPE_SDK, VO_OSMP_MODULE_TYPE_DRM_VENDOR_A
    }

    /**
     * Decoder choices are bit flags that are OR-ed together.
     */
    public enum VO_OSMP_DECODER_TYPE {
        VO_OSMP_DEC_VIDEO_SW, VO_OSMP_DEC_VIDEO_IOMX, VO_OSMP_DEC_VIDEO_MEDIACODEC,
        VO_OSMP_DEC_AUDIO_SW, VO_OSMP_DEC_AUDIO_MEDIACODEC;

        public int getValue() {
            return 1 << ordinal();
        }
    }

    public enum VO_OSMP_ASPECT_RATIO {
        VO_OSMP_RATIO_AUTO;

        /**
         * An unknown value gives VO_OSMP_RATIO_AUTO.
         */
        public static VO_OSMP_ASPECT_RATIO valueOf(int value) {
            // The value is ignored and this stub always gives VO_OSMP_RATIO_AUTO, unlike the SDK,
            // which maps each known ratio.
            return VO_OSMP_RATIO_AUTO;
        }
    }
}
