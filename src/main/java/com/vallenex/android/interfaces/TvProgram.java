package com.vallenex.android.interfaces;

import com.vallenex.android.constants.Task;

/**
 * 
 * A program broadcast on a TV channel.
 *
 */
public interface TvProgram extends CommonInfo, Episodic{

	/**
	 * 
	 * @return program's start time, UTC
	 */
	long getStartDateTime();

	/**
	 * 
	 * @return show's duration in milliseconds
	 */
	int getDuration();

	/**
	 * 
	 * @return program's end time, UTC
	 */
	long getEndDateTime();

    /**
     * Matches TvChannel.getChannelId of the channel set through setChannel.
     */
    int getChannelId();

	/**
	 * Time after which the program is no longer available. isExpired compares instants against it.
	 */
	long getExpiresDateTime();

	/**
	 * 
	 * @param channel Channel object
	 */
    void setChannel(TvChannel channel);

	boolean isHD();

	boolean isCC();

	/**
	 * True when the running program can be restarted from its beginning.
	 */
	boolean isRestartEnabled();


    /**
     * Returns the channel set through setChannel.
     */
    TvChannel getChannel();

    /**
     * @param instant instant to check in milliseconds
     * @return whether or not catchup TV is enabled for this program at a given instant
     */
    boolean isCatchupEnabled(long instant);

	/**
	 * Checks if it is expired at the specified instant
	 * @return whether or not this item is expired at a given instant
	 */
	boolean isExpired(long instant);

	boolean isRestricted();

    /**
     * True while the current time lies between the start and end times.
     */
    boolean isCurrentlyRunning();

	/**
	 * Returns the recording task scheduled for this program.
	 */
	Task isScheduled();

	/**
	 * Schedules a recording using the given task type.
	 */
	void scheduleForRecording(Task task);

}
