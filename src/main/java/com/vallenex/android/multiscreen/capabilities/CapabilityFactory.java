/*
 * Turns a capability name string into a new, initialized Capability, with one concrete class per
 * handled enum constant, and passes the JSON to that object's init.
 */
package com.vallenex.android.multiscreen.capabilities;

import com.vallenex.android.multiscreen.ItvScreenDevice;

import org.json.JSONObject;

public class CapabilityFactory {
	
	public static Capability newCapability(String capabilityName, JSONObject capabilityJson) throws IllegalArgumentException {
		Capability capability = null;
		// valueOf needs the exact constant name, so "transcoding" in lower case throws
		// IllegalArgumentException; a null name throws NullPointerException.
		ItvScreenDevice.ItvScreenCapability cap = ItvScreenDevice.ItvScreenCapability.valueOf(capabilityName);
		
		switch (cap) {
		case TRANSCODING:
			capability = new Transcode().init(capabilityJson);
			break;
		case PUSH:
			capability = new Push().init(capabilityJson);
			break;
		case PULL:
			capability = new Pull().init(capabilityJson);
			break;
		case REMOTE:
			capability = new Remote().init(capabilityJson);
			break;

		// Any enum constant without a case here leaves capability null, so the caller gets null
		// instead of an exception.
		default:
			break;
		}
		return capability;
	}

}
