/*
 * Represents a Windows tablet screen that offers only push and pull. It keeps the base class
 * capability methods, so getCapability returns null, addCapability ignores its argument and
 * updateCapability returns false, while hasCapability and its variants still work because they
 * read getCapabilities.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.capabilities.CapabilityFactory;

public class ItvWindowsTabDevice extends ItvScreenDevice {

	private Capability[] mCapabilities = {CapabilityFactory.newCapability(ItvScreenCapability.PUSH.toString(), null), 
										  		  CapabilityFactory.newCapability(ItvScreenCapability.PULL.toString(), null)};
	
	@Override
	public ItvScreenType getType() {
		return ItvScreenType.WINDOWS_TAB;
	}

	@Override
	public Capability[] getCapabilities() {
		return mCapabilities;
	}

	@Override
	public int getIconRes() {
		return R.drawable.mse_ipad;
	}

	@Override
	public int getHighlightedIconRes() {
		return R.drawable.mse_ipad_selected;
	}

	@Override
	public int getPullIconRes() {
		return R.drawable.mse_ipad_pull;
	}

	@Override
	public int getPushIconRes() {
		return R.drawable.mse_ipad_push;
	}

	@Override
	public int getActionBarIconRes() {
		return R.drawable.ic_action_ipad;
	}
}
