/*
 * Describes an iPhone screen device: its type is IPHONE, it offers PUSH and PULL capabilities, and
 * each icon getter returns a fixed iPhone drawable.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.capabilities.CapabilityFactory;

public class ItvIphoneDevice extends ItvScreenDevice {
    private Capability[] mCapabilities;

    /**
     * Capabilities are built once per instance through CapabilityFactory with a null second
     * argument.
     */
    public ItvIphoneDevice() {
        mCapabilities = new Capability[]{
                CapabilityFactory.newCapability("PUSH", null),
                CapabilityFactory.newCapability("PULL", null),
        };
    }

    @Override
    public ItvScreenType getType() {
        return ItvScreenType.IPHONE;
    }

    @Override
    public Capability[] getCapabilities() {
        // Returns the stored array itself, so changes a caller makes to it are seen by later
        // calls.
        return mCapabilities;
    }

    @Override
    public int getIconRes() {
        return R.drawable.mse_iphone;
    }


    @Override
    public int getHighlightedIconRes() {
        return R.drawable.mse_iphone_selected;
    }

    @Override
    public int getPullIconRes() {
        return R.drawable.mse_iphone_pull;
    }

    @Override
    public int getPushIconRes() {
        return R.drawable.mse_iphone_push;
    }

    @Override
    public int getActionBarIconRes() {
        return R.drawable.ic_action_iphone;
    }

}
