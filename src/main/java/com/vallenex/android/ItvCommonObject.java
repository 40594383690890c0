package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is superclass for all other object types in SDK.
 */
public class ItvCommonObject implements CommonInfo, Cloneable, ParentalyRestricted, Parcelable {
	private static final String TAG = ItvCommonObject.class.getSimpleName();
	
	protected ItvObjectType type;
	protected ExternalSourceType externalSourceType = ExternalSourceType.BACKOFFICE;
	protected ArrayList<Image> images;
	protected String uri;
	private String thumbnail;
	protected String title;
	private String children;
	private String callSign;
	private String contentId;
	private String description;
	
	private boolean restricted;
	private boolean notAllowedForPlayback;

	protected ParentalControlManager.AssetParentalData parentalData;
	private ParentalControlManager.Response parentalResponse;
	/** If this is false, playback is not possible (except when playback is disabled globally on the device) */
	protected boolean technicallyPlayable;
	
	private static boolean transcoderAvailable = false;
	private static boolean noPlayback = true;
    private static boolean noDecryption = false;

	/** Signals to SDK whether this device has transcoder support.
	 * @param support If transcoder is available, set this to "true"
	 */
	public static void setTranscoderAvailable(boolean support){
		ItvLog.d(TAG, "transcoder available " + support);
		transcoderAvailable = support;
	}
	
	/** Disables playback globally on the device
	 * @param disable TRUE if you want to disable playback
	 */
	public static void setPlaybackDisabled(boolean disable){
		ItvLog.d(TAG, "playback disabled " + disable);
		noPlayback = disable;
	}

    public static void setDecryptionDisabled(boolean disable){
        ItvLog.d(TAG, "decryption disabled " + disable);
        noDecryption = disable;
    }
	
	/** Constructor. Not intended to be used directly. */
	public ItvCommonObject(){
		type = ItvObjectType.GENERIC;
		uri = "";
		thumbnail = null;
		title = "";
		children = "";
		callSign = "";
		contentId = "";
		restricted = false;
		notAllowedForPlayback = false;
		parentalData = new ParentalControlManager.AssetParentalData(new JSONObject());
		parentalResponse = new ParentalControlManager.Response(true, -1L);
		technicallyPlayable = true;
		images = new ArrayList<Image>();
	}
	
	/** Component constructor. Not intended to be used directly. */
	public ItvCommonObject(Parcel source){
		super();
		this.uri = source.readString();
		this.thumbnail = source.readString();
		this.title = source.readString();
		this.children = source.readString();
		this.callSign = source.readString();
		this.description = source.readString();
		this.restricted = source.readByte() != 0;
		this.parentalData = source.readParcelable(ParentalControlManager.AssetParentalData.class.getClassLoader());
		this.notAllowedForPlayback = source.readByte() != 0;
		this.technicallyPlayable = source.readByte() != 0;
		this.contentId = source.readString();
		// Enums travel as ordinals, so reordering ItvObjectType, ExternalSourceType or ImageUsage
		// breaks parcels already written. Read order must match writeToParcel field by field.
		this.type = ItvObjectType.values()[source.readInt()];
		this.externalSourceType = ExternalSourceType.values()[source.readInt()];
		this.parentalResponse = source.readParcelable(ParentalControlManager.Response.class.getClassLoader());
		this.images = source.readArrayList(Image.class.getClassLoader());
	}
	
