package com.vallenex.android.interfaces;

import com.vallenex.android.ParentalControlManager;

/**
 * This interface may offer implementation for tuning to a channel object or
 * getting the EPG for it
 * 
 */
public interface TvChannel extends Playable {
	/**
	 * 
	 * @return channel ID
	 */
    int getChannelId();

    /**
     * 
     * @return Call sign containing channel name
     */
    String getCallSign();

    /**
     * The channel number as a String. Use getChannelIntNumber for the numeric value.
     */
    String getChannelNumber();



    /**
     * True when network DVR recording is allowed on this channel.
     */
    boolean isNDVREnabled();

    ParentalControlManager.AssetParentalData getRatingData();

    /**
     *
     * @return Channel's title
     */
    String getTitle();

    /**
     * @return The int value of the channel number
     */
    int getChannelIntNumber();


    /**
     * Applies to the whole channel. Per-program catch-up uses TvProgram.isCatchupEnabled.
     */
    boolean isCatchupEnabled();
}
