// Stand-in for the VisualOn OSMP player SDK, which can't be had: only the members the app's
// VisualOn player (voplayer.HlsPlayer) uses. It plays nothing and refuses every licence.
package com.visualon.OSMPPlayer;

public class VOOSMPOpenParam {

    private int decoderType;

    /**
     * An OR of VO_OSMP_DECODER_TYPE values.
     */
    public void setDecoderType(int decoderType) {
        this.decoderType = decoderType;
    }
}
