package com.vallenex.android.interfaces;

/**
 * 
 * A TV program that can have its full details loaded.
 *
 */
public interface TvAsset extends TvProgram{

	/**
	 * Identifies the channel this asset airs on.
	 */
	int getChannelId();
	/**
	 * 
	 * @return true if the object was created from full json data, or if the object has downloaded full data
	 */
	boolean isDetailed();
}
