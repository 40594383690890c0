/*
 * Reports which of the listed source kinds an item can come from.
 */
package com.vallenex.android.interfaces;

public interface MultipleAvailableSources {

    enum Source {
        LIVE_TV,
        FUTURE_LIVE_TV,
        CATCHUP_TV,
        RECORDINGS,
        UNKNOWN
    }

    Source[] getAvailableSources();

}
