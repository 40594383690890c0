/*
 * TRANSCODING capability that reads from its JSON how many transcoder streams are available, and
 * compares instances by that count alone.
 */
package com.vallenex.android.multiscreen.capabilities;

import com.vallenex.android.multiscreen.ItvScreenDevice;

import org.json.JSONObject;

public class Transcode implements Capability {
	
	private static final String AVAILABLE_STREAMS_TAG = "AvailableTranscoderStreams";
	
	/**
	 * -1 means unknown; it stays when init gets null JSON, or when the key is missing or its value
	 * is not a number.
	 */
	private int availableStreams = -1;
	
	@Override
	public ItvScreenDevice.ItvScreenCapability name() {
		return ItvScreenDevice.ItvScreenCapability.TRANSCODING;
	}

	@Override
	public Capability init(JSONObject json) {
		if (json != null) {
			availableStreams = json.optInt(AVAILABLE_STREAMS_TAG, -1);	
		}

		return this;
	}
	
	public int getAvailableStreams() {
		return availableStreams;
	}
	
	@Override
	public String toString() {
		return Transcode.class.getName() + " with " + availableStreams + " available streams";
	}
	
	@Override
	public boolean equals(Object another) {
		if (another instanceof Transcode) {
			return this.availableStreams == ((Transcode)another).availableStreams;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Uses only the count, the same field equals compares, so equal instances share a hash.
		return availableStreams;
	}

}
