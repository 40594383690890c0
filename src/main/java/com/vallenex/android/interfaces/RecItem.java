/*
 * Describes a recording entry or task with its channel, device, timing and status, and maps a TV
 * asset or program to the Task kind scheduled for it.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.constants.Task;

public interface RecItem extends ParentalyRestricted, TvProgram {
	boolean isSeriesTask();

	String getTitle();

	String getDeviceName();

	int getDuration();

	int getChannelId();

	String getChannelName();

	boolean isNetworkDVR();

	ScheduleStatus getStatus();

	boolean isEnabled();

    Task getScheduleType(ItvTvAssetObject schedule);

    Task getScheduleType(TvProgram item);

    long getStartDateTime();

	boolean isValid();
	
	String getUri();

    boolean isRecorded();
}
