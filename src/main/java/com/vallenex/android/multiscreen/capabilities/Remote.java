/*
 * REMOTE capability with no state; init accepts any JSON, including null, and returns this
 * unchanged, so the factory can chain it after new.
 */
package com.vallenex.android.multiscreen.capabilities;

import com.vallenex.android.multiscreen.ItvScreenDevice;

import org.json.JSONObject;

/**
 * Class representing remote capability provided by {@link ItvScreenDevice}
 * 
 */
public class Remote implements Capability {

	@Override
	public ItvScreenDevice.ItvScreenCapability name() {
		return ItvScreenDevice.ItvScreenCapability.REMOTE;
	}
	
	@Override
	public Capability init(JSONObject json) {
		return this;
	}

}
