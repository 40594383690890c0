package com.vallenex.android.interfaces;

/**
 * Carries a channel together with one of its programs.
 *
 */
public interface ChannelScheduleCarrier {
	TvChannel getChannel();

	/**
	 * Named schedule, but returns a program, the type the EPG caches hold.
	 */
	TvProgram getSchedule();
}
