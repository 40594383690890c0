/*
 * Plain enum of four image usage constants with no data or behaviour.
 */
package com.vallenex.android.constants;

public enum ImageUsage {
	S_DESC,
	BROWSE,
	DETAILS,
	CH_LOGO,
}
