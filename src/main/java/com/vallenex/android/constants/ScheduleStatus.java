package com.vallenex.android.constants;

/***
 * Scheduled recording statuses<br>
 * Per-asset statuses: {@link #ASSET_WRITABLE}, {@link #ASSET_PROTECTED}, {@link #ASSET_FULL},
 * {@link #ASSET_FAILED}, {@link #ASSET_UNKNOWN}, {@link #ASSET_INGESTED}, {@link #ASSET_DONE_FAILED}
 *
 */
public enum ScheduleStatus {
	
	/** pending task */
	TASK_PENDING("IDLE.READY"),
	/** task at risk */
	TASK_DISABLED("IDLE.ATRISK"),
	/** task in active recording state */
	TASK_RECORDING("ACTIVE.RECORDING.FROMSTART.OK"),
	/** {@link com.vallenex.android.remotescheduler.ItvRecordingObject ItvRecordingObject}
	 * in writable state */
	ASSET_WRITABLE("WRITABLE"),
	/** recording protected */
	ASSET_PROTECTED("PROTECTED"),
	/** recording completed successfully */
	ASSET_FULL("DONE_FULL"),
	/** recording completed with failure */
	ASSET_FAILED("DONE_EMPTY"),
	/** recording in unknown state */
	ASSET_UNKNOWN("UNKNOWN"),
	/** recording ingested successfully */
	ASSET_INGESTED("INGESTED"),
	/** recording failed */
	ASSET_DONE_FAILED("FAILED"),
	/**
	 * Fallback for unmatched strings; it also matches an empty input string.
	 */
	INVALID(""),
	;

	private String mStatus;

	private ScheduleStatus(String status) {
		mStatus = status;
	}
	
	/**
	 * Calls equals on the argument, so a null status throws NullPointerException instead of
	 * returning INVALID.
	 */
	public static ScheduleStatus parse(String status) {
		for (ScheduleStatus s : values()) {
			if (status.equals(s.mStatus))
				return s;
		}
		return INVALID;
	}
	
	/**
	 * INVALID is neither a task nor an asset status.
	 */
	public boolean isTaskStatus() {
		return this == TASK_PENDING || this == TASK_DISABLED || this == TASK_RECORDING;
	}
	
	public boolean isAssetStatus() {
		return this == ASSET_WRITABLE || this == ASSET_PROTECTED || this == ASSET_FULL || this == ASSET_FAILED
				|| this == ASSET_UNKNOWN || this == ASSET_INGESTED  || this == ASSET_DONE_FAILED;
	}
}
