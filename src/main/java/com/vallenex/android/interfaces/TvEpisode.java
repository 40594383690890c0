package com.vallenex.android.interfaces;

/**
 * An episode that is numbered, can have several sources, and has season and episode naming.
 */
public interface TvEpisode extends NumberedItem, MultipleSources, Episodic {

	/**
	 * @return the URI of the season holding this episode
	 */
	String getSeasonUri();
}
