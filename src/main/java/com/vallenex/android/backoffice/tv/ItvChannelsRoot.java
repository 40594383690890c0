/*
 * Defines the root node for live channels, typed LIVE_CHANNEL, whose title and URI are both the
 * fixed string CHANNELS_ROOT, and which reports itself as searchable.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvRootObject;
import com.vallenex.android.constants.ItvObjectType;

public class ItvChannelsRoot extends ItvRootObject {

    public ItvChannelsRoot() {
        super(ItvObjectType.LIVE_CHANNEL);
        title = "CHANNELS_ROOT";
        setUri(title);
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

}
