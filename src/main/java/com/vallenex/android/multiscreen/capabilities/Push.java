/*
 * PUSH capability with no state; init ignores the JSON, null included, and returns the same
 * instance.
 */
package com.vallenex.android.multiscreen.capabilities;

import com.vallenex.android.multiscreen.ItvScreenDevice;

import org.json.JSONObject;

public class Push implements Capability {

	@Override
	public ItvScreenDevice.ItvScreenCapability name() {
		return ItvScreenDevice.ItvScreenCapability.PUSH;
	}

	@Override
	public Capability init(JSONObject json) {
		return this;
	}
	
}
