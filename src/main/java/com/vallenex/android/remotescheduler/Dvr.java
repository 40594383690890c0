/*
 * Describes a recorder device, either the network DVR or a local one reached at an ip and port,
 * built from a name alone or from JSON. The JSON constructor derives the device id that isNDVR and
 * getDeviceId use, and an xtv id that falls back to that device id.
 */
package com.vallenex.android.remotescheduler;

import org.json.JSONObject;

public class Dvr {
	
	public static final String NDVR = "Network DVR";
	/**
	 * Shared instance built from a name only, so its state, device id and flags stay unset.
	 */
	public static final Dvr WHDVR = new Dvr("WHDVR");
	
	public enum DvrState {
		UNKNOWN,
		RUNNING,
		NOTRESPONDING
	}
	
	private String mName;
	private boolean mPvrEnabled;
	private String mRsDeviceIp;
	private String mRsDevicePort;
	private boolean mDvrCapability;
	private DvrState mState;
	private String mDeviceId;
	private String mXtvDeviceId;
	
	public Dvr(String name) {
		mName = name;
	}
	
	public Dvr(JSONObject json) {
		mName = json.optString("name", null);
		// A missing state counts as NOTRESPONDING; a state string that is not a DvrState constant
		// makes valueOf throw IllegalArgumentException.
		mState = DvrState.valueOf(json.optString("state", DvrState.NOTRESPONDING.name()));

		// A missing name or the NDVR name marks the network DVR, whose device id is the name
		// itself, possibly null; the local fields keep their defaults.
		if (mName == null || mName.equals(Dvr.NDVR)) {
			//NDVR
			mDeviceId = mName;
		} else {
			//Local dvr
			mPvrEnabled = json.optBoolean("isPVREnabled", false);
			mRsDeviceIp = json.optString("rsDeviceIp", null);
			mRsDevicePort = json.optString("rsDevicePort", null);
			mDvrCapability = json.optBoolean("hasDVRCapability", false);
			// A local device id is ip and port joined by a colon, e.g. ip "h" and port "80" give
			// "h:80".
			mDeviceId = mRsDeviceIp + ":" + mRsDevicePort;
		}
		mXtvDeviceId = json.optString("xtvDeviceId", null);
		// With no xtvDeviceId in the JSON, the device id just derived is reused.
		if (mXtvDeviceId == null) {
			mXtvDeviceId = mDeviceId;
		}
	}

	public boolean isRunning() {
		return mState == DvrState.RUNNING;
	}

	public boolean isNDVR() {
		// Returns false when mDeviceId is null, which includes the name-only
		// constructor.
		return NDVR.equals(mDeviceId);
	}

	public boolean isPVREnabled() {
		return mPvrEnabled;
	}

	public String getDeviceId() {
		return mDeviceId;
	}
	
	public String getXtvDeviceId() {
		return mXtvDeviceId;
	}

	public String getName() {
		return mName;
	}

	@Override
	public String toString() {
		return "Dvr [mName=" + mName + ", mPvrEnabled=" + mPvrEnabled + ", mRsDeviceIp=" + mRsDeviceIp + ", mRsDevicePort=" + mRsDevicePort + ", mDvrCapability=" + mDvrCapability + ", mState=" + mState + ", mDeviceId=" + mDeviceId + "]";
	}
}
