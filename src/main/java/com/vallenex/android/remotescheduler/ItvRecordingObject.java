/*
 * Wraps either a recorded asset (RecAsset) or a scheduled recording task (RecTask) as one
 * recording item of type RECORDING, and moves it between components through a Parcel. The RecItem
 * constructor copies every field from the source item once, fills in all-false parental flags when
 * the source has none, and derives the end time from start and duration. The JSON constructor only
 * turns the JSON into an item through RecFactory and then hands it to that same copy path. The
 * Parcel constructor and writeToParcel must handle the fields in exactly the same order. Several
 * Playable getters return fixed values instead of stored ones.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.RecItem;
import com.vallenex.android.interfaces.TvRecording;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ItvRecordingObject extends ItvTvAssetObject implements TvRecording {

    /**
     * Null for objects built from a RecTask; for non-tasks, a non-empty value ending in m3u8 makes
     * isTechnicallyPlayable return true whatever the session reports.
     */
    private String mPlaybackUrl;
    private String mStartTime;
    private int mDuration;
    private String mDurationString;
    private String mDescription;
    private String mGenre;
    private String mDirector;
    private String mCast;
    private String mRating;
    private String mYear;
    private String mEpisodeTitle;
    private String mChannelName;
    private String mDeviceName;
    private int mPosition;
    private int mPlayableId;
    private int mChannelId;
    /**
     * In the RecItem constructor the end time is computed rather than copied, as the start plus
     * the duration times 1000, so the duration counts seconds when these two values are
     * milliseconds.
     */
    private long mStartDateTime;
    private long mEndDateTime;
    private ScheduleStatus mStatus;
    private boolean mEnabled;
    /**
     * True only when built from a RecTask; tasks get a null playback URL and always count as
     * technically playable.
     */
    private boolean mTask;
    private String mAnalyticsId;
    private String mAnalyticsSubObjectId;
    private boolean mOnNDVR;

    @Override
    public String getDescription() {
        // isRestricted() is inherited; when it holds, callers get an empty string instead of the
        // text, and otherwise they get the stored value, which may be null.
        return isRestricted() ? "" : mDescription;
    }

    /**
     * One shared object with all six parental flags set to false, passed to AssetParentalData for
     * every source item that has no rating data of its own.
     */
    static final JSONObject DEFAULT_PARENTAL = new JSONObject();

    static {
        try {
            // The keys are fixed and the values are booleans; an exception here would be ignored
            // and leave whatever keys were already put.
            DEFAULT_PARENTAL.put("violence", false).put("blockUnrated", false).put("fantasyViolence", false).put("sexRating", false).put("suggestiveDialog", false).put("restricted", false);

        } catch (JSONException e) {}
    }


    @Override
    public boolean isTechnicallyPlayable() {
        // Tasks return true at once. For other items the result is the negation of the session's
        // hasPlayback(), and an m3u8 URL then forces true. Example: hasPlayback() true with URL
        // "a.mp4" gives false, and with "a.m3u8" gives true.
        boolean tplay = true;
        if(!isTask()) {
            try {
                // If the session manager cannot be obtained, tplay keeps its starting value of
                // true.
                tplay = !ItvFusionApp.getInstance(SessionDataManager.class).hasPlayback();
            } catch (InstantiationException e) {}
            if(mPlaybackUrl != null && !"".equalsIgnoreCase(mPlaybackUrl)) {
                tplay = tplay || mPlaybackUrl.endsWith("m3u8");
            }
        }
        return tplay;
    }

    public ScheduleStatus getStatus() {
        return mStatus;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean isTask() {
        return mTask;
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.RECORDING;
    }

    public String getChannelName() {
        return mChannelName;
    }

    @Override
    public String getDeviceName() {
        return mDeviceName;
    }

    public boolean isOnNDVR() {
        return mOnNDVR;
    }

    @Override
    public String getEpisodeTitle() {
        return mEpisodeTitle;
    }

    @Override
    public String getUri() {
        return super.getUri();
    }

    @Override
    public String getPlaybackUrl() {
        return mPlaybackUrl;
    }

    @Override
    public void setPosition(int position) {
        mPosition = position;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public int getPlayableId() {
        return mPlayableId;
    }

    @Override
    public void setPlayable(Playable newPlayable) {
    }

    @Override
    public boolean isTrickplayAllowed() {
        return true;
    }

    @Override
    public boolean hasPlaybackUrl() {
        return mPlaybackUrl != null && !"".equals(mPlaybackUrl);
    }

    @Override
    public long getPlaybackStartTime() {
        // Returns 0 no matter what mStartDateTime is, and getPlaybackDuration does the same no
        // matter what mDuration is.
        return 0;
    }

    @Override
    public int getPlaybackDuration() {
        return 0;
    }

    @Override
    public Playable clone() {
        // Returns this same instance, so calling setPosition on the result also changes the object
        // it came from.
        return this;
    }

    @Override
    public String getAnalyticsObjectId() {
        return mAnalyticsId;
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mAnalyticsSubObjectId;
    }

    @Override
    public long getStartDateTime() {
        return mStartDateTime;
    }

    @Override
    public String getStartTimeString() {
        return mStartTime;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public String getDurationString() {
        return mDurationString;
    }

    @Override
    public String getGenre() {
        return mGenre;
    }

    @Override
    public String getDirector() {
        return mDirector;
    }

    @Override
    public String getCast() {
        return mCast;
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
        return mRating;
    }

    @Override
    public String getYear() {
        return mYear;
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
        return null;
    }

    @Override
    public long getEndDateTime() {
        return mEndDateTime;
    }

    @Override
    public boolean isCurrentlyRunning() {
        return false;
    }

    @Override
    public int getChannelId() {
        return mChannelId;
    }


    /**
     * Builds a recording from a JSON object by first turning it into a recorded asset.
     *
     * @param manager a helping JSON Parser
     * @param json    the JSON object describing the recording
     * @throws InstantiationException when the asset cannot be created
     * @throws JSONException          when the JSON data is invalid
     * @throws ParseException         when a date/time string in the JSON data is invalid
     */
    public ItvRecordingObject(ItvJSONParser<?> manager, JSONObject json) throws InstantiationException, JSONException, ParseException {
        // The parser argument is not used. RecFactory builds an item from the JSON, and the
        // RecItem constructor below copies it, so the declared exceptions come from either step.
        this(RecFactory.createAsset(json));
    }

    /**
     * Empty constructor
     */

    public ItvRecordingObject() {

    }

    /**
     * Restores an instance from a parcel.
     */
    public ItvRecordingObject(Parcel in) {
        // super(in) must read the superclass fields first. The reads below then follow
        // writeToParcel field for field, so adding, removing or moving a field in one place needs
        // the same change in the other.
        super(in);
        mPlaybackUrl = in.readString();
        mStartTime = in.readString();
        mDuration = in.readInt();
        mDurationString = in.readString();
        mDescription = in.readString();
        mGenre = in.readString();
        mDirector = in.readString();
        mCast = in.readString();
        mRating = in.readString();
        mYear = in.readString();
        mEpisodeTitle = in.readString();
        mChannelName = in.readString();
        mDeviceName = in.readString();
        mPosition = in.readInt();
        mPlayableId = in.readInt();
        mChannelId = in.readInt();
        mStartDateTime = in.readLong();
        mEndDateTime = in.readLong();
        // The status travels as its ordinal, so reordering the ScheduleStatus constants breaks
        // parcels built with the old order; an index outside the range throws.
        mStatus = ScheduleStatus.values()[in.readInt()];
        // Booleans travel as one byte each, written as 1 or 0; any nonzero byte reads back as
        // true.
        mEnabled = in.readByte() != 0;
        mTask = in.readByte() != 0;
        mAnalyticsId = in.readString();
        mAnalyticsSubObjectId = in.readString();
        mOnNDVR = in.readByte() != 0;
    }

    /**
     * @param item a recorded asset or a recording task to copy the data from
     */
    public ItvRecordingObject(RecItem item) throws JSONException {
        // If the item is neither a RecAsset nor a RecTask, only the type and the channel are set
        // and every other field keeps its default.
        super(ItvObjectType.RECORDING);

        setChannel(item.getChannel());

        // The asset branch is the only one that copies the playback URL, the position and the
        // playable id.
        if(item instanceof RecAsset) {
            RecAsset rec = (RecAsset) item;
            setExternalSourceType(rec.isNetworkDVR() ? ExternalSourceType.NETWORK_RECORDING : ExternalSourceType.LOCAL_RECORDING);
            this.uri = rec.getUri();
            mPlaybackUrl = rec.getPlaybackUrl();
            mStartTime = rec.getStartTimeString();
            mDuration = rec.getDuration();
            mDurationString = rec.getDurationString();
            mGenre = rec.getGenre();
            mDirector = rec.getDirector();
            mCast = rec.getCast();
            mYear = rec.getYear();
            mPosition = rec.getPosition();
            mPlayableId = rec.getPlayableId();
            this.title = rec.getTitle();
            mEpisodeTitle = rec.getEpisodeTitle();
            mDescription = rec.getDescription();
            mChannelId = rec.getChannelId();
            mStartDateTime = rec.getStartDateTime();
            mChannelName = rec.getChannelName();
            mDeviceName = rec.getDeviceName();
            // The analytics object id is the channel id in text form, for example 42 becomes "42",
            // and the sub-id is the item's own id.
            mAnalyticsId = String.valueOf(rec.getChannelId());
            mAnalyticsSubObjectId = rec.getId();
            mOnNDVR = rec.isNetworkDVR();
            // A missing rating falls back to the all-false DEFAULT_PARENTAL, so getRatingData()
            // below is read only after parentalData has been assigned.
            ParentalControlManager.AssetParentalData rating = rec.getRatingData();
            if(null != rating) {
                parentalData = rating;
            } else {
                parentalData = new ParentalControlManager.AssetParentalData(DEFAULT_PARENTAL);
            }
            mRating = rec.getRating();
            // Flags are appended after a space; a rating "PG" with flags text "V" becomes "PG V",
            // and a null rating becomes the text "null" followed by the flags.
            if(getRatingData().hasFlags()) {
                mRating += (" " + getRatingData().getFlags());
            }
            mStatus = rec.getStatus();
            mEnabled = rec.isEnabled();
            // Example: start 1,000,000 and duration 1800 give 2,800,000. The long literal makes
            // the product long, so durations above about 2.1 million do not overflow an int.
            mEndDateTime = mStartDateTime + (mDuration * 1000L);
            mTask = false;
        } else if(item instanceof RecTask) {
            RecTask rec = (RecTask) item;
            setExternalSourceType(rec.isNetworkDVR() ? ExternalSourceType.NETWORK_RECORDING : ExternalSourceType.LOCAL_RECORDING);
            this.uri = rec.getUri();
            mPlaybackUrl = null;
            mStartTime = rec.getStartTimeString();
            mDuration = rec.getDuration();
            mDurationString = rec.getDurationString();
            mGenre = rec.getGenre();
            mCast = rec.getCast();
            mDirector = rec.getDirector();
            mYear = rec.getYear();
            this.title = rec.getTitle();
            mEpisodeTitle = rec.getEpisodeTitle();
            mDescription = rec.getDescription();
            mChannelId = rec.getChannelId();
            mStartDateTime = rec.getStartDateTime();
            mChannelName = rec.getChannelName();
            mDeviceName = rec.getDeviceName();
            mAnalyticsId = String.valueOf(rec.getChannelId());
            mAnalyticsSubObjectId = rec.getId();
            mOnNDVR = rec.isNetworkDVR();
            ParentalControlManager.AssetParentalData rating = rec.getRatingData();
            if(null != rating) {
                parentalData = rating;
            } else {
                parentalData = new ParentalControlManager.AssetParentalData(DEFAULT_PARENTAL);
            }
            mRating = rec.getRating();
            if(getRatingData().hasFlags()) {
                mRating += (" " + getRatingData().getFlags());
            }
            mStatus = rec.getStatus();
            mEnabled = rec.isEnabled();
            mEndDateTime = mStartDateTime + (mDuration * 1000L);
            mTask = true;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mAnalyticsId, mAnalyticsSubObjectId and mOnNDVR are written last, after the task flag.
        super.writeToParcel(dest, flags);
        dest.writeString(mPlaybackUrl);
        dest.writeString(mStartTime);
        dest.writeInt(mDuration);
        dest.writeString(mDurationString);
        dest.writeString(mDescription);
        dest.writeString(mGenre);
        dest.writeString(mDirector);
        dest.writeString(mCast);
        dest.writeString(mRating);
        dest.writeString(mYear);
        dest.writeString(mEpisodeTitle);
        dest.writeString(mChannelName);
        dest.writeString(mDeviceName);
        dest.writeInt(mPosition);
        dest.writeInt(mPlayableId);
        dest.writeInt(mChannelId);
        dest.writeLong(mStartDateTime);
        dest.writeLong(mEndDateTime);
        // Needs a non-null mStatus, because ordinal() is called on it; objects from the empty
        // constructor have none.
        dest.writeInt(mStatus.ordinal());
        dest.writeByte((byte) (mEnabled ? 1 : 0));
        dest.writeByte((byte) (mTask ? 1 : 0));
        dest.writeString(mAnalyticsId);
        dest.writeString(mAnalyticsSubObjectId);
        dest.writeByte((byte) (mOnNDVR ? 1 : 0));
    }

    /**
     * Android rebuilds instances from a parcel through this static field, and createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<ItvRecordingObject> CREATOR = new Parcelable.Creator<ItvRecordingObject>() {
        @Override
        public ItvRecordingObject createFromParcel(Parcel in) {
            return new ItvRecordingObject(in);
        }

        @Override
        public ItvRecordingObject[] newArray(int size) {
            return new ItvRecordingObject[size];
        }
    };

}
