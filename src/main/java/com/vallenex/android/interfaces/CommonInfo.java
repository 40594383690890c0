package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;

/**
 * 
 * This interface gives functionality for common actions and common data
 * for classes of model objects. It extends other
 * common behaviors to create a linked structure which unifies the behavior
 * of the data model.
 *
 */
public interface CommonInfo extends ParentalyRestricted, Parcelable {

	/**
	 * 
	 * @return Object's content id - unique within the same type of objects
	 */
	String getContentId();

	/**
	 * Get "metadata"@"formats"@"thumbnail"@"uri" from object's structure
	 * @return This URI is usually for small image used in content list, such as movie selection menu
	 */
	String getThumbnail();

	/**
	 * Checks if object has a default image. <br />
	 * This is exactly the same as calling {@link CommonInfo#hasImage(ImageUsage)} with {@code null} @ usage parameter
	 * 
	 * @see CommonInfo#getDefaultImageUsage()
	 * @see CommonInfo#hasImage(ImageUsage)
	 * 
	 * @return True if object contains image that has null @ usage
	 */
	boolean hasDefaultImage();

	/**
	 * Checks if the contained image set has a default image from the defaultImageUsage, or the first from list if the defaultImageUsage was omitted
	 * 
	 * @return {@link ImageUsage} that this object prefers the most
	 */
	ImageUsage getDefaultImageUsage();

	/**
	 * Checks if object has an image with the designated usage designator. <br />
	 * Image types are differentiated using the @ usage token. In case this token is <code>logo</code>, the 
	 * <code>usage</code> parameter is "logo" (case insensitive)
	 * 
	 * @see CommonInfo#hasDefaultImage() For more info on usage property, and futher clarifications on parameter values
	 * 
	 * @param usage see {@link ImageUsage}
	 * 
	 * @return true, if object has image associated with <code>usage</code>
	 */
	boolean hasImage(ImageUsage usage);

	/**
	 * Returns {@code Image} object contained inside this object. If the object was initialized with
	 * metadata, the metadata should be used instead to get the URI of the image and loading it directly
	 * using some image loader
	 * 
	 * @see CommonInfo#getImage(ImageUsage)
	 * 
	 * @return Image object of this item; null, if item has no image
	 */
	ItvCommonObject.Image getImage();

	/**
	 * Returns {@code Image} object with the designated usage designator.
	 * 
	 * @see CommonInfo#getImage()
	 * 
	 * @param usage see {@link ImageUsage}
	 * 
	 * @return Image object of this item; null, if usage not found
	 */
	ItvCommonObject.Image getImage(ImageUsage usage);

	/**
	 * 
	 * @return Type of this object, see {@link ItvObjectType}
	 */
	@Override
	ItvObjectType getType();
	/**
	 * 
	 * @return Original title from requested object; if not exists, "SERIES_TITLE" string
	 */
	String getTitle();
	
	/**
	 * Check if object exists
	 * @return True if "objects"@"status" from object's JSON is "ok"
	 */
	boolean isTechnicallyPlayable();
	
	/**
	 * 
	 * @return URI that can be used to start playback. For individual VOD items, this is usually a streaming session ID. For channels, this is the URL. For playlists, URL of single item for streaming.
	 * Before using this method, one should make sure that the object is technically playable!
	 * 
	 * @see CommonInfo#isTechnicallyPlayable()
	 */
	String getUri();
	/**
	 * 
	 * @return True if this object is currently being transcoded
	 */
	boolean isTranscoderAvailable();
	
	/**
	 * Set new URI
	 * @param uri
	 */
	void setUri(String uri);

	
	
	/**
	 * 
	 * @return Child with "objects"@"status"@"code" equal to "OBJ_CONTENT_DISABLED"
	 */
	boolean isPlaybackDisabled();
	/**
	 * 
	 * @return Child with "objects"@"status"@"code" equal to "OBJ_CONTENT_LOCKED" or "OBJ_PVR_NOT_IN_DISK"
	 */
	boolean isDecryptionDisabled();
	
	/**
	 * @return Description of the object, with expected fields:<br /> name, lang, encoding and content
	 */
	String getDescription();
	
	/**
	 * Returns type of external source
	 * @return Type of external source, or null if not applicable
	 */
	ExternalSourceType getExternalSourceType();
	
	/**
	 * Returns analytics sub object id of the object
	 * @return Analytics sub object id of the object, or null if not applicable
	 */
	String getAnalyticsSubObjectId();
	
	/**
	 * Whether the object carries a restriction mark of its own, separate from the parental check
	 * result exposed through ParentalyRestricted.
	 */
	boolean isMarkedAsRestricted();
	
	/**
	 * Children are returned as a single String, not as a collection of objects.
	 */
	String getChildren();
}
