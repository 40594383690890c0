/*
 * Placeholder screen device of type DUMMY with no capabilities; every icon getter returns -1 where
 * the other device types return a drawable resource id.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;

public class ItvDummyDevice extends ItvScreenDevice {
    private Capability[] mCapabilities;

    public ItvDummyDevice() {
        // An empty array rather than null, so callers can loop over getCapabilities() without a
        // null check.
        mCapabilities = new Capability[0];
    }

    @Override
    public ItvScreenType getType() {
        return ItvScreenType.DUMMY;
    }

    @Override
    public int getIconRes() {
        return -1;
    }


    @Override
    public int getHighlightedIconRes() {
        return -1;
    }

    @Override
    public Capability[] getCapabilities() {
        return mCapabilities;
    }

    @Override
    public int getPullIconRes() {
        return -1;
    }

    @Override
    public int getPushIconRes() {
        return -1;
    }

    @Override
    public int getActionBarIconRes() {
        return -1;
    }

}
