/*
 * Declares the MSCS communicator type; Builder.newInstance creates one from a context and a
 * certificate resource id.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;

import com.vallenex.android.interfaces.Communicator;

public interface MscsCommunicator extends Communicator {
    class Builder {
        public static MscsCommunicator newInstance(Context context, int certificateRes) {
            return MscsUrlCommunicator.instantiate(context, certificateRes);
        }
    }
}
