/*
 * Models a trailer as a playable item, built either from a backend JSON object or restored from a
 * parcel. The JSON constructor keeps the playback URL only when it ends in ".m3u8", and marks the
 * trailer technically playable when the resource protocol equals "HLS", ignoring case. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them, after the superclass
 * fields. playbackStartTime, playbackDuration and trailerId are not parcelled, so a restored
 * trailer has 0, 0 and "". The VideoDetails methods return fixed empty, zero or false values, and
 * the setters ignore their input.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VideoDetails;

import java.util.List;

import org.json.JSONObject;

public class ItvTrailerObject extends ItvCommonObject implements Playable,
        VideoDetails {

    private String playbackUrl;
    /**
     * Returned as the analytics object id; it stays "" after a parcel round trip because it is
     * never written.
     */
    private String trailerId = "";

    private int position;

    /**
     * The JSON constructor passes true to getBoolean together with the "trickPlay" key.
     */
    private boolean trickplay = true;

    private long playbackStartTime;

    private int playbackDuration;

    /**
     * startTime and duration travel only through the parcel and toString; getStartDateTime and
     * getDuration return 0 whatever they hold.
     */
    private long startTime;

    private int duration;

    private boolean technicallyPlayable;

    public ItvTrailerObject() {
        super(ItvObjectType.TRAILER);
        playbackUrl = "";
    }

    public ItvTrailerObject(Parcel in) {
        super(in);
        playbackUrl = in.readString();
        position = in.readInt();
        trickplay = in.readByte() != 0;
        startTime = in.readLong();
        duration = in.readInt();
        technicallyPlayable = in.readByte() != 0;
    }

    public ItvTrailerObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
        playbackUrl = parser.getString(json, "resource",
                "vsFile").trim();
        // The trim before this check keeps trailing whitespace from hiding the suffix. A URL
        // ending in ".mp4" becomes "", so hasPlaybackUrl then returns false.
        if (!playbackUrl.endsWith(".m3u8")) {
            playbackUrl = "";
        }
        trickplay = parser.getBoolean(json, true, new String[]{
                "trickPlay"
        });
        technicallyPlayable = parser.getString(json, "resource",
                "protocol").equalsIgnoreCase("HLS");

        trailerId = parser.getString(json, "contentId");
    }

    @Override
    public void setPlayable(Playable newPlayable) {
        // Copies the URL, the position and the playback window from the other playable; trickplay
        // and technicallyPlayable keep their own values.
        playbackUrl = newPlayable.getPlaybackUrl();
        position = newPlayable.getPosition();
        playbackStartTime = newPlayable.getPlaybackStartTime();
        playbackDuration = newPlayable.getPlaybackDuration();
    }

    @Override
    public String getPlaybackUrl() {
        return playbackUrl;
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
        return 0;
    }

    @Override
    public boolean isTrickplayAllowed() {
        return trickplay;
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
        // The copy is an ItvPlayableObject built from this trailer, not an ItvTrailerObject, so
        // the VideoDetails side is not carried over.
        return new ItvPlayableObject(this);
    }

    @Override
    public boolean hasPlaybackUrl() {
        return !playbackUrl.equals("");
    }

    @Override
    public String getAnalyticsObjectId() {
        return trailerId;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // Same answer as isPlayableDirectly, so both stay in step.
        return isPlayableDirectly();
    }

    @Override
    public boolean isPlayableDirectly() {
        // When the superclass reports playback as disabled, the trailer counts as directly
        // playable even without an HLS resource.
        return isPlaybackDisabled() || technicallyPlayable;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public boolean isBookmarkSupported() {
        return false;
    }

    @Override
    public boolean isEncryptionKnown() {
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the parcel constructor field for field, or every later
        // read is shifted.
        super.writeToParcel(dest, flags);
        dest.writeString(playbackUrl);
        dest.writeInt(position);
        dest.writeByte((byte) (trickplay ? 1 : 0));
        dest.writeLong(startTime);
        dest.writeInt(duration);
        dest.writeByte((byte) (technicallyPlayable ? 1 : 0));
    }

    public static final Parcelable.Creator<ItvTrailerObject> CREATOR = new Parcelable.Creator<ItvTrailerObject>() {

        @Override
        public ItvTrailerObject createFromParcel(Parcel in) {
            return new ItvTrailerObject(in);
        }

        @Override
        public ItvTrailerObject[] newArray(int size) {
            return new ItvTrailerObject[size];
        }
    };

    @Override
    public String toString() {
        return "ItvTrailerObject [playbackUrl=" + playbackUrl
                + ", position=" + position + ", trickplay=" + trickplay + ", startTime=" + startTime
                + ", duration=" + duration + ", technicallyPlayable=" + technicallyPlayable + "]";
    }

    @Override
    public long getStartDateTime() {
        return 0;
    }

    @Override
    public String getStartTimeString() {
        return "";
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public String getDurationString() {
        return "";
    }

    @Override
    public String getGenre() {
        return "";
    }

    @Override
    public String getDirector() {
        return "";
    }

    @Override
    public String getCast() {
        return "";
    }

    @Override
    public boolean isHD() {
        return false;
    }

    @Override
    public boolean isCC() {
        return false;
    }

    @Override
    public String getRating() {
        return "";
    }

    @Override
    public String getYear() {
        return "";
    }

    @Override
    public int getFacebookId() {
        return 0;
    }

    @Override
    public boolean hasTrailer() {
        return false;
    }

    @Override
    public String getTrailer() {
        return "";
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

    }

    @Override
    public void setDirectorString(String directors) {

    }

    @Override
    public void setGenre(String genre) {

    }

    @Override
    public String getEpisodeTitle() {
        return "";
    }

}
