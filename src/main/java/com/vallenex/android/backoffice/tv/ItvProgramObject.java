/*
 * Models one scheduled TV program with its time window, its catch-up expiry, its recording state
 * and its episode labels. The JSON constructor derives the end time and the duration from each
 * other, and it enables catch-up and restart only when SessionDataManager reports those features.
 * A channel is attached later through setChannel, which also copies the channel's adult flag. The
 * checks for catch-up, playability and whether the program is running are evaluated against the
 * clock on each call, and the season and episode label is built once and then cached.
 */
package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class ItvProgramObject extends ItvCommonObject implements TvProgram {

    private String episodeTitle = "";
    protected String episodeNumber = "";
    protected String seasonNumber = "";
    /**
     * Cached label: null means it has not been built yet, and an empty string means it was built
     * with no episode number.
     */
    protected String seasonEpisodeString = null;
    
    /**
     * Start and end are epoch milliseconds, as isCurrentlyRunning compares them with
     * System.currentTimeMillis.
     */
    private long startDateTime;
    private long endDateTime;
    /**
     * -1 means no catch-up expiry; any other value is an epoch-millisecond instant.
     */
    private long expiresDateTime = -1;

    /**
     * Held in seconds, while the date-times are held in milliseconds.
     */
    private int duration;

    private Task scheduledType;

    private int channelId;
    private TvChannel channel;

    private boolean catchupEnabled;
    private boolean restartEnabled;
    private boolean adult = false;
    private boolean hd;
    private boolean cc;

    public static final Parcelable.Creator<ItvProgramObject> CREATOR = new Parcelable.Creator<ItvProgramObject>() {
        @Override
        public ItvProgramObject createFromParcel(Parcel in) {
            return new ItvProgramObject(in);
        }

        @Override
        public ItvProgramObject[] newArray(int size) {
            return new ItvProgramObject[size];
        }
    };

    public ItvProgramObject() {
        super(ItvObjectType.TV_SCHEDULE);
        startDateTime = 0;
        endDateTime = 0;
        duration = 0;
        scheduledType = Task.UNSCHEDULED;
        channelId = -1;
        channel = null;
        catchupEnabled = false;
    }

    public ItvProgramObject(Parcel in) {
    	super(in);
        startDateTime = in.readLong();
        endDateTime = in.readLong();
        duration = in.readInt();
        // The Task is stored by ordinal, so reordering the Task constants changes how existing
        // parcels are read back.
        scheduledType = Task.values()[in.readInt()];
        channelId = in.readInt();
        // Uses ItvChannelObject's class loader to restore the channel written by writeParcelable,
        // which may be null.
        channel = in.readParcelable(ItvChannelObject.class.getClassLoader());
        catchupEnabled = in.readByte() != 0;
        restartEnabled = in.readByte() != 0;
        expiresDateTime = in.readLong();
    }

    public ItvProgramObject(ItvJSONParser<?> parser, JSONObject in) {
        super(parser, in);
        startDateTime = parser.getLong(in, "startDateTime");
        duration = parser.getInt(in, "duration");
        if (parser.has(in, "endDateTime")) {
            endDateTime = parser.getLong(in, "endDateTime");
            // An explicit end overrides the JSON duration: start 1,000,000 and end 4,600,000 give
            // (3,600,000/1000) = 3600 seconds.
            duration = (int)((endDateTime - startDateTime)/1000);
        } else {
            // The 1000L literal makes the multiplication long, so long durations do not overflow
            // int.
            endDateTime = startDateTime + duration*1000L;
        }
        channelId = parser.getInt(in, "channelId");
        scheduledType = Task.UNSCHEDULED;
        channel = null;
        // Catch-up and restart each need both the session feature and the program's own flag.
        catchupEnabled = SessionDataManager.getInstance().hasCatchupTV() &&  parser.getBoolean(in, new String[]{"catchupTv"});
        restartEnabled = SessionDataManager.getInstance().hasRestartTv() && parser.getBoolean(in, new String[]{"restartTV"});

        // catchupTvExpire is a number of seconds counted from the start: a start of 1,000,000 ms
        // and an expire of 3600 give 4,600,000 ms, while -1 is kept as no expiry.
        if(SessionDataManager.getInstance().hasCatchupTV()) {
            expiresDateTime = parser.getLong(in, "catchupTvExpire");
            if(expiresDateTime != -1) {
                expiresDateTime = startDateTime + (expiresDateTime * 1000);
            }
        }

        hd = parser.getBoolean(in, new String[]{"hd"});
        cc = parser.getBoolean(in, new String[]{"closedCaptioning"});

        episodeTitle = parser.getString(in, "episodeTitle");
        episodeNumber = parser.getString(in, "episodeNumber");
        seasonNumber = parser.getString(in, "seasonNumber");
    }

    /**
     * The channel reference is shared rather than duplicated, and seasonEpisodeString starts null,
     * so the copy rebuilds its label on first use.
     */
    public ItvProgramObject(ItvProgramObject program) {
    	startDateTime = program.startDateTime;
    	duration = program.duration;
    	endDateTime = program.endDateTime;
    	channelId = program.channelId;
    	scheduledType = program.scheduledType;
    	channel = program.channel;
    	catchupEnabled = program.catchupEnabled;
    	restartEnabled = program.restartEnabled;
    	expiresDateTime = program.expiresDateTime;
    	hd = program.hd;
    	cc = program.cc;
    	adult = program.adult;
        episodeTitle = program.episodeTitle;
        episodeNumber = program.episodeNumber;
        seasonNumber = program.seasonNumber;
    }

    public ItvProgramObject(ItvObjectType t) {
        super(t);
        startDateTime = 0;
        endDateTime = 0;
        expiresDateTime = -1;
        duration = 0;
        scheduledType = Task.UNSCHEDULED;
        channelId = -1;
        channel = null;
        catchupEnabled = false;
        restartEnabled = false;

        hd = false;
        cc = false;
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
    public long getEndDateTime() {
        return endDateTime;
    }

    public boolean isCatchupEnabled() {
        // Evaluated against the clock at the moment of the call, so the result can change from
        // true to false once the expiry passes.
        return isCatchupEnabled(System.currentTimeMillis());
    }

    @Override
    public boolean isCatchupEnabled(long currentTime) {
        // Expiry only ever removes catch-up; a program whose catch-up flag is false stays
        // disabled.
        return catchupEnabled && !isExpired(currentTime);
    }

    @Override
    public boolean isRestartEnabled() {
        return restartEnabled;
    }

    @Override
    public boolean isCurrentlyRunning() {
        long millisSinceEpoch = System.currentTimeMillis();
        // The window is half-open: the program counts as running at exactly startDateTime but not
        // at endDateTime.
        return (millisSinceEpoch >= startDateTime && millisSinceEpoch < endDateTime);
    }

    @Override
    public void scheduleForRecording(Task scheduleType) {
        scheduledType = scheduleType;
    }

    @Override
    public Task isScheduled() {
        return scheduledType;
    }

    @Override
    public long getExpiresDateTime() {
        return expiresDateTime;
    }

    public String getExpiresDateTimeString() {

        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(expiresDateTime));
    }

    @Override
    public boolean isExpired(long currentTime) {
        // With an expiry of 4,600,000, time 4,599,999 is not expired and 4,600,000 is; an expiry
        // of -1 never expires.
        return expiresDateTime > -1 && expiresDateTime <= currentTime;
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
        // A null channel clears the reference but keeps the adult flag copied earlier.
        this.channel = channel;

        if (channel != null) {
            adult = channel.isAdult();
        }
    }

    @Override
    public boolean isAdult() {
        return adult;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // Disabled playback alone makes the program count as playable; otherwise it needs a
        // channel that is playable itself.
        return isPlaybackDisabled() || (channel != null  && channel.isTechnicallyPlayable());
    }

    @Override
    public boolean isHD() {
        return hd;
    }

    @Override
    public boolean isCC() {
        return cc;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(startDateTime);
        dest.writeLong(endDateTime);
        dest.writeInt(duration);
        // Written as an ordinal to match the Task.values() lookup in the Parcel constructor.
        dest.writeInt(scheduledType.ordinal());
        dest.writeInt(channelId);
        dest.writeParcelable(channel, 0);
        dest.writeByte((byte) (catchupEnabled ? 1 : 0));
        dest.writeByte((byte) (restartEnabled ? 1 : 0));
        dest.writeLong(expiresDateTime);
    }

    @Override
    public String toString() {
        return "ItvProgramObject [startDateTime=" + startDateTime + ", endDateTime=" + endDateTime + ", duration=" +
                duration + ", scheduledType=" + scheduledType + ", channelId=" + channelId + ", channel=" + channel + ", catchupEnabled=" +
                catchupEnabled + ", restartEnabled=" + restartEnabled + ", expiresDateTime=" + expiresDateTime + "]";
    }
    
    void setTitle(String title){
    	this.title = title;
    }
    
    void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    void setEpisodeTitle(String title){
        episodeTitle = title;
    }

    protected String getSeasonEpisodeString(String season, String episode) {
        // Built only on the first call; later calls return the cached text even when they pass
        // different season or episode words.
        if (seasonEpisodeString == null) {
            StringBuilder builder = new StringBuilder("");
            // The season part is added only when an episode number exists, so a season with no
            // episode yields an empty label.
            if (! "".equals(episodeNumber)) {
                if (! "".equals(seasonNumber)) {
                    // Integer.valueOf throws NumberFormatException when seasonNumber or
                    // episodeNumber is not a plain integer.
                    builder.append(new NumberedItemImpl(Integer.valueOf(seasonNumber)).getNumberAsString(season, 2)).append(" ");
                }

                builder.append(new NumberedItemImpl(Integer.valueOf(episodeNumber)).getNumberAsString(episode, 2));
            }
            seasonEpisodeString = builder.toString();
        }

        return seasonEpisodeString;
    }

    @Override
    public String getSeasonEpisodeString(Context c, int seasonResId, int episodeResId) {
        if (seasonEpisodeString == null) {
            // Resources are looked up only when nothing is cached yet, so no Context work happens
            // after the first call.
            return getSeasonEpisodeString(c.getString(seasonResId), c.getString(episodeResId));
        }
        return seasonEpisodeString;
    }

    @Override
    public String getEpisodeTitle() {
        // A restricted program hides its episode title by returning an empty string.
        return (isRestricted() ? "" : episodeTitle);
    }
}
