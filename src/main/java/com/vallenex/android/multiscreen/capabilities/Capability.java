/*
 * Contract for a device capability: its enum kind, plus setup from JSON that returns the
 * capability itself.
 */
package com.vallenex.android.multiscreen.capabilities;

import com.vallenex.android.multiscreen.ItvScreenDevice;

import org.json.JSONObject;

public interface Capability {
	ItvScreenDevice.ItvScreenCapability name();
	Capability init(JSONObject json);
}
