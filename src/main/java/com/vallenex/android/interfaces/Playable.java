package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ExternalSourceType;

/**
 * This interface provides means of keeping track of which episode of a serial
 * the object presently is pointing to
 *
 */
public interface Playable extends CommonInfo, Cloneable{	
	/**
	 * Acts as if remote ID is retrieved for the playable
	 * 
	 * @return returns remote ID
	 */
	int getPlayableId();
	
	/**
	 * Use this method to clone the Playable object without having to check and cast it into one with a known type
	 * 
	 * @return A clone of this object
	 */
	Playable clone();

	/**
	 * Analytics identifier of the playable. It pairs with getAnalyticsSubObjectId.
	 */
	String getAnalyticsObjectId();

	/**
	 * Redeclared so that Playable states the external source contract itself.
	 */
	@Override
	ExternalSourceType getExternalSourceType();
	
	/**
	 * Marks whether or not the playable object can be played directly by a player or external URL.
	 * If this is true, playable object can be added directly into the player, otherwise this should be considered as a playlist
	 * from which all of the composing playables can be extracted
	 * 
	 * @return true if this object can be played directly
	 */
	 boolean isPlayableDirectly();

    /**
     * 
     * Sets the pointer for the Playable object to the next one
     * @param playable Playable to continue with
     */
    void setPlayable(Playable playable);


    /**
     * Sets the time that the use has started observing the object
     * @param position Timestamp
     */
    void setPosition(int position);

    /**
     * Returns the value last set through setPosition.
     */
    int getPosition();
   
    /**
     * Only meaningful once isEncryptionKnown returns true.
     */
    boolean isEncrypted();

    /**
     * 
     * @return time playback has been stretched to for player without support for playback rate
     */
    int getPlaybackDuration();
    /**
     * 
     * @return time when playback has started
     */
    long getPlaybackStartTime();
    /**
     * marks whether user can rewind/fast forward in pause mode or not
     */
	boolean isTrickplayAllowed();

	/**
	 * False until the encryption state has been determined, so isEncrypted should not be trusted
	 * before this returns true.
	 */
	boolean isEncryptionKnown();
	
	/**
	 * @return Whether or not the object is bookmark supported
	 */
	boolean isBookmarkSupported();
	
	/**
	 * Returns the value of the playback url even if it was not loaded yet.
	 * 
	 * @return The playback url
	 */
	String getPlaybackUrl();
	
	/**
	 * 
	 * @return True if the playback url is loaded already
	 */
	boolean hasPlaybackUrl();

	/**
	 * Must be checked before getUri is used for playback.
	 */
	@Override
	boolean isTechnicallyPlayable();

}
