// Stand-in for the VisualOn OSMP player SDK, which can't be had: only the members the app's
// VisualOn player (voplayer.HlsPlayer) uses. It plays nothing and refuses every licence.
package com.visualon.OSMPPlayerImpl;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetIndex;
import com.visualon.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetProperty;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;

/**
 * The stand-in player. No licence it is given is valid, so open and start are refused: each
 * reports VO_OSMP_CB_LICENSE_FAIL to the registered listener, posted to the main thread as the
 * SDK's own callbacks arrive from outside the call. No stream is ever played, so there are no
 * tracks and all positions are 0.
 */
public class VOCommonPlayerImpl implements VOCommonPlayer {

    private static final VO_OSMP_RETURN_CODE OK = VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;

    private final Handler eventHandler = new Handler(Looper.getMainLooper());
    private VOCommonPlayerListener listener;
    private boolean destroyed;
    private int audioIndex = 0, subtitleIndex = -1;
    private int pendingAudio = 0, pendingSubtitle = -1;

    private static final VOOSMPAssetProperty NO_PROPERTIES = new VOOSMPAssetProperty() {
        public int getPropertyCount() { return 0; }
        public String getKey(int index) { throw new IndexOutOfBoundsException(); }
        public Object getValue(int index) { throw new IndexOutOfBoundsException(); }
    };

    private void licenseFail() {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onVOEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_LICENSE_FAIL, 0, 0, null);
                }
            }
        });
    }

    public VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param) { return OK; }

    public VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param) {
        licenseFail();
        return OK;
    }

    public VO_OSMP_RETURN_CODE start() {
        licenseFail();
        return OK;
    }

    public void pause() {}
    public void stop() {}
    public void close() {}

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public void setOnEventListener(VOCommonPlayerListener listener) { this.listener = listener; }
    /**
     * This setter and each one down to enableSubtitle drops its argument, so no view, size,
     * buffering, bitrate, DRM or subtitle setting changes what any later call returns or reports;
     * in the SDK these configure the player.
     */
    public void setView(View view) {}
    public void setViewSize(int width, int height) {}
    public void setSurfaceChangeFinished() {}
    public void setVideoAspectRatio(VO_OSMP_ASPECT_RATIO ratio) {}
    public void setDeviceCapabilityByFile(String path) {}
    public void setDRMLibrary(String libName, String apiName) {}
    public void setLicenseContent(byte[] content) {}
    public void setPreAgreedLicense(String license) {}
    public void setDRMUniqueIdentifier(String id) {}
    public void setDRMVerificationInfo(VOOSMPVerificationInfo info) {}
    public void setInitialBufferingTime(int time) {}
    public void setPlaybackBufferingTime(int time) {}
    public void setMaxBufferingTime(int time) {}
    public void setInitialBitrate(int bitrate) {}
    public void enableSubtitle(boolean enable) {}

    /**
     * Gives this fixed text for any module asked for, where the SDK reports that module's own
     * version.
     */
    public String getVersion(VO_OSMP_MODULE_TYPE module) { return "stand-in"; }

    /**
     * NEON is part of every 64-bit ARM CPU.
     */
    public boolean hasNeon() { return Build.CPU_ABI.startsWith("arm64"); }

    public boolean isLiveStreaming() { return false; }
    public long setPosition(long position) { return 0; }
    public long getPosition() { return 0; }
    public long getMinPosition() { return 0; }
    public long getMaxPosition() { return 0; }
    public long getDuration() { return 0; }

    public VOOSMPAssetProperty getVideoProperty(int index) { return NO_PROPERTIES; }
    public int getAudioCount() { return 0; }
    public VOOSMPAssetProperty getAudioProperty(int index) { return NO_PROPERTIES; }
    public int getSubtitleCount() { return 0; }
    public VOOSMPAssetProperty getSubtitleProperty(int index) { return NO_PROPERTIES; }

    public VOOSMPAssetIndex getPlayingAsset() {
        final int audio = audioIndex, subtitle = subtitleIndex;
        return new VOOSMPAssetIndex() {
            public int getAudioIndex() { return audio; }
            public int getSubtitleIndex() { return subtitle; }
        };
    }

    public void selectAudio(int index) { pendingAudio = index; }
    public void selectSubtitle(int index) { pendingSubtitle = index; }

    public void commitSelection() {
        audioIndex = pendingAudio;
        subtitleIndex = pendingSubtitle;
    }
}
