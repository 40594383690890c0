/*
 * Models one TV schedule entry, a programme airing on a channel, built from defaults, from a
 * backend JSON object or from a Parcel. The JSON constructor checks the current time against the
 * programme's slot to classify it as past, running or future. Past slots rely on the session's
 * catch-up service and running slots on restart TV, and the playback URL is kept only when that
 * service is on and the URL contains ".m3u8". Otherwise it falls back to the first usable
 * alternative URL. Metadata getters blank out restricted content, and writeToParcel and the Parcel
 * constructor must handle the same fields in the same order.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.SinglePlaybackUrl;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.utils.ItvLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItvTvAssetObject extends ItvProgramObject implements VideoDetails, Playable, SinglePlaybackUrl, TvAsset {

    /**
     * Where the programme's slot lies relative to the moment the JSON was parsed; it is fixed at
     * construction and never recomputed.
     */
    public enum ScheduleTiming {
        PAST,
        CURRENTLY_RUNNING,
        FUTURE
    }

    private static final String TAG = ItvTvAssetObject.class.getSimpleName();

    protected String description;
    private GenreImpl mGenreImpl;
    private CreditsImpl mCreditsImpl;
    private String rating;
    private int channelId;
    private boolean hdContent;
    private boolean ccContent;
    private String year;
    private String trailer;
    private int facebookId;
    /**
     * Recording state; it starts as UNSCHEDULED and is changed only through scheduleForRecording.
     */
    private Task scheduledType;
    /**
     * Empty when the JSON marks the programme as not episodic.
     */
    private String seriesId;
    private String analyticsId;
    /**
     * Non-null only when the JSON carried a non-empty seasonUri; it is not written to the parcel,
     * so a restored instance has it null.
     */
    private CommonInfo mSeason;
    private boolean trailerAvailable;
    private String playbackUrl;
    private int position;
    /**
     * Set from the JSON "contentId", the same value as facebookId.
     */
    private int playableId;
    private final boolean catchupTrickplay;
    private final boolean restartTrickplay;
    private final boolean trickplay;
    private final ScheduleTiming scheduleTiming;
    /**
     * knownEncryption records whether an "encrypted" key was present, so encrypted=false with
     * knownEncryption=false means the encryption state is unknown.
     */
    private boolean encrypted;
    private boolean knownEncryption;

    /**
     * Defaults: empty strings, zero ids, FUTURE timing and no playback URL.
     */
    public ItvTvAssetObject() {
        super(ItvObjectType.TV_SCHEDULE);
        mGenreImpl = new GenreImpl();
        mCreditsImpl = new CreditsImpl();

        description = "";
        rating = "";
        channelId = 0;
        hdContent = false;
        ccContent = false;
        year = "";
        trailer = "";
        facebookId = 0;
        scheduledType = Task.UNSCHEDULED;
        seriesId = "";

        playbackUrl = "";
        position = 0;
        playableId = 0;
        catchupTrickplay = false;
        restartTrickplay = false;
        trickplay = false;
        scheduleTiming = ScheduleTiming.FUTURE;

        encrypted = false;
        knownEncryption = false;
    }

    /**
     * Reads must follow exactly the order used in writeToParcel; genre and credits helpers come
     * back empty because they are not parcelled.
     */
    public ItvTvAssetObject(Parcel in) {
        super(in);
        mGenreImpl = new GenreImpl();
        mCreditsImpl = new CreditsImpl();

        description = in.readString();
        rating = in.readString();
        year = in.readString();
        trailer = in.readString();
        channelId = in.readInt();
        facebookId = in.readInt();
        seriesId = in.readString();

        hdContent = in.readByte() != 0;
        ccContent = in.readByte() != 0;
        trailerAvailable = in.readByte() != 0;

        // The int is an ordinal indexing Task.values(), so an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        scheduledType = Task.values()[in.readInt()];

        playbackUrl = in.readString();
        position = in.readInt();
        playableId = in.readInt();

		catchupTrickplay = in.readByte() != 0;
        restartTrickplay = in.readByte() != 0;
        trickplay = in.readByte() != 0;

        encrypted = in.readByte() != 0;
        knownEncryption = in.readByte() != 0;

        // Restores the inherited flag that isPlayableDirectly falls back on.
        technicallyPlayable = in.readByte() != 0;

        scheduleTiming = ScheduleTiming.values()[in.readInt()];
    }

    public ItvTvAssetObject(ItvJSONParser<?> parser, JSONObject jObject) {
        super(parser, jObject);
        mGenreImpl = new GenreImpl();
        mCreditsImpl = new CreditsImpl();
        boolean isPlaybackServiceAvailable;

        description = parser.getString(jObject, "description");
        // Falls back to reducedDescription only when the full description is empty.
        if (description.equals("")) {
            description = parser.getString(jObject, "reducedDescription");
        }
        hdContent = parser.getBoolean(jObject, "hd");
        CreditsFactory.setCredits(this, parser, jObject);
        channelId = parser.getInt(jObject, "channelId");
        ccContent = parser.getBoolean(jObject, "closedCaptioning");
        year = parser.getString(jObject, "year");
        facebookId = parser.getInt(jObject, "contentId");
        trailer = parser.getString(jObject, "trailerUri");
        // Tracks whether the key exists, not whether its value is non-empty.
        trailerAvailable = jObject.has("trailerUri");
        rating = parser.getString(jObject, "parentalLevel", "rating");

        if (getRatingData().hasFlags()) {
            rating += " " + getRatingData().getFlags(); // put the flags right after the rating
        }

        GenreFactory.setGenre(this, parser, jObject);
        CreditsFactory.setCredits(this, parser, jObject);

        scheduledType = Task.UNSCHEDULED;
        seriesId = parser.getString(jObject, "seriesId");
        // seriesId survives only when the "episodic" flag reads true.
        if (!parser.getBoolean(jObject, true, "episodic")) {
            seriesId = "";
        }

        position = parser.getInt(jObject, "bookmarkPosition");

        playableId = facebookId;

        restartTrickplay = false;
        catchupTrickplay = true;

        // Sampled once. For a slot from 10:00 to 11:00, 10:00 gives CURRENTLY_RUNNING, 11:00 gives
        // PAST because of >=, and 9:59 gives FUTURE.
        long now = System.currentTimeMillis();

        // past programs depend on catch-up TV, running ones on restart TV, future ones are never playable
        if(now < getStartDateTime()) {
            scheduleTiming = ScheduleTiming.FUTURE;
            isPlaybackServiceAvailable = false;
        } else if (now >= getEndDateTime()) {
            scheduleTiming = ScheduleTiming.PAST;
            isPlaybackServiceAvailable = SessionDataManager.getInstance().hasCatchupTV();
        } else {
            scheduleTiming = ScheduleTiming.CURRENTLY_RUNNING;
            isPlaybackServiceAvailable = SessionDataManager.getInstance().hasRestartTv();
        }

        // The URL is only read when the matching service is available, so FUTURE slots always get
        // "".
        playbackUrl = isPlaybackServiceAvailable ? parser.getString(jObject, "cuTvUrl").trim() : "";
        ItvLog.d(TAG, "got playback url " + playbackUrl);

        // The URL must contain ".m3u8": one ending in ".mpd" fails and is cleared below.
        technicallyPlayable = isPlaybackServiceAvailable && playbackUrl != null && !"".equalsIgnoreCase(playbackUrl) && playbackUrl.contains(".m3u8");
        ItvLog.d(TAG, "it's technically playable " + technicallyPlayable);

        if(!technicallyPlayable) {
            playbackUrl = "";
        }

        // Running slots take restartTrickplay (false); past and future slots take catchupTrickplay
        // (true).
        trickplay = (scheduleTiming == ScheduleTiming.CURRENTLY_RUNNING) ? restartTrickplay : catchupTrickplay;

        // Top-level encryption flags; a matching alternative below replaces them.
        knownEncryption = jObject.has("encrypted");
        encrypted = parser.getBoolean(jObject, "encrypted");

        // When no primary URL survived, the first alternative containing ".m3u8" is tried. It is
        // still gated on isPlaybackServiceAvailable, so a FUTURE slot stays unplayable.
        if(playbackUrl == null || "".equals(playbackUrl)) {
            ItvLog.d(TAG, "trying to parse alternative urls");

            if (parser.has(jObject, "tvScheduleCuTvData")) {
                JSONArray alternatives = parser.getJSONArray(jObject, "tvScheduleCuTvData", "catchupTvAsset");

                ItvLog.d(TAG, "got " + alternatives.length());

                getSinglePlaybackUrl(alternatives);

                technicallyPlayable = isPlaybackServiceAvailable && playbackUrl!= null && !"".equalsIgnoreCase(playbackUrl) && playbackUrl.contains(".m3u8");

                if(!technicallyPlayable) {
                    playbackUrl = "";
                }
            }
        }

        // Reported through getAnalyticsSubObjectId; it is not parcelled.
        analyticsId = parser.getString(jObject, "programId");

        String seasonUri = parser.getString(jObject, "seasonUri");

        if (seasonUri != null && !"".equals(seasonUri)) {
            // The season object carries only its URI here.
            mSeason = new ItvCommonObject(ItvObjectType.SEASON);
            mSeason.setUri(seasonUri);
            ItvLog.d(TAG, title + " has season object!");
        }
    }

    /**
     * Takes all defaults, then overrides only the object type.
     */
    public ItvTvAssetObject(ItvObjectType type) {
        this();
        this.type = type;
    }

    public CommonInfo getSeasonObject() {
        return mSeason;
    }

    public ScheduleTiming getScheduleTiming() {
        return this.scheduleTiming;
    }

    @Override
    public int getChannelId() {
        return channelId;
    }

    /**
     * True when any description was parsed, regardless of restriction.
     */
    @Override
    public boolean isDetailed () {
        return !description.equals("");
    }

    @Override
    public String getDescription() {
        return isRestricted() ? "" : description;
    }

    /**
     * Duration is taken as seconds and formatted in UTC so no timezone offset leaks in. For
     * example, 5400 gives "01:30", and since HH is the hour of day, 90000 gives "01:00". A
     * duration of -1 gives "Unknown".
     */
    @Override
    public String getDurationString() {
        if (getDuration() == -1)
            return "Unknown";
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(getDuration() * 1000));
    }

    @Override
    public String getGenre() {
        return isRestricted() ? "" : mGenreImpl.getGenre();
    }

    @Override
    public String getDirector() {
        return isRestricted() ? "" : mCreditsImpl.getDirector();
    }

    @Override
    public String getCast() {
        return isRestricted() ? "" : mCreditsImpl.getCast();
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

    /**
     * Uses the device's default locale and timezone in short style.
     */
    @Override
    public String getStartTimeString() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(getStartDateTime()));
    }

    public String getEndTimeString() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(getEndDateTime()));
    }

    @Override
    public int getFacebookId() {
        return facebookId;
    }

    /**
     * Joins both short times, e.g. "9:00 PM - 10:00 PM" in a US locale.
     */
    public String getTimeFrameString() {
        return getStartTimeString() + " - " + getEndTimeString();
    }

    @Override
    public Task isScheduled() {
        return scheduledType;
    }

    @Override
    public void scheduleForRecording(Task scheduledType) {
        this.scheduledType = scheduledType;
    }

    public String getSeriesId() {
        return seriesId;
    }

    /**
     * Reports false for restricted items even when a trailerUri was present.
     */
    @Override
    public boolean hasTrailer() {
        return isRestricted() ? false : trailerAvailable;
    }

    @Override
    public String getTrailer() {
        return trailer;
    }

    /* Playable implementation */

    @Override
    public String getPlaybackUrl() {
        return playbackUrl;
    }

    @Override
    public void setPlayable(Playable playable) {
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
    public boolean isTrickplayAllowed() {
        return true;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public boolean isBookmarkSupported() {
        return true;
    }

    @Override
    public boolean isEncryptionKnown() {
        return knownEncryption;
    }

    @Override
    public int getPlayableId() {
        return playableId;
    }

    /**
     * Every constructor stores "" rather than null for a missing URL, so an equality check with ""
     * suffices.
     */
    @Override
    public boolean hasPlaybackUrl() {
        return !"".equals(playbackUrl);
    }

    @Override
    public long getPlaybackStartTime() {
        return 0;
    }

    @Override
    public int getPlaybackDuration() {
        return 0;
    }

    /**
     * Analytics are attributed to the channel; this is null when the programme has no channel.
     */
    @Override
    public String getAnalyticsObjectId() {
        return getChannel() != null ? getChannel().getAnalyticsObjectId() : null;
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return analyticsId;
    }

    /**
     * Returns a new ItvPlayableObject built from this, not an ItvTvAssetObject.
     */
    @Override
    public Playable clone() {
        return new ItvPlayableObject(this);
    }

    /**
     * The parsed flag alone is not the answer: unfinished programmes with a channel defer to that
     * channel.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        return isPlayableDirectly();
    }

    @Override
    public boolean isPlayableDirectly() {
        // a program that has not ended yet depends on its channel when there is one
        if(getEndDateTime() > System.currentTimeMillis() && getChannel() != null) {
            return getChannel().isTechnicallyPlayable();
        }

        // Ended programmes, or ones without a channel, are playable when playback is disabled or
        // the parsed flag is set.
        return isPlaybackDisabled() || technicallyPlayable;
    }

    /* Parcelable Implementation */

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as bytes 1/0 and enums as ordinals; mSeason, analyticsId, genre and
        // credits are not written.
        super.writeToParcel(dest, flags);

        dest.writeString(description);
        dest.writeString(rating);
        dest.writeString(year);
        dest.writeString(trailer);
        dest.writeInt(channelId);
        dest.writeInt(facebookId);
        dest.writeString(seriesId);

        dest.writeByte((byte) (hdContent ? 1 : 0));
        dest.writeByte((byte) (ccContent ? 1 : 0));
        dest.writeByte((byte) (trailerAvailable ? 1 : 0));

        dest.writeInt(scheduledType.ordinal());

        dest.writeString(playbackUrl);
        dest.writeInt(position);
        dest.writeInt(playableId);

        dest.writeByte((byte) (catchupTrickplay ? 1 : 0));
        dest.writeByte((byte) (restartTrickplay ? 1 : 0));
        dest.writeByte((byte) (trickplay ? 1 : 0));

        dest.writeByte((byte) (encrypted ? 1 : 0));
        dest.writeByte((byte) (knownEncryption ? 1 : 0));

        dest.writeByte((byte) (technicallyPlayable ? 1 : 0));

        dest.writeInt(scheduleTiming.ordinal());
    }

    public static final Parcelable.Creator<ItvTvAssetObject> CREATOR = new Parcelable.Creator<ItvTvAssetObject>() {
        @Override
        public ItvTvAssetObject createFromParcel(Parcel in) {
            return new ItvTvAssetObject(in);
        }

        @Override
        public ItvTvAssetObject[] newArray(int size) {
            return new ItvTvAssetObject[size];
        }
    };

    /* Object */

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [description=" + description + ", rating=" + rating + " year="
                + year + ", trailer=" + trailer + ", channelId=" + channelId + ", facebookId=" + facebookId
                + ", seriesId=" + seriesId + ", hdContent=" + hdContent + ", ccContent=" + ccContent
                + ", trailerAvailable=" + trailerAvailable + ", scheduledType=" + scheduledType
                + ", playbackUrl=" + playbackUrl + ", position=" + position + ", playableId=" + playableId
                + ", catchupTrickplay=" + catchupTrickplay + ", restartTrickplay=" + restartTrickplay
                + ", trickplay=" + trickplay + ", encrypted=" + encrypted + ", knownEncryption="
                + knownEncryption + ", technicallyPlayable=" + technicallyPlayable + ", scheduleTiming="
                + scheduleTiming + "]";
    }

	/* SinglePlaybackUrl implementation */

    @Override
    public void getSinglePlaybackUrl(JSONArray alternatives) {
        if(alternatives == null) {
            playbackUrl = "";
            return;
        }

        for(int altIndex = 0, altLen = alternatives.length(); altIndex < altLen; altIndex++) {
            try {
                JSONObject alternative = alternatives.getJSONObject(altIndex);

                if(alternative.has("cuTvUrl")) {
                    String cuTvUrl = alternative.optString("cuTvUrl");

                    if (cuTvUrl.contains(".m3u8")) {
                        playbackUrl = cuTvUrl;
                        // The chosen alternative's encryption flags replace the top-level ones.
                        knownEncryption = alternative.has("encrypted");
                        encrypted = alternative.optBoolean("encrypted");
                        return;
                    }
                }
            } catch (JSONException e) {
                // skip entries that are not objects
            }
        }
    }

    /**
     * Credit and genre setters forward to the helper objects; the JSON constructor hands this
     * instance to CreditsFactory and GenreFactory, which fill them.
     */
    @Override
    public void setHosts(List<ItvPersonObject> hosts) {
        mCreditsImpl.setHosts(hosts);
    }

    @Override
    public void setDirectors(List<ItvPersonObject> directors) {
        mCreditsImpl.setDirectors(directors);
    }

    @Override
    public void setActors(List<ItvPersonObject> actors) {
        mCreditsImpl.setActors(actors);
    }

    @Override
    public void setCastString(String castString) {
        mCreditsImpl.setCastString(castString);
    }

    @Override
    public void setDirectorString(String directorString) {
        mCreditsImpl.setDirectorString(directorString);
    }

    @Override
    public void setGenre(String genre) {
        mGenreImpl.setGenre(genre);
    }

}
