package com.vallenex.android.interfaces;

import com.vallenex.android.backoffice.ItvPersonObject;

import java.util.List;

/**
 * 
 * Behavior for items that list actors, directors, etc.
 *
 */
public interface Credits {
	/**
	 * 
	 * @return Cast string - either VODAsset.VODAsset.ITVOC_ASSET_CAST_KEY, or callback.type if cast is list of ITVPersonObjects
	 */
	String getCast();
	
	/**
	 * 
	 * @return Director string, or first name in ITVPersonObject array if is proper callback type
	 */
	String getDirector();
	
	/**
	 * Replaces the cast with a list of person objects.
	 */
	void setActors(List<ItvPersonObject> cast);
	void setDirectors(List<ItvPersonObject> director);
	void setHosts(List<ItvPersonObject> hosts);
	/**
	 * Sets the cast as one combined String instead of a list of person objects.
	 */
	void setCastString(String combinedCast);
	void setDirectorString(String combinedDirectors);
}
