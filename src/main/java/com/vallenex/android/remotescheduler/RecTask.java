/*
 * Holds one scheduled recording task and exposes it through the RecItem and VideoDetails
 * interfaces, and it can be passed between Android components as a Parcelable. Only classes in
 * this package can fill in the fields, through package-private setters, while the getters are
 * public. writeToParcel and the Parcel constructor must handle the same fields in the same order,
 * and the channel field is left out of both. getScheduleType checks a program or asset against
 * this task by channel and by overlapping time, then returns the kind of recording that applies.
 * Many VideoDetails members return fixed values.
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

public class RecTask implements Parcelable, RecItem, VideoDetails {
	
	private String uri;
	/**
	 * Identity of the task. equals and hashCode use only this value, so it must be non-null before
	 * either is called or before the task goes into a hash collection.
	 */
	private String id;
	private String recScheduleId;
	private int channelId;
	/**
	 * Start instant in milliseconds since the epoch, because isPast compares it directly with
	 * System.currentTimeMillis.
	 */
	private long startDateTime;
	/**
	 * Length in seconds. Every end-time calculation multiplies it by 1000L, so the product is
	 * computed as a long.
	 */
	private int duration;
	private boolean seriesTask;
	
	private boolean enabled;
	// Extended fields
	private String deviceId;
	private String title;
	private String deviceName;
	/**
	 * Must be non-null before writeToParcel or isValid runs, because both call methods on it.
	 */
	private ScheduleStatus status;
	private boolean isNetworkDVR;

	/**
	 * Display string, also returned by getStartTimeString. No time calculation reads it; those use
	 * startDateTime.
	 */
	private String startTime;
	private String endTime;
	private String durationString;
	private String genre;
	private String director;
	private String cast;
	private String rating;
	private String year;
	private String description;
	private String epizodeTitle;
	/**
	 * A null value is carried through the parcel as null and makes isRestricted return false.
	 */
	private ParentalControlManager.AssetParentalData parentalData;
	
	private String channelName;
	private String additionalStatusInfo;
	
	/**
	 * Not written to the parcel, so a task rebuilt from a Parcel has a null channel until
	 * setChannel is called, and isAdult returns false until then.
	 */
	private TvChannel channel;
	
	public RecTask() {}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
	 * a field in only one of the two methods shifts every read after it.
	 */
	public RecTask(Parcel parcel) {
		uri = parcel.readString();
		id = parcel.readString();
		recScheduleId = parcel.readString();
		channelId = parcel.readInt();
		startDateTime = parcel.readLong();
		duration = parcel.readInt();
		// Booleans travel as a single byte: 1 for true, 0 for false.
		seriesTask = (parcel.readByte() != 0);
		enabled = (parcel.readByte() != 0);
		deviceId = parcel.readString();
		title = parcel.readString();
		deviceName = parcel.readString();
		// valueOf needs an exact constant name, so the string writeToParcel produced from
		// status.toString() must match one, or this line throws.
		status = ScheduleStatus.valueOf(parcel.readString());
		isNetworkDVR = (parcel.readByte() != 0); 
		
		startTime = parcel.readString();
		endTime = parcel.readString();
		durationString = parcel.readString();
		genre = parcel.readString();
		director = parcel.readString();
		cast = parcel.readString();
		rating = parcel.readString();
		year = parcel.readString();
		description = parcel.readString();
		epizodeTitle = parcel.readString();
		// The AssetParentalData class loader lets the nested Parcelable be recreated.
		parentalData = parcel.readParcelable(ParentalControlManager.AssetParentalData.class.getClassLoader());
		
		channelName = parcel.readString();
		additionalStatusInfo = parcel.readString();
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(id);
		dest.writeString(recScheduleId);
		dest.writeInt(channelId);
		dest.writeLong(startDateTime);
		dest.writeInt(duration);
		dest.writeByte((byte) (seriesTask ? 1 : 0));
		dest.writeByte((byte) (enabled ? 1 : 0));
		dest.writeString(deviceId);
		dest.writeString(title);
		dest.writeString(deviceName);
		dest.writeString(status.toString());
		dest.writeByte((byte) (isNetworkDVR ? 1 : 0));

		dest.writeString(startTime);
		dest.writeString(endTime);
		dest.writeString(durationString);
		dest.writeString(genre);
		dest.writeString(director);
		dest.writeString(cast);
		dest.writeString(rating);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(epizodeTitle);
		dest.writeParcelable(parentalData, 0);

		dest.writeString(channelName);
		dest.writeString(additionalStatusInfo);
		
	}
	
	/**
	 * Required by the Parcelable contract so Android can rebuild RecTask objects, and arrays of
	 * them, from a Parcel.
	 */
	public static final Parcelable.Creator<RecTask> CREATOR = new Parcelable.Creator<RecTask>() {
        public RecTask createFromParcel(Parcel in) {
            return new RecTask(in);
        }

        public RecTask[] newArray(int size) {
            return new RecTask[size];
        }
    };
    
    public String getAdditionalStatusInfo() {
		return additionalStatusInfo;
	}

	/**
	 * Package-private, like most setters here. setGenre, setUri and setChannel are public because
	 * they override interface methods.
	 */
	void setAdditionalStatusInfo(String additionalStatusInfo) {
		this.additionalStatusInfo = additionalStatusInfo;
	}

	public String getRecScheduleId() {
		return recScheduleId;
	}

	void setRecScheduleId(String recScheduleId) {
		this.recScheduleId = recScheduleId;
	}

	@Override
	public long getStartDateTime() {
		return startDateTime;
	}

	void setStartDateTime(long startDateTime) {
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

	void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public boolean isRecorded() {
		return false;
	}

	@Override
	public boolean isSeriesTask() {
		return seriesTask;
	}

	void setSeriesTask(boolean seriesTask) {
		this.seriesTask = seriesTask;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getDeviceId() {
		return deviceId;
	}

	void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getStartTime() {
		return startTime;
	}

	void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	@Override public ScheduleStatus getStatus() { return status; }
	@Override public String getDescription() { return description; }
	/**
	 * Returns the same startTime string as getStartTime.
	 */
	@Override public String getStartTimeString() { return startTime; }

	@Override
	public String getDurationString() {
		return durationString;
	}

	void setDurationString(String durationString) {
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

	void setDirector(String director) {
		this.director = director;
	}

	@Override
	public String getCast() {
		return cast;
	}

	void setCast(String cast) {
		this.cast = cast;
	}

	@Override
	public String getRating() {
		return rating;
	}

	void setRating(String rating) {
		this.rating = rating;
	}
	
	@Override
	public String getYear() {
		return year;
	}

	void setYear(String year) {
		this.year = year;
	}

	@Override
	public String getEpisodeTitle() {
		return epizodeTitle;
	}

	/**
	 * Stores into the field spelled epizodeTitle, the name toString also prints.
	 */
	void setEpisodeTitle(String epizodeTitle) {
		this.epizodeTitle = epizodeTitle;
	}

	@Override
	public ParentalControlManager.AssetParentalData getRatingData() {
		return parentalData;
	}

	void setRatingData(ParentalControlManager.AssetParentalData parentalData) {
		this.parentalData = parentalData;
	}

	@Override
	public String getChannelName() {
		return channelName;
	}

	void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public void setUri(String uri) {
		this.uri = uri;
	}

	void setId(String id) {
		this.id = id;
	}

	void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	void setNetworkDVR(boolean isNetworkDVR) {
		this.isNetworkDVR = isNetworkDVR;
	}

	void setStatus(ScheduleStatus status) {
		this.status = status;
	}

	void setDescription(String description) {
		this.description = description;
	}

	/**
	 * A task is valid when its status reports itself as a task status. A null status throws here.
	 */
	@Override
	public boolean isValid() {
		return status.isTaskStatus();
	}

	/**
	 * Adds the duration, converted from seconds to milliseconds, to the start, and counts a task
	 * that ends exactly now as past. For example, start 1,000,000 ms and duration 3,600 s give an
	 * end of 4,600,000 ms, so the method returns true once the clock reaches that value.
	 */
	public boolean isPast() {
		long endTime = startDateTime + duration * 1000L;
		return (endTime <= System.currentTimeMillis());
	}
	
	@Override
	public boolean isNetworkDVR() {
		return isNetworkDVR;
	}
	
	/**
	 * Both public overloads take the channel id, start and duration from their argument and share
	 * the private comparison below.
	 */
	@Override
	public Task getScheduleType(ItvTvAssetObject schedule) {
		return getScheduleType(schedule.getChannelId(), schedule.getStartDateTime(), schedule.getDuration());
	}
	
	@Override
	public Task getScheduleType(TvProgram schedule) {
		return getScheduleType(schedule.getChannelId(), schedule.getStartDateTime(), schedule.getDuration());
	}
	
	/**
	 * A program matches only if it is on the same channel and its time range overlaps the task's.
	 * The series flag and the enabled flag then pick one of four Task values, and every other case
	 * gives UNSCHEDULED. For example, a disabled single task on channel 5 that overlaps a channel
	 * 5 program yields SINGLE_RECORDING_DISABLED, while the same times on channel 6 yield
	 * UNSCHEDULED.
	 */
	private Task getScheduleType(int channelId, long startDateTime, int duration) {
		if (this.channelId == channelId) {
			if (isOverlapping(this.startDateTime, this.duration, startDateTime, duration)) {
				if (seriesTask) {
					return enabled ? Task.SERIES_RECORDING : Task.SERIES_RECORDING_DISABLED;
				} else {
					return enabled ? Task.SINGLE_RECORDING : Task.SINGLE_RECORDING_DISABLED;
				}
			}
		}
		return Task.UNSCHEDULED;
	}
	
	/**
	 * Treats both ranges as half-open, with the start included and the end excluded, and converts
	 * durations from seconds to milliseconds. A task from 0 to 60,000 ms and a program starting at
	 * 60,000 ms only touch, so no clause holds and the result is false. A program starting at
	 * 30,000 ms satisfies pStart >= tStart && pStart < tEnd, so the result is true.
	 */
	private boolean isOverlapping(long taskStart, int taskDuration, long programStartTime, int programDuration) {
		long tStart = taskStart;
		long tEnd = taskStart + taskDuration*1000L;
		long pStart = programStartTime;
		long pEnd = programStartTime + programDuration*1000L;
		return (tEnd > pStart && tEnd < pEnd) || (tStart >= pStart && tStart < pEnd) || (pEnd > tStart && pEnd < tEnd) || (pStart >= tStart && pStart < tEnd);
	}
	
	/**
	 * Checks if the two items are of the same series/program
	 */
	public boolean groupWith(RecTask item) {
		// Compares channel id and exact, case-sensitive title. Returns false for a null item and
		// throws if this task's title is null.
		return (item != null && channelId == item.channelId && title.equals(item.title));
	}

	@Override
	public boolean equals(Object o) {
		// Equality rests on id alone, so two tasks with different times but the same id are equal,
		// which keeps equals consistent with hashCode.
		return (o instanceof RecTask) ? id.equals(((RecTask) o).id) : false;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	@Override
	public String toString() {
		// Lists every parcelled field; channel is not included.
		return "RecTask [uri=" + uri + ", id=" + id + ", recScheduleId=" + recScheduleId + ", channelId=" + channelId + ", startDateTime=" + startDateTime + ", duration=" + duration + ", seriesTask=" + seriesTask + ", enabled=" + enabled + ", isNetworkDVR=" + isNetworkDVR + ", deviceId=" + deviceId + ", title=" + title + ", deviceName=" + deviceName + ", status=" + status + ", startTime=" + startTime + ", endTime=" + endTime + ", durationString=" + durationString + ", genre=" + genre + ", director=" + director + ", cast=" + cast + ", rating=" + rating + ", year=" + year + ", description=" + description + ", epizodeTitle=" + epizodeTitle + ", parentalData=" + parentalData + ", channelName=" + channelName + ", additionalStatusInfo=" + additionalStatusInfo + "]";
	}

	public String getId() {
		return id;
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
	public int getChannelId() {
		return channelId;
	}

	@Override
	public TvChannel getChannel() {
		return channel;
	}

	@Override
	public void setChannel(TvChannel channel) {
		this.channel = channel;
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
	public boolean hasImage(ImageUsage usage) {
		return false;
	}

	@Override
	public boolean hasDefaultImage() {
		return false;
	}

	@Override
	public boolean isRestricted() {
		// Restricted only when parental data exists and itself reports a restriction.
		// isMarkedAsRestricted returns the same answer.
		return parentalData != null ? parentalData.isRestricted() : false;
	}

	@Override
	public boolean isAdult() {
		// The adult flag comes only from the attached channel, which is set solely through
		// setChannel.
		TvChannel channel = getChannel();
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
		// Network recording when isNetworkDVR is true, local recording otherwise.
		return isNetworkDVR ? ExternalSourceType.NETWORK_RECORDING : ExternalSourceType.LOCAL_RECORDING;
	}

	@Override
	public ItvObjectType getType() {
		return ItvObjectType.RECORDING;
	}

	@Override
	public ParentalControlManager.Response getParentalResponseObject() {
		// Builds a new Response from fixed arguments on every call and does not consult
		// parentalData.
		return new ParentalControlManager.Response(true, -1L);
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
		return isRestricted();
	}

	@Override
	public void setDirectorString(String value) {	
	}

	@Override
	public void setCastString(String value) {		
	}

	@Override
	public void setDirectors(List<ItvPersonObject> directors) {		
	}

	@Override
	public void setActors(List<ItvPersonObject> actors) {		
	}

	@Override
	public void setHosts(List<ItvPersonObject> hosts) {		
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
	public Task isScheduled() {
		return null;
	}

	@Override
	public void scheduleForRecording(Task scheduleTask) {}

	@Override
	public boolean isCatchupEnabled(long current) {
		return false;
	}

	@Override
	public boolean isRestartEnabled() {
		return false;
	}

	@Override
	public boolean isExpired(long current) {
		return false;
	}

	@Override
	public long getExpiresDateTime() {
		return 0;
	}

	@Override
	public String getSeasonEpisodeString(Context context, int seasonResource, int episodeResource) {
		return null;
	}

	@Override
	public int getFacebookId() {
		return 0;
	}

	@Override
	public boolean isCurrentlyRunning() {
		return false;
	}

	@Override
	public boolean isHD() {
		return false;
	}

	@Override
	public boolean isCC() {
		return false;
	}

}
