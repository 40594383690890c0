/*
 * Declares eleven named constants with no fields, constructors or methods attached.
 */
package com.vallenex.android.itvfusion.devices.shared.constants;

public enum ItvFragmentType {
	LIVE_TV,
    VOD,
    REMOTE,
    MAIN,
    DETAILS,
    SEARCH,
    RECORDINGS,
    MULTISCREEN,
    SCHEDULES,
    SOURCES,
    RECOMMENDATIONS
}
