package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

/**
 * A basic ITv object. Allows configuration of all common fields specified in {@link ItvCommonObject}
 */
public class ItvPlayableObject extends ItvCommonObject implements Playable, Cloneable {


    /**
     * Current playback position.
     */
    private int position;

    /**
     * The uri from which the pointed resource can be streamed.
     */
    private String playbackUrl;

    /**
     * Whether trickplay is allowed for this object.
     * Set to true when constructing {@link ItvPlayableObject#ItvPlayableObject(String, int)}.
     */
    private boolean trickplay;

    /**
     * The playable id of this object.
     */
    private int playableId;

    /**
     * The time in milliseconds at which playback was started on the last startPlayback() call.
     */
    private long startTime;

    /**
     * Accumulated playback duration in milliseconds.
     */
    private int duration;

    /**
     * A string variable to identify this object in analytics context
     */
    private String analyticsObjectId;
    /**
     * A string variable to identify a sub-item of this object in analytics context
     */
    private String analyticsSubObjectId;
    /**
     * If this object is considered encrypted.
     */
    private boolean encrypted;
    /**
     * Determines if this object supports bookmarking
     */
    private boolean bookmarkSupported;
    /**
     * Whether the encryption state of this object is known
     */
    private boolean knownEncryption;



    public ItvPlayableObject(ItvObjectType type) {
        super(type);

    }

    public ItvPlayableObject(ItvJSONParser<?> parser, JSONObject jsonRoot) {
        super(parser, jsonRoot);

    }


    public ItvPlayableObject(String uri, int position) {
        this.uri = uri;
        this.position = position;
        trickplay = true;
        playableId = -1;
        type = ItvObjectType.GENERIC;
        // -1 marks playback as not started; stopPlayback() only accumulates when startTime is
        // positive.
        startTime = -1;
        // Starting at -1 means the first accumulated session is one millisecond short; e.g. a 5000
        // ms play stores 4999.
        duration = -1;
        title = "";
        analyticsObjectId = null;
        analyticsSubObjectId = null;
        knownEncryption = true;
    }

    /**
     * @param playable - The Playable object whose values are copied into this object
     */
    public ItvPlayableObject(Playable playable) {
        setPlayable(playable);
    }


    @Override
    public String getUri() {
        return uri;
    }

    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }

    @Override
    public String getPlaybackUrl() {
        return playbackUrl;
    }

    @Override
    public int getPosition() {
        return position;
    }

    /**
     * @return the playable id of this object
     */
    @Override
    public int getPlayableId() {
        return playableId;
    }

    /**
     * Sets all playback related parameters of this object to those of the given Playable object.
     *
     * @param playable the Playable object whose values are copied into this object
     */
    @Override
    public final void setPlayable(Playable playable) {
        uri = playable.getUri();
        playbackUrl = playable.getPlaybackUrl();
        position = playable.getPosition();
        trickplay = playable.isTrickplayAllowed();
        playableId = playable.getPlayableId();
        type = playable.getType();
        startTime = playable.getPlaybackStartTime();
        // The value copied is in seconds, so it is converted to milliseconds for this field.
        duration = playable.getPlaybackDuration() * 1000;
        title = playable.getTitle();
        analyticsObjectId = playable.getAnalyticsObjectId();
        analyticsSubObjectId = playable.getAnalyticsSubObjectId();
        encrypted = playable.isEncrypted();
        bookmarkSupported = playable.isBookmarkSupported();
        knownEncryption = playable.isEncryptionKnown();
        setExternalSourceType(playable.getExternalSourceType());
    }

    @Override
    public boolean isTrickplayAllowed() {
        return trickplay;
    }

    @Override
    public void setPosition(int position) {
        ItvLog.d("Anal Playable", "Object set position to " + position);

        this.position = position;
    }

    @Override
    public ItvObjectType getType() {
        return type;
    }

    @Override
    public ItvPlayableObject clone() {
        return new ItvPlayableObject(this);
    }

    @Override
    public long getPlaybackStartTime() {
        return startTime;
    }

    @Override
    public int getPlaybackDuration() {
        // The value is stored in milliseconds and returned in whole seconds; e.g. 4999 ms gives 4,
        // and the initial -1 gives 0.
        return duration / 1000;
    }

    public void startPlayback() {
        startTime = System.currentTimeMillis();
        ItvLog.d("Anal_playable stop playback", "start called");
    }

    public void stopPlayback() {
        if (startTime > 0) {
            long currentTime = System.currentTimeMillis();
            // Each start/stop pair adds its elapsed time, so repeated sessions add up. Calling
            // start twice without a stop drops the first session.
            duration += (currentTime - startTime);
            startTime = -1;
            ItvLog.d("Anal_playable stop playback", "stop called " + duration);
        } else {
            ItvLog.d("Anal_playable stop playback", "stop called without start");
        }
    }

    @Override
    public boolean hasPlaybackUrl() {
        return (playbackUrl != null && !playbackUrl.equals(""));
    }

    @Override
    public String getAnalyticsObjectId() {
        return analyticsObjectId;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public boolean isBookmarkSupported() {
        return bookmarkSupported;
    }

    @Override
    public boolean isEncryptionKnown() {
        return knownEncryption;
    }

    @Override
    public String toString() {
        return "ItvPlayableObject [position=" + position + ", playbackUrl=" + playbackUrl + ", trickplay=" + trickplay + ", playableId=" + playableId + ", analyticsId=" + analyticsObjectId + ", startTime=" + startTime
                + ", duration=" + duration + ", encrypted=" + encrypted + ", bookmarkSupported=" + bookmarkSupported + ", knownEncryption=" + knownEncryption + "]";
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return analyticsSubObjectId;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return true;
    }

    @Override
    public boolean isPlayableDirectly() {
        return true;
    }

    public void setEncription(boolean encrypted) {
        // Setting encryption marks the state as known; the other constructors leave
        // knownEncryption false unless it is copied.
        this.knownEncryption = true;
        this.encrypted = encrypted;
    }


}
