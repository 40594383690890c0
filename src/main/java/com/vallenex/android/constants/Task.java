package com.vallenex.android.constants;

/**
 * Recording state of a program or asset, worked out from the scheduled tasks and recorded assets.
 * Parcels store the ordinal, so the order must not change.
 *
 */
public enum Task {
	/** no task or asset matches */
	UNSCHEDULED,
	/** single recording scheduled */
	SINGLE_RECORDING,
	/** single recording scheduled but disabled */
	SINGLE_RECORDING_DISABLED,
	/** series recording scheduled */
	SERIES_RECORDING,
	/** series recording scheduled but disabled */
	SERIES_RECORDING_DISABLED,
	/** more than one active recording */
	CONFLICTING_RECORDING,
	/** recorded asset of a single recording */
	SINGLE_ASSET,
	/** recorded asset of a series recording */
	SERIES_ASSET,
	/** failed recorded asset */
	FAILED_ASSET
}
