/*
 * Represents a set-top box screen whose capability list starts as push, pull and remote control
 * and can grow or change at runtime. addCapability appends only names not yet present, and
 * getCapability finds an entry by name. updateCapability either adds a new name or swaps an
 * existing entry for one that differs by equals.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.capabilities.CapabilityFactory;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ItvStbDevice extends ItvScreenDevice {
	private static final String TAG = ItvStbDevice.class.getSimpleName();

	/**
	 * Each starting entry is created with null parameters. The array is replaced, not resized,
	 * whenever a capability is added.
	 */
	private Capability[] mCapabilities = {CapabilityFactory.newCapability(	ItvScreenCapability.PUSH.toString(), 
																			null	), 
										  		  CapabilityFactory.newCapability(	ItvScreenCapability.PULL.toString(), 
										  		  													null	), 
										  		  CapabilityFactory.newCapability(	ItvScreenCapability.REMOTE.toString(), 
										  		  													null	)};
	
	@Override
	public ItvScreenType getType() {
		return ItvScreenType.STB;
	}
	
	@Override
	public void addCapability(Capability capability) {
		ItvScreenCapability cap = capability.name();
		if (!hasCapability(cap)) {
			// Arrays.copyOf returns a new array one slot longer with a null last slot, which the
			// next line fills. An array obtained earlier from getCapabilities still holds only the
			// old entries.
			mCapabilities = Arrays.copyOf(mCapabilities, mCapabilities.length + 1);
			Array.set(mCapabilities, mCapabilities.length - 1, capability);
		}
	}

	@Override
	public Capability[] getCapabilities() {
		return mCapabilities;
	}
	
	@Override
	public Capability getCapability(ItvScreenCapability name) {
		Capability result = null;
		
		for (Capability c : mCapabilities) {
			// Enum identity comparison. The method returns the first entry with that name, or null
			// if none has it.
			if (c.name() == name) {
				result = c;
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean updateCapability(Capability capability) {
		boolean updated = false;
		if (capability != null) {
			// A capability the device lacks (e.g. Transcoding of a later Hello) is added.
			if (getCapability(capability.name()) == null) {
				addCapability(capability);
				return true;
			}
			for (int i = 0, count = mCapabilities.length; i < count; i++) {
				// An existing name is replaced, and this returns true only when the new
				// capability differs by equals.
				if (mCapabilities[i].name() == capability.name()) {
					ItvLog.d(TAG, "found capability " + capability.name() + " updating!");
					if (!mCapabilities[i].equals(capability)) {
						ItvLog.d(TAG, "old capability " + mCapabilities[i].toString());
						ItvLog.d(TAG, "new capability " + capability.toString());
						mCapabilities[i] = capability;
						updated = true;
					}
					else {
						ItvLog.d(TAG, "capability params did not change, skipping update");
						updated = false;
					}
					break;
				}
			}
		}
		else {
			ItvLog.w(TAG, "requested update for null capability");
		}
		
		return updated;
	}

	@Override
	public int getIconRes() {
		return R.drawable.mse_stb;
	}

	@Override
	public int getHighlightedIconRes() {
		return R.drawable.mse_stb_selected;
	}

	@Override
	public int getPullIconRes() {
		return R.drawable.mse_stb_pull;
	}

	@Override
	public int getPushIconRes() {
		return R.drawable.mse_stb_push;
	}

	@Override
	public int getActionBarIconRes() {
		return R.drawable.ic_action_stb;
	}
}