	/** Generic JSON parse method utility. Will fill in all parameters improving type-specific parsing execution times.
	 * @param parser Parser to be used
	 * @param source JSONObject to be parsed
	 */
	public ItvCommonObject(ItvJSONParser<?> parser, JSONObject source){
		// An empty contentType falls back to GENERIC; an unknown one is left to valueOfOpt.
		if(!parser.getString(source, "contentType").equalsIgnoreCase("")){
			type = ItvObjectType.valueOfOpt(parser.getString(source, "contentType"));
		} else {
			type = ItvObjectType.GENERIC;
		}
		uri = parser.getString(source, "uri");
		thumbnail = parser.optString(source, "thumbnail");
		// default images in the thumbnail field are ignored
		if(thumbnail!=null && thumbnail.contains("default")){
			thumbnail=null;
		}
		title = parser.getString(source, "title");
		children = parser.getString(source, "children");
		callSign = parser.getString(source, "callSign");
		contentId = parser.getString(source, "contentId");
		description = parser.getString(source, "reducedDescription");
		// The reduced description takes priority; the full one is used only when the reduced one
		// is empty.
		if("".equals(description)){
			description = parser.getString(source, "description");
		}
		restricted = parser.getBoolean(source, new String[]{"parentalLevel", "restricted"});
		parentalData = new ParentalControlManager.AssetParentalData(source.optJSONObject("parentalLevel"));
		parentalResponse = new ParentalControlManager.Response(true, -1L);
		// Only non-HLS protocols mark the asset unplayable; an asset with no "protocol" field
		// counts as playable.
		technicallyPlayable = !(source.has("protocol") && !parser.getString(source, "protocol").equalsIgnoreCase("HLS"));
		notAllowedForPlayback = false;
		images = new ArrayList<Image>();
		if(source.has("images")){
			JSONObject imagesJSON = source.optJSONObject("images");
			if(imagesJSON != null){
				JSONArray imagesJA = imagesJSON.optJSONArray("image");
				// "image" may come as a single object rather than an array, so it is wrapped into
				// a one-element array.
				if(imagesJA == null){
					JSONObject contentsObject = imagesJSON.optJSONObject("image");
					imagesJA = new JSONArray();
					imagesJA.put(contentsObject);
				}
				for(int i = 0; i < imagesJA.length(); i++){
					try {
						// A malformed image or unknown usage is logged and skipped, so one bad
						// entry doesn't drop the rest.
						images.add(new Image(imagesJA.getJSONObject(i)));
					} catch(JSONException e){
						ItvLog.w(getClass().getSimpleName(), "Invalid image JSON: " + e.toString());
					} catch(IllegalArgumentException f){
						ItvLog.w(getClass().getSimpleName(), "Invalid image usage: " + f.toString());
					}
				}
			}
		}
	}

	/**
	 * Constructor to be used with not yet fetched objects
	 */
	public ItvCommonObject(ItvObjectType type) {
		this();
		this.type = type;
	}
	
	@Override
	public final ParentalControlManager.Response getParentalResponseObject(){
		return parentalResponse;
	}

    /**
     * Set asset URI.
     * Warning: changing this to a different asset URI will cause problems when using managers that use URIs as asset IDs
     * @param uri Asset URI
     */
    @Override
    public void setUri(String uri){
        this.uri = uri;
    }

	/** Call sign for a channel */
	public String getCallSign(){
		return callSign;
	}

    @Override
	public String getUri(){
		return uri;
	}

    @Override
	public String getThumbnail(){
		//only restricted for for parental
		return isRestricted()? null : thumbnail;
	}
	
    @Override
	public final String getTitle(){
		// Title, thumbnail, description and images are hidden whenever the parental check denies
		// the asset.
		return isRestricted() ? null : title;
	}

	@Override
	public String getContentId() {
		return contentId;
	}

    /** 
	 * @return uris of child containers separated by ";"
	 */
	@Override
	public String getChildren() {
		return children;
	}
	
	public boolean isDetailed() {
		return false;
	}

	@Override
	public String toString() {
		return uri;
	}

	@Override
	public String getDescription() {
		return isRestricted()? "" : description;
	}

	@Override
	public int hashCode() {
		// Hashes by uri alone, consistent with equals; a null uri throws here, and setUri changes
		// the hash of an object already in a set.
		return uri.hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		// Equality is by URI only, so two objects with the same uri are equal even if their other
		// fields differ.
		return (obj instanceof ItvCommonObject) 
				&& getUri() != null 
				&& getUri().equals(((ItvCommonObject)obj).getUri());
	}

	@Override
	public ItvObjectType getType() {
		return type;
	}
	
    /**
     * Marks assets that require an adult PIN to play.
     * Returns false for this class.
	 */
	@Override
    public boolean isAdult() {
        return false;
    }

    /**
     * Returns true if asset is not permitted to be watched because of either
     * restricted rating level or isAdult flag
     *
     */
    @Override
	public final boolean isRestricted() {
		boolean result;
		try {
			// Asks the parental manager on every call; if that manager can't be obtained, the
			// asset is treated as restricted.
			result = !ItvFusionApp.getInstance(ParentalControlManager.class).getPermissions(this).isAllowed();
		} catch (InstantiationException e) {
			ItvLog.e(TAG, e.toString());
			result = true;
		}
		return result;
	}

    /** Checks whether the asset rating data reports the asset as restricted or the asset is adult
     *
     */
    @Override
	public final boolean isMarkedAsRestricted(){
		return parentalData.isRestricted() || isAdult();
	}

	public boolean isNotAllowedForPlayback() {
		return notAllowedForPlayback;
	}
	
	@Override
	public final ParentalControlManager.AssetParentalData getRatingData(){
		return parentalData;
	}

	@Override
	public final boolean isTranscoderAvailable(){
		return transcoderAvailable;
	}

