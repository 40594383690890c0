/*
 * Holds one recording asset from the remote scheduler as a plain data object. As a Parcelable it
 * can pass between Android components, and it can be shown through the RecItem and VideoDetails
 * views. Getters are public, but the setters other than the interface overrides are
 * package-private, so only code in this package fills an instance in. The main logic is
 * getScheduleType, which matches a guide program or backoffice asset against this recording by
 * channel and time overlap. It then classifies the match from the series flag, the enabled flag
 * and the status. Several interface methods return fixed values such as false, true, null or zero
 * instead of reading a field.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.RecItem;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;

import java.util.List;

public class RecAsset implements Parcelable, RecItem, VideoDetails {

    private String uri;
    private String id;
    private String recScheduleId;
    private String srsRecordTaskID;
    private int channelId;
    /**
     * Not written to the parcel, so an instance recreated from a Parcel has a null channel until
     * setChannel is called.
     */
    private TvChannel channel;
    /**
     * Compared against program start times in isOverlapping, which adds duration times 1000 to it,
     * so it is held in milliseconds.
     */
    private long startDateTime;
    /**
     * Duration in seconds; isOverlapping multiplies it by 1000 to reach the millisecond scale of
     * startDateTime.
     */
    private int duration;
    /**
     * Read directly by getScheduleType to pick series or single results.
     */
    private boolean seriesTask;
    /**
     * Read directly by getScheduleType; when false the match is reported as disabled whatever the
     * status.
     */
    private boolean enabled;
    private String deviceId;
    private String title;
    private String deviceName;
    /**
     * Must be non-null before writeToParcel or isValid run, since both dereference it.
     */
    private ScheduleStatus status;
    private boolean isNetworkDVR;
    private String playbackUrl;
    /**
     * Returned by both getStartTime and getStartTimeString.
     */
    private String startTime;
    private String durationString;
    private String genre;
    private String director;
    private String cast;
    private String rating;
    private String year;
    private String description;
    private String episodeTitle;
    private int position;
    private int playableId;
    private ParentalControlManager.AssetParentalData parentalData;
    private String channelName;
    private String additionalStatusInfo;





    public RecAsset() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any change to one method must
     * be mirrored in the other, or every later field is read from the wrong bytes.
     */
    public RecAsset(final Parcel in) {
        uri = in.readString();
        id = in.readString();
        recScheduleId = in.readString();
        srsRecordTaskID = in.readString();
        channelId = in.readInt();
        startDateTime = in.readLong();
        duration = in.readInt();
        // Booleans travel as one byte each, written as 1 or 0; any nonzero byte reads back as
        // true.
        seriesTask = in.readByte() != 0;
        enabled = in.readByte() != 0;
        deviceId = in.readString();
        title = in.readString();
        deviceName = in.readString();
        // Status travels as text and is rebuilt with valueOf, which throws
        // IllegalArgumentException unless the text is exactly a ScheduleStatus constant name.
        status = ScheduleStatus.valueOf(in.readString());
        isNetworkDVR = in.readByte() != 0;
        playbackUrl = in.readString();
        startTime = in.readString();
        durationString = in.readString();
        genre = in.readString();
        director = in.readString();
        cast = in.readString();
        rating = in.readString();
        year = in.readString();
        description = in.readString();
        episodeTitle = in.readString();
        position = in.readInt();
        playableId = in.readInt();
        // The AssetParentalData class loader is passed so the nested Parcelable can be recreated
        // in whichever process reads the parcel.
        parentalData = in.readParcelable(ParentalControlManager.AssetParentalData.class.getClassLoader());
        channelName = in.readString();
        additionalStatusInfo = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(id);
        dest.writeString(recScheduleId);
        dest.writeString(srsRecordTaskID);
        dest.writeInt(channelId);
        dest.writeLong(startDateTime);
        dest.writeInt(duration);
        dest.writeByte((byte) (seriesTask ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(deviceId);
        dest.writeString(title);
        dest.writeString(deviceName);
        // toString is called on status here, so status must be set before the asset is parcelled.
        dest.writeString(status.toString());
        dest.writeByte((byte) (isNetworkDVR ? 1 : 0));
        dest.writeString(playbackUrl);
        dest.writeString(startTime);
        dest.writeString(durationString);
        dest.writeString(genre);
        dest.writeString(director);
        dest.writeString(cast);
        dest.writeString(rating);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(episodeTitle);
        dest.writeInt(position);
        dest.writeInt(playableId);
        // Written with flags 0 at this exact position, where the parcel constructor's
        // readParcelable expects it.
        dest.writeParcelable(parentalData, 0);
        dest.writeString(channelName);
        dest.writeString(additionalStatusInfo);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android finds this static field by the name CREATOR when unparcelling; createFromParcel
     * simply delegates to the parcel constructor.
     */
    public static final Creator<RecAsset> CREATOR = new Creator<RecAsset>() {
        @Override
        public RecAsset createFromParcel(final Parcel in) {
            return new RecAsset(in);
        }

        @Override
        public RecAsset[] newArray(final int size) {
            return new RecAsset[size];
        }
    };

    public String getAdditionalStatusInfo() {
        return additionalStatusInfo;
    }

    void setAdditionalStatusInfo(String additionalStatusInfo) {
        this.additionalStatusInfo = additionalStatusInfo;
    }

    public String getId() {
        return id;
    }

    void setId(final String id) {
        this.id = id;
    }

    public String getRecScheduleId() {
        return recScheduleId;
    }

    void setRecScheduleId(final String recScheduleId) {
        this.recScheduleId = recScheduleId;
    }

    public String getSrsRecordTaskID() {
        return srsRecordTaskID;
    }

    void setSrsRecordTaskID(String srsRecordTaskID) {
        this.srsRecordTaskID = srsRecordTaskID;
    }

    @Override
    public int getChannelId() {
        return channelId;
    }

    @Override
    public TvChannel getChannel() {
        return channel;
    }

    @Override
    public void setChannel(final TvChannel channel) {
        this.channel = channel;
    }

    void setChannelId(final int channelId) {
        this.channelId = channelId;
    }

    @Override
    public long getStartDateTime() {
        return startDateTime;
    }

    void setStartDateTime(final long startDateTime) {
        this.startDateTime = startDateTime;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public long getEndDateTime() {
        return 0;
    }

    @Override
    public boolean isCurrentlyRunning() {
        return false;
    }

    void setDuration(final int duration) {
        this.duration = duration;
    }

    public String getDeviceId() {
        return deviceId;
    }

    void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    void setTitle(final String title) {
        this.title = title;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public ScheduleStatus getStatus() {
        return status;
    }

    void setStatus(final ScheduleStatus status) {
        this.status = status;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    void setPlaybackUrl(final String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }

    public String getStartTime() {
        return startTime;
    }

    void setStartTime(final String startTime) {
        this.startTime = startTime;
    }

    @Override
    public String getDurationString() {
        return durationString;
    }

    void setDurationString(final String durationString) {
        this.durationString = durationString;
    }

    @Override
    public String getGenre() {
        return genre;
    }

    @Override
    public void setGenre(String genre) {
        this.genre = genre;
    }

    @Override
    public String getDirector() {
        return director;
    }

    void setDirector(final String director) {
        this.director = director;
    }

    @Override
    public String getCast() {
        return cast;
    }

    void setCast(final String cast) {
        this.cast = cast;
    }

    @Override
    public String getRating() {
        return rating;
    }

    void setRating(final String rating) {
        this.rating = rating;
    }

    @Override
    public String getYear() {
        return year;
    }

    void setYear(final String year) {
        this.year = year;
    }

    @Override
    public String getDescription() {
        return description;
    }

    void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public String getEpisodeTitle() {
        return episodeTitle;
    }

    @Override
    public void scheduleForRecording(Task type) {
        // do nothing
    }

    @Override
    public boolean isRestartEnabled() {
        return false;
    }

    @Override
    public boolean isCatchupEnabled(long duration) {
        return false;
    }

    @Override
    public Task isScheduled() {
        return null;
    }

    @Override
    public long getExpiresDateTime() {
        return 0;
    }

    @Override
    public boolean isExpired(long startDateTime) {
        return false;
    }

    void setEpisodeTitle(String episodeTitle) {
        this.episodeTitle = episodeTitle;
    }

    public int getPosition() {
        return position;
    }

    void setPosition(final int position) {
        this.position = position;
    }

    public int getPlayableId() {
        return playableId;
    }

    void setPlayableId(final int playableId) {
        this.playableId = playableId;
    }

    void setRatingData(ParentalControlManager.AssetParentalData parentalData) {
        this.parentalData = parentalData;
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    void setChannelName(final String channelName) {
        this.channelName = channelName;
    }

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }

    void setSeriesTask(boolean seriesTask) {
        this.seriesTask = seriesTask;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setNetworkDVR(boolean isNetworkDVR) {
        this.isNetworkDVR = isNetworkDVR;
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.RECORDING;
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return new ParentalControlManager.Response(true, -1);
    }

    @Override
    public boolean isValid() {
        return status.isAssetStatus();
    }

    @Override
    public boolean isNetworkDVR() {
        return isNetworkDVR;
    }

    @Override
    public boolean isSeriesTask() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isRecorded() {
        return true;
    }

    /**
     * Both public overloads reduce their argument to channel id, start and duration, so backoffice
     * assets and guide programs share one matching routine.
     */
    @Override
    public Task getScheduleType(final ItvTvAssetObject schedule) {
        return getScheduleType(schedule.getChannelId(), schedule.getStartDateTime(), schedule.getDuration());
    }

    @Override
    public Task getScheduleType(final TvProgram schedule) {
        return getScheduleType(schedule.getChannelId(), schedule.getStartDateTime(), schedule.getDuration());
    }

    /**
     * Classifies how this recording relates to a program. Without a channel and time match the
     * result is UNSCHEDULED. Otherwise the series flag picks the SERIES or SINGLE family, the
     * enabled flag picks the disabled result, and the status decides between a usable asset and
     * FAILED_ASSET.
     */
    private Task getScheduleType(final int channelId, final long startDateTime, final int duration) {
        Task result;
        // A differing channel id short-circuits, so no overlap, flag or status is examined for
        // programs on other channels.
        if (this.channelId == channelId && isOverlapping(this.startDateTime, this.duration, startDateTime, duration)) {
            if (seriesTask) {
                if (enabled) {
                    // Only ASSET_WRITABLE, ASSET_FULL and ASSET_INGESTED count as a usable series
                    // asset; every other status yields FAILED_ASSET.
                    switch (status) {
                        case ASSET_WRITABLE:
                        case ASSET_FULL:
                        case ASSET_INGESTED:
                            result = Task.SERIES_ASSET;
                            break;
                        default:
                            result = Task.FAILED_ASSET;
                            break;
                    }
                } else {
                    // A disabled series task reports SERIES_RECORDING_DISABLED whatever its
                    // status.
                    result = Task.SERIES_RECORDING_DISABLED;
                }
            } else {
                if (enabled) {
                    // Same three statuses as the series branch, here mapped to SINGLE_ASSET.
                    switch (status) {
                        case ASSET_WRITABLE:
                        case ASSET_FULL:
                        case ASSET_INGESTED:
                            result = Task.SINGLE_ASSET;
                            break;
                        default:
                            result = Task.FAILED_ASSET;
                            break;
                    }
                } else {
                    // A disabled single task reports SINGLE_RECORDING_DISABLED whatever its
                    // status.
                    result = Task.SINGLE_RECORDING_DISABLED;
                }
            }
        } else {
            result = Task.UNSCHEDULED;
        }
        return result;
    }

    /**
     * Tests whether two half-open time ranges [start, start + duration * 1000) share any instant.
     * Back-to-back ranges do not count: a schedule ending at 1,600,000 and a program starting at
     * 1,600,000 fail every clause.
     */
    private boolean isOverlapping(final long scheduleStartTime, final int scheduleDuration, final long programStartTime, final int programDuration) {
        // The long cast keeps the multiplication from overflowing int for durations above
        // 2,147,483 seconds.
        final long scheduleEndTime = scheduleStartTime + ((long) scheduleDuration * 1000);
        final long programEndTime = programStartTime + ((long) programDuration * 1000);

        // Four clauses cover one range's end or start falling inside the other. Example: a
        // schedule at 1,000,000 for 600 s ends at 1,600,000, and a program at 1,500,000 for 1800 s
        // ends at 3,300,000. Then 1,600,000 > 1,500,000 and 1,600,000 < 3,300,000, so the first
        // clause is true. Two zero-length ranges at the same instant fail all four clauses.
        return (scheduleEndTime > programStartTime && scheduleEndTime < programEndTime) ||
                (scheduleStartTime >= programStartTime && scheduleStartTime < programEndTime) ||
                (programEndTime > scheduleStartTime && programEndTime < scheduleEndTime) ||
                (programStartTime >= scheduleStartTime && programStartTime < scheduleEndTime);
    }

    @Override
    public RecAsset clone() {
        // The copy is produced by RecFactory.createAsset from this instance, not by Object.clone.
        return RecFactory.createAsset(this);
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
    public String getSeasonEpisodeString(Context context, int formatResourceId, int terminatorResourceId) {
        return null;
    }

    @Override
    public int getFacebookId() {
        return 0;
    }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return parentalData;
    }

    @Override
    public boolean hasTrailer() {
        return false;
    }

    @Override
    public String getTrailer() {
        return null;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getStartTimeString() {
        return startTime;
    }

    @Override
    public String toString() {
        return "RecAsset [uri=" + uri + ", id=" + id + ", recScheduleId=" + recScheduleId
                + ", srsRecordTaskID=" + srsRecordTaskID + ", channelId=" + channelId + ", startDateTime="
                + startDateTime + ", duration=" + duration + ", seriesTask=" + seriesTask + ", enabled="
                + enabled + ", deviceId=" + deviceId + ", title=" + title + ", deviceName=" + deviceName
                + ", status=" + status + ", isNetworkDVR=" + isNetworkDVR + ", playbackUrl=" + playbackUrl
                + ", startTime=" + startTime + ", durationString=" + durationString + ", genre=" + genre
                + ", director=" + director + ", cast=" + cast + ", rating=" + rating + ", year=" + year
                + ", description=" + description + ", episodeTitle=" + episodeTitle + ", position="
                + position + ", playableId=" + playableId + ", parentalData=" + parentalData + ", channelName="
                + channelName + ", additionalStatusInfo=" + additionalStatusInfo + "]";
    }

    @Override
    public String getThumbnail() {
        return null;
    }

    @Override
    public ItvCommonObject.Image getImage(ImageUsage usage) {
        return null;
    }

    @Override
    public String getContentId() {
        return null;
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return null;
    }

    @Override
    public ItvCommonObject.Image getImage() {
        return null;
    }

    @Override
    public boolean hasImage(ImageUsage usescase) {
        return false;
    }

    @Override
    public boolean hasDefaultImage() {
        return false;
    }

    @Override
    public boolean isRestricted() {
        // A missing parentalData counts as not restricted.
        return parentalData != null ? parentalData.isRestricted() : false;
    }

    @Override
    public boolean isAdult() {
        // False when channel is null, which is the case right after unparcelling because channel
        // is not parcelled.
        return channel != null && channel.isAdult();
    }

    @Override
    public String getChildren() {
        return null;
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return null;
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        // Picks the source type purely from the isNetworkDVR flag.
        return isNetworkDVR ? ExternalSourceType.NETWORK_RECORDING : ExternalSourceType.LOCAL_RECORDING;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return true;
    }

    @Override
    public boolean isTranscoderAvailable() {
        return false;
    }

    @Override
    public boolean isPlaybackDisabled() {
        return false;
    }

    @Override
    public boolean isDecryptionDisabled() {
        return false;
    }

    @Override
    public boolean isMarkedAsRestricted() {
        // Same answer as isRestricted, so it too is false when parentalData is null.
        return isRestricted();
    }

    /**
     * This and the following person and credit setters ignore their input; cast and director are
     * only stored through the package-private setCast and setDirector.
     */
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
}
