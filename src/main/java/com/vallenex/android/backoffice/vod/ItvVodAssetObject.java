/*
 * Models a purchasable, playable VOD asset with video details, built from a backend JSON object or
 * restored from a parcel. The JSON constructor falls back to "reducedDescription" when
 * "description" is empty. It takes the director and cast from the first entry of their arrays and
 * treats a non-empty "resource" string as purchased. It sets the playback URL and genre only for
 * ASSET and BUNDLE types and keeps the URL only if it ends in ".m3u8". The description, genre,
 * director, cast and trailer-availability getters return "" or false while isRestricted() is true.
 * The parcel constructor mirrors writeToParcel; endVodDate and trailerPlayable are not parcelled.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Expiring;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class ItvVodAssetObject extends ItvCommonObject implements
		VideoDetails, Purchasable, Playable, Expiring, VodAsset {

	private String description = "";
	private String playbackUrl;
	private String rating;
	private String director;
	private String cast;
	private String trailer;
	private String genre;
	private String year;
	/**
	 * -1 marks an unknown runtime; getDurationString then returns "Unknown".
	 */
	private int duration = -1;
	/**
	 * Holds milliseconds, as getStartTimeString formats it directly with new Date.
	 */
	private long startDateTime = -1;
	private double price;
	private String priceString;
	private int position;
	private int playableId;
	private int facebookId;
	private int rentTime = 0;
	private long endVodDate;
	private boolean hdContent = false;
	private boolean purchased = false;
	private boolean ccContent = false;
	private boolean trickplay = true;
	private boolean trailerAvailable;
	private boolean encrypted;
	private boolean knownEncryption = false;

	private long playbackStartTime;

	private int playbackDuration;

	/**
	 * Set only through setTrailerPlayable and not parcelled, so a restored asset returns null
	 * here.
	 */
	private Playable trailerPlayable;
	
	/**
	 * -1 until the JSON constructor reads "resource" / "dueDate".
	 */
	private long dueDate = -1;
	
	private String analyticsId = "";

	public ItvVodAssetObject() {
		super(ItvObjectType.ASSET);
		playbackUrl = "";
		director = "";
		cast = "";
		price = 0;
		priceString = "";
		genre = "";
		year = "";
		rating = "";
		trailerAvailable = false;
		trailer = "";
	}

	public ItvVodAssetObject(Parcel in) {
		super(in);
		description = in.readString();
		playbackUrl = in.readString();
		rating = in.readString();
		director = in.readString();
		cast = in.readString();
		trailer = in.readString();
		genre = in.readString();
		year = in.readString();
		duration = in.readInt();
		position = in.readInt();
		playableId = in.readInt();
		facebookId = in.readInt();
		rentTime = in.readInt();
		startDateTime = in.readLong();
		price = in.readDouble();
		priceString = in.readString();
		hdContent = in.readByte() != 0;
		purchased = in.readByte() != 0;
		ccContent = in.readByte() != 0;
		trailerAvailable = in.readByte() != 0;
		trickplay = in.readByte() != 0;
		encrypted = in.readByte() != 0;
		knownEncryption = in.readByte() != 0;
		playbackStartTime = in.readLong();
		playbackDuration = in.readInt();
		analyticsId = in.readString();
		dueDate = in.readLong();
	}

	public ItvVodAssetObject(ItvJSONParser<?> parser, JSONObject json) {
		super(parser, json);
		description = parser.getString(json, "description");
		if (description.equals(""))
			description = parser.getString(json,
					"reducedDescription");
		duration = parser.getInt(json, "runtime");
		startDateTime = parser.getLong(json, "startDateTime");
		hdContent = parser.getBoolean(json, new String[] { "hd"});
		// Only the "value" of the first array element is used. optString yields "" when that
		// element has no "value" key.
		director = parser.getItvArray(json, "creditsFirstName").getJSONObject(0).optString("value");
		cast = parser.getItvArray(json, "castFirstName").getJSONObject(0).optString("value");
		// Purchase state follows only the presence of a non-empty "resource" string, not any flag
		// inside it.
		purchased = !parser.getString(json, "resource").equals("");
		priceString = parser.getString(json, "price");
		price = parser.getDouble(json, "price");
		position = parser.getInt(json, "resource", "bookmarkPosition");
		playableId = parser.getInt(json, "contentId");
		ccContent = parser.getBoolean(json, new String[] { "closedCaptioning"
		});
		year = parser.getString(json, "releasedYear");
		// Reads the same "contentId" key as playableId, so both fields hold the same number.
		facebookId = parser.getInt(json, "contentId");
		trailer = parser.getString(json, "trailerUri");
		// Availability follows the presence of the key, so an empty "trailerUri" still counts as
		// available.
		trailerAvailable = parser.has(json, "trailerUri");
		trickplay = parser.getBoolean(json, true,
				new String[] { "trickPlay"
		});
		rentTime = parser.getInt(json, "rentTime");
		endVodDate = parser.getLong(json, "endVodDate");
		rating = parser.getString(json, "parentalLevel",
				"rating");
		analyticsId = parser.getString(json, "resourceId");
		// Records whether the "encrypted" key exists at all, so callers can tell a real false from
		// a missing value through isEncryptionKnown.
		knownEncryption = parser.has(json, "resource", "encrypted");
		encrypted = parser.getBoolean(json, new String[] { "resource", "encrypted"});
		dueDate = parser.getLong(json, "resource", "dueDate");

        // include flags, if available, in the rating
        if (getRatingData().hasFlags())
            rating = rating + " " + getRatingData().getFlags();
		
		// ASSET and BUNDLE take the same values; every other type gets an empty URL, genre and
		// rating.
		switch (getType()) {
		case ASSET:
			playbackUrl = parser.getString(json, "resource",
					"vsFile").trim();
			genre = parser.getString(json, "genre");
			break;
		case BUNDLE:
			playbackUrl = parser.getString(json, "resource",
					"vsFile").trim();
			genre = parser.getString(json, "genre");
			break;
		default:
			playbackUrl = "";
			genre = "";
			rating = "";
			break;
		}

		// Applied after the switch, so a non-HLS URL for any type ends up "", and hasPlaybackUrl
		// then returns false.
		if (!playbackUrl.endsWith(".m3u8")) {
			playbackUrl = "";
		}

	}

	@Override
	public void setPlayable(Playable newPlayable) {
		playbackUrl = newPlayable.getPlaybackUrl();
		// Only the URL and position are copied. Unlike the trailer, playbackStartTime and
		// playbackDuration keep their previous values.
		position = newPlayable.getPosition();
	}

	@Override
	public String getPlaybackUrl() {
		return playbackUrl;
	}

	@Override
	public boolean hasTrailer() {
		// A restricted asset hides its trailer even when trailerAvailable is true.
		return isRestricted() ? false : trailerAvailable;
	}

	@Override
	public String getTrailer() {
		return trailer;
	}

	@Override
	public Playable getTrailerPlayable() {
		return trailerPlayable;
	}
	@Override
	public void setTrailerPlayable(Playable trailer) {
		this.trailerPlayable = trailer;
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public int getPlayableId() {
		return playableId;
	}

	@Override
	public double getPrice() {
		return price;
	}

	@Override
	public boolean isFree() {
		// Exact comparison, so only a price of exactly 0 counts as free.
		return price == 0;
	}

	@Override
	public boolean isPurchased() {
		return purchased;
	}

	@Override
	public String getDescription() {
		return isRestricted() ? "" : description;
	}

	@Override
	public long getStartDateTime() {
		return startDateTime;
	}

	@Override
	public int getDuration() {
		return duration;
	}

	@Override
	public String getDurationString() {
		String durationString;
		if (getDuration() == -1) {
			durationString = "Unknown";
		} else {
			// The seconds become milliseconds since the epoch, formatted in UTC so no local offset
			// is added. For example, 5400 gives "01:30". HH is the hour of day, so 90000 seconds
			// also gives "01:00".
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			durationString = sdf.format(new Date(getDuration() * 1000));
		}

		return durationString;
	}

	@Override
	public String getGenre() {
		return isRestricted() ? "" : genre;
	}

	@Override
	public String getDirector() {
		return isRestricted() ? "" : director;
	}

	@Override
	public String getCast() {
		return isRestricted() ? "" : cast;
	}

	@Override
	public String getYear() {
		return year;
	}

	@Override
	public boolean isHD() {
		return hdContent;
	}

	@Override
	public boolean isCC() {
		return ccContent;
	}

	@Override
	public String getRating() {
		return rating;
	}

	@Override
	public String getStartTimeString() {
		// Uses the device's default locale and time zone at SHORT length, unlike the UTC
		// formatting of the duration.
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(
				new Date(getStartDateTime()));
	}

	@Override
	public String getPriceString() {
		// The currency comes from the session singleton and is joined with a space to the raw
		// "price" text, not to the numeric price.
		return SessionDataManager.getInstance().getCurrency() + " "
				+ priceString;
	}

	@Override
	public boolean isDetailed() {
		return true;
	}

	@Override
	public int getFacebookId() {
		return facebookId;
	}

	@Override
	public boolean isTrickplayAllowed() {
		return trickplay;
	}

	@Override
	public int getRentTime() {
		return rentTime;
	}

	@Override
	public long getPlaybackStartTime() {
		return playbackStartTime;
	}

	@Override
	public int getPlaybackDuration() {
		return playbackDuration;
	}

	@Override
	public Playable clone() {
		// The copy is an ItvPlayableObject built from this asset, not an ItvVodAssetObject.
		return new ItvPlayableObject(this);
	}

	@Override
	public boolean hasPlaybackUrl() {
		return !playbackUrl.equals("");
	}

	@Override
	public String getAnalyticsObjectId() {
		return analyticsId;
	}

	@Override
	public boolean isEncrypted() {
		return this.encrypted;
	}

	@Override
	public boolean isBookmarkSupported() {
		return true;
	}

	@Override
	public boolean isEncryptionKnown() {
		return this.knownEncryption;
	}

	@Override
	public boolean isPlayableDirectly() {
		// Delegates to isTechnicallyPlayable, which this class does not override; the trailer
		// delegates the other way round.
		return isTechnicallyPlayable();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the parcel constructor field for field. The bundle subclass appends
		// its own fields after these.
		super.writeToParcel(dest, flags);
		dest.writeString(description);
		dest.writeString(playbackUrl);
		dest.writeString(rating);
		dest.writeString(director);
		dest.writeString(cast);
		dest.writeString(trailer);
		dest.writeString(genre);
		dest.writeString(year);
		dest.writeInt(duration);
		dest.writeInt(position);
		dest.writeInt(playableId);
		dest.writeInt(facebookId);
		dest.writeInt(rentTime);
		dest.writeLong(startDateTime);
		dest.writeDouble(price);
		dest.writeString(priceString);
		dest.writeByte((byte) (hdContent ? 1 : 0));
		dest.writeByte((byte) (purchased ? 1 : 0));
		dest.writeByte((byte) (ccContent ? 1 : 0));
		dest.writeByte((byte) (trailerAvailable ? 1 : 0));
		dest.writeByte((byte) (trickplay ? 1 : 0));
		dest.writeByte((byte) (encrypted ? 1 : 0));
		dest.writeByte((byte) (knownEncryption ? 1 : 0));
		dest.writeLong(playbackStartTime);
		dest.writeInt(playbackDuration);
		dest.writeString(analyticsId);
		dest.writeLong(dueDate);
	}

	public static final Parcelable.Creator<ItvVodAssetObject> CREATOR = new Parcelable.Creator<ItvVodAssetObject>() {

		@Override
		public ItvVodAssetObject createFromParcel(Parcel in) {
			return new ItvVodAssetObject(in);
		}

		@Override
		public ItvVodAssetObject[] newArray(int size) {
			return new ItvVodAssetObject[size];
		}
	};

	@Override
	public String toString() {
		return "ItvVodAssetObject [description=" + description
				+ ", playbackUrl=" + playbackUrl + ", rating=" + rating
				+ ", director=" + director + ", cast=" + cast + ", trailer="
				+ trailer + ", genre=" + genre + ", year=" + year
				+ ", duration=" + duration + ", position=" + position
				+ ", playableId=" + playableId + ", facebookId=" + facebookId
				+ ", rentTime=" + rentTime + ", startDateTime=" + startDateTime
				+ ", price=" + price + ", priceString=" + priceString
				+ ", hdContent=" + hdContent + ", purchased=" + purchased
				+ ", ccContent=" + ccContent + ", trailerAvailable="
				+ trailerAvailable + ", trickplay=" + trickplay
				+ ", encrypted=" + encrypted + ", knownEncryption="
				+ knownEncryption + ", playbackStartTime=" + playbackStartTime
				+ ", playbackDuration=" + playbackDuration
				+ ", analyticsId=" + analyticsId
				+ "]";
	}

	@Override
	public String getAnalyticsSubObjectId() {
		return null;
	}

	@Override
	public void setHosts(List<ItvPersonObject> hosts) {

	}

	@Override
	public void setDirectors(List<ItvPersonObject> directors) {

	}

	@Override
	public void setActors(List<ItvPersonObject> actors) {

	}

	@Override
	public void setCastString(String cast) {
		// These setters overwrite the parsed values, but the getters still return "" while the
		// asset is restricted.
		this.cast = cast;
	}

	@Override
	public void setDirectorString(String directors) {
		this.director = directors;
	}

	@Override
	public void setGenre(String genre) {
		this.genre = genre;
	}

	@Override
	public long getExpirationDate() {
		// endVodDate is not parcelled, so a restored asset returns 0 here.
		return endVodDate;
	}

    @Override
    public String getEpisodeTitle() {
        return "";
    }
    
    @Override
	public long getDueDate() {
		return dueDate;
	}

}