	@Override
	public final boolean isPlaybackDisabled() {
		return noPlayback;
	}

    @Override
    public boolean isDecryptionDisabled(){
        return noDecryption;
    }
	
	@Override
	public boolean isTechnicallyPlayable(){
		// Globally disabled playback makes every asset report playable, per the field note on
		// technicallyPlayable.
		return isPlaybackDisabled() || technicallyPlayable;
	}
	
	@Override
	public ExternalSourceType getExternalSourceType(){
		return externalSourceType;
	}
	
	public void setExternalSourceType(ExternalSourceType type){
		this.externalSourceType = type;
	}

    @Override
    public boolean hasImage(ImageUsage usage){
        return getImage(usage) != null;
    }

    @Override
    public boolean hasDefaultImage(){
        return getImage(getDefaultImageUsage()) != null || getThumbnail() != null;
    }

    @Override
    public ImageUsage getDefaultImageUsage(){
        return ImageUsage.DETAILS;
    }

    @Override
	public Image getImage(ImageUsage usage){
		//only restricted for for parental
		if (isRestricted()){
			// A restricted asset reports no images, so hasImage and hasDefaultImage return false
			// too.
			return null;
		}
		for(Image image : images){
			// The first image with the given usage wins; later duplicates are ignored.
			if(image.usage == usage){
				return image;
			}
		}
		return null;
	}

    @Override
    public Image getImage(){
        return getImage(getDefaultImageUsage());
    }

	//******** Parcelable implementation ************************************************************
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(thumbnail);
		dest.writeString(title);
		dest.writeString(children);
		dest.writeString(callSign);
		dest.writeString(description);
		dest.writeByte((byte) (restricted ? 1 : 0));
		dest.writeParcelable(parentalData, 0);
		dest.writeByte((byte) (notAllowedForPlayback ? 1 : 0));
		dest.writeByte((byte) (technicallyPlayable ? 1 : 0));
		dest.writeString(contentId);
		dest.writeInt(type.ordinal());
		dest.writeInt(externalSourceType.ordinal());
		dest.writeParcelable(parentalResponse, 0);
		// Images are written as a generic list and read back with the Image class loader.
		dest.writeList(images);
	}

	/** Parcelable creator */
	public static final Creator<ItvCommonObject> CREATOR = new Creator<ItvCommonObject>() {
		@Override
		public ItvCommonObject createFromParcel(Parcel source) {
			return new ItvCommonObject(source);
		}

		@Override
		public ItvCommonObject[] newArray(int size) {
			return new ItvCommonObject[size];
		}
	};

	@Override
	public String getAnalyticsSubObjectId() {
		return null;
	}

	/** 
	 * Utility class, an image info container
	 */
	public static class Image implements Parcelable {
		public final String prefix;
		public final String suffix;
		/** url if present, otherwise prefix + suffix */
		public final String source;
		public final ImageUsage usage;
		public final boolean direct;
        public final String format;

		public Image(JSONObject source) throws JSONException, IllegalArgumentException {
			if(source == null){
				throw new JSONException("Can't generate image from null JSON");
			}
			this.prefix = source.getString("URLprefix");
			this.suffix = source.getString("URLsuffix");
			String src = source.optString("url");
			if(!"".equals(src)){
				this.source = src;
			} else {
				// A non-empty "url" takes precedence; otherwise the image URL is the prefix
				// followed by the suffix.
				this.source = prefix + suffix;
			}
			// An unknown usage name throws IllegalArgumentException, which the object constructor
			// catches per image.
			this.usage = ImageUsage.valueOf(source.getString("usage"));
			this.direct = !source.getString("imageSource").equalsIgnoreCase("default");
            // Format defaults to "png" when absent.
            this.format = source.optString("format", "png");
		}
		
		public Image(Parcel source){
			this.prefix = source.readString();
			this.suffix = source.readString();
			this.source = source.readString();
			this.usage = ImageUsage.values()[source.readInt()];
			this.direct = source.readByte() != 0;
            this.format = source.readString();
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(prefix);
			dest.writeString(suffix);
			dest.writeString(source);
			dest.writeInt(usage.ordinal());
			dest.writeByte((byte) (direct ? 1 : 0));
            dest.writeString(format);
		}
		
		@Override
		public String toString(){
			return source;
		}
		
		public static final Parcelable.Creator<Image> CREATOR = new Creator<Image>() {
			@Override
			public Image createFromParcel(Parcel source) {
				return new Image(source);
			}
			@Override
			public Image[] newArray(int size) {
				return new Image[size];
			}
		};
	}

}
