// Stand-in for the VisualOn OSMP player SDK, which can't be had: only the members the app's
// VisualOn player (voplayer.HlsPlayer) uses. It plays nothing and refuses every licence.
package com.visualon.OSMPPlayer;

import android.view.View;

import com.visualon.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetIndex;
import com.visualon.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetProperty;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;

/**
 * The player. Positions and durations are in milliseconds.
 */
public interface VOCommonPlayer {

    VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param);

    /**
     * With VO_OSMP_FLAG_SRC_OPEN_ASYNC the outcome comes as an event.
     */
    VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param);

    VO_OSMP_RETURN_CODE start();

    void pause();

    void stop();

    void close();

    void destroy();

    void setOnEventListener(VOCommonPlayerListener listener);

    void setView(View view);

    void setViewSize(int width, int height);

    void setSurfaceChangeFinished();

    void setVideoAspectRatio(VO_OSMP_ASPECT_RATIO ratio);

    void setDeviceCapabilityByFile(String path);

    void setDRMLibrary(String libName, String apiName);

    void setLicenseContent(byte[] content);

    void setPreAgreedLicense(String license);

    void setDRMUniqueIdentifier(String id);

    void setDRMVerificationInfo(VOOSMPVerificationInfo info);

    void setInitialBufferingTime(int time);

    void setPlaybackBufferingTime(int time);

    void setMaxBufferingTime(int time);

    void setInitialBitrate(int bitrate);

    void enableSubtitle(boolean enable);

    String getVersion(VO_OSMP_MODULE_TYPE module);

    boolean hasNeon();

    boolean isLiveStreaming();

    long setPosition(long position);

    long getPosition();

    long getMinPosition();

    long getMaxPosition();

    long getDuration();

    VOOSMPAssetProperty getVideoProperty(int index);

    int getAudioCount();

    VOOSMPAssetProperty getAudioProperty(int index);

    int getSubtitleCount();

    VOOSMPAssetProperty getSubtitleProperty(int index);

    VOOSMPAssetIndex getPlayingAsset();

    void selectAudio(int index);

    void selectSubtitle(int index);

    void commitSelection();
}
