// Stand-in for the VisualOn OSMP player SDK, which can't be had: only the members the app's
// VisualOn player (voplayer.HlsPlayer) uses. It plays nothing and refuses every licence.
package com.visualon.OSMPPlayer;

public interface VOCommonPlayerAssetSelection {

    /**
     * The tracks being played; -1 for none.
     */
    interface VOOSMPAssetIndex {
        int getAudioIndex();

        int getSubtitleIndex();
    }

    /**
     * Key/value description of a track.
     */
    interface VOOSMPAssetProperty {
        int getPropertyCount();

        String getKey(int index);

        Object getValue(int index);
    }
}
