// Stand-in for the VisualOn OSMP player SDK, which can't be had: only the members the app's
// VisualOn player (voplayer.HlsPlayer) uses. It plays nothing and refuses every licence.
package com.visualon.OSMPPlayer;

import android.content.Context;

public class VOOSMPInitParam {

    private Context context;
    private String libraryPath;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
    }
}
