// Stand-in for the VisualOn OSMP player SDK, which can't be had: only the members the app's
// VisualOn player (voplayer.HlsPlayer) uses. It plays nothing and refuses every licence.
package com.visualon.OSMPPlayer;

/**
 * DRM verification data the app hands over on the DRM server info request.
 */
public class VOOSMPVerificationInfo {

    private int dataFlag;
    private String verificationString;

    public void setDataFlag(int dataFlag) {
        this.dataFlag = dataFlag;
    }

    public void setVerificationString(String verificationString) {
        this.verificationString = verificationString;
    }
}
