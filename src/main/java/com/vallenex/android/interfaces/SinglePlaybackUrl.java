package com.vallenex.android.interfaces;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * For objects that implement this, single URL should be retrieved from the array of response, when object's URL field is an array
 *
 */
public interface SinglePlaybackUrl {
    
	 /**
     * 
     * @param urls Array of playback URLs, from which a single URL is taken
     * @throws JSONException
     */
	abstract void getSinglePlaybackUrl(JSONArray urls) throws JSONException;
	
}
