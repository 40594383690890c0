/*
 * Gives a recording or task its device and time window.
 */
package com.vallenex.android.interfaces;

public interface TvRecording {

	public boolean isTask();

	public String getDeviceName();

	public long getStartDateTime();

	public long getEndDateTime();

}
