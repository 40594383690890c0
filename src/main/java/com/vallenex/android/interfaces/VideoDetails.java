package com.vallenex.android.interfaces;

import com.vallenex.android.ParentalControlManager;

/**
 * Minimum methods to implement telling some piece of media's details
 *
 */
public interface VideoDetails extends CommonInfo, Credits, Genre{
    /**
     * 
     * @return String that contains year when asset was released
     */
    String getYear();
    
    /**
     * 
     * @return Rating of the asset
     */
    String getRating();
    
    /**
     * 
     * @return Duration of the asset; 00H 00M format for duration below one hour
     */
    String getDurationString();
    
    /**
     * 
     * @return Exact duration of the asset, in milliseconds
     */
    int getDuration();
    
    /**
     * Attempts to extract the start datetime using the utility. May not be extracted when there is performance issue.
     * 
     * @return start datetime of the asset
     */
    long getStartDateTime();
    
    /**
     * Attempts to get the start datetime and extracts it into a readable format of HH:mm dd,MMM format
     * @return start datetime as a readable time format
     */
    String getStartTimeString();
    
    /**
     * 
     * @return Episode name
     */
    String getEpisodeTitle();
    
    /**
     * Fetches trailer url
     *
     * @return the url to trailer video, or an empty String.
     */
    String getTrailer();
    
    /**
     * When this is false, getTrailer returns an empty String.
     */
    boolean hasTrailer();
    
    /**
     * 
     * @return Whether asset has CC service
     */
    boolean isCC();

    /**
     * An int identifier for the asset's Facebook page.
     */
    int getFacebookId();
    boolean isHD();
    
    /**
     * 
     * @return Backoffice related ratings data
     */
    ParentalControlManager.AssetParentalData getRatingData();
}
