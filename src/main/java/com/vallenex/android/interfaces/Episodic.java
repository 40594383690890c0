package com.vallenex.android.interfaces;

import android.content.Context;

/**
 * 
 * An interface for series/episode behavior. 
 * 
 */
public interface Episodic {

	/**
	 * 
	 * @param c Context from caller
	 * @return String composed from season number and episode number
	 */
	String getSeasonEpisodeString(Context c, int seasonResId, int episodeResId);

	/**
	 * 
	 * @return Episode name
	 */
	String getEpisodeTitle();
	
}
