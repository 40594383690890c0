/*
 * Pairs a TV channel with one program so both can travel as a single object that is both a
 * TvChannel and a ChannelScheduleCarrier. Every channel method forwards straight to the wrapped
 * channel, so changes made through setUri, setPosition or setPlayable land on that shared channel
 * object and are seen by anyone else holding it. The program is only stored and handed back by
 * getSchedule. Parcelling and cloning also forward to the channel, so their results carry the
 * channel's data alone.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

public class ItvChannelWithSchedule implements TvChannel, ChannelScheduleCarrier {

    private TvChannel mChannel;
    private TvProgram mSchedule;

    /**
     * Neither argument is checked; with a null channel every forwarding method throws
     * NullPointerException, while a null schedule is simply returned by getSchedule.
     */
    public ItvChannelWithSchedule(TvChannel channel, TvProgram schedule) {
        mChannel = channel;
        mSchedule = schedule;
    }

    @Override
    public int getChannelId() {
        return mChannel.getChannelId();
    }

    @Override
    public String getCallSign() {
        return mChannel.getCallSign();
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return mChannel.getExternalSourceType();
    }

    @Override
    public boolean isEncrypted() {
        return mChannel.isEncrypted();
    }

    @Override
    public boolean isBookmarkSupported() {
        return mChannel.isBookmarkSupported();
    }

    @Override
    public boolean isEncryptionKnown() {
        return mChannel.isEncryptionKnown();
    }

    /**
     * The answer follows the wrapped channel's own rules; for an ItvChannelObject that means an
     * available transcoder or direct playability.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        return mChannel.isTechnicallyPlayable();
    }

    @Override
    public boolean isMarkedAsRestricted() {
        return mChannel.isMarkedAsRestricted();
    }

    @Override
    public void setUri(String uri) {
        // Mutates the wrapped channel itself, not a copy held by this wrapper.
        mChannel.setUri(uri);
    }

    @Override
    public String getUri() {
        return mChannel.getUri();
    }

    @Override
    public String getThumbnail() {
        return mChannel.getThumbnail();
    }

    @Override
    public ItvCommonObject.Image getImage(ImageUsage usage) {
        return mChannel.getImage(usage);
    }

    @Override
    public String getTitle() {
        return mChannel.getTitle();
    }

    @Override
    public String getDescription() {
        return mChannel.getDescription();
    }

    @Override
    public ItvObjectType getType() {
        return mChannel.getType();
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return mChannel.getParentalResponseObject();
    }

    @Override
    public boolean isRestricted() {
        return mChannel.isRestricted();
    }

    @Override
    public boolean isAdult() {
        return mChannel.isAdult();
    }

    @Override
    public String getContentId() {
        return mChannel.getContentId();
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return mChannel.getDefaultImageUsage();
    }

    @Override
    public ItvCommonObject.Image getImage() {
        return mChannel.getImage();
    }

    @Override
    public boolean hasImage(ImageUsage usage) {
        return mChannel.hasImage(usage);
    }

    @Override
    public boolean hasDefaultImage() {
        return mChannel.hasDefaultImage();
    }

    @Override
    public String getChildren() {
        return mChannel.getChildren();
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mChannel.getAnalyticsSubObjectId();
    }

    @Override
    public boolean isTranscoderAvailable() { return mChannel.isTranscoderAvailable(); }

    @Override
    public boolean isPlaybackDisabled() { return mChannel.isPlaybackDisabled(); }

    @Override
    public boolean isDecryptionDisabled() { return mChannel.isDecryptionDisabled(); }

    @Override
    public boolean isPlayableDirectly() { return mChannel.isPlayableDirectly(); }

    @Override
    public int describeContents() {
        // Reports the wrapped channel's contents, so the wrapper adds nothing of its own to the
        // description.
        return mChannel.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the channel is written, so a reader of this parcel gets the channel's fields back
        // and no schedule.
        mChannel.writeToParcel(dest, flags);
    }

    @Override
    public String getChannelNumber() { return mChannel.getChannelNumber(); }

    @Override
    public int getChannelIntNumber() { return mChannel.getChannelIntNumber(); }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() { return mChannel.getRatingData(); }

    @Override
    public boolean isCatchupEnabled() { return mChannel.isCatchupEnabled(); }

    @Override
    public boolean isNDVREnabled() { return mChannel.isNDVREnabled(); }

    @Override
    public String getPlaybackUrl() { return mChannel.getPlaybackUrl();  }

    /**
     * The position is stored on the wrapped channel, so it persists after the wrapper is
     * discarded.
     */
    @Override
    public void setPosition(int position) { mChannel.setPosition(position); }

    @Override
    public int getPosition() { return mChannel.getPosition(); }

    @Override
    public int getPlayableId() { return mChannel.getPlayableId(); }

    @Override
    public void setPlayable(Playable newPlayable) { mChannel.setPlayable(newPlayable); }

    @Override
    public boolean isTrickplayAllowed() { return mChannel.isTrickplayAllowed(); }

    @Override
    public boolean hasPlaybackUrl() { return mChannel.hasPlaybackUrl(); }

    @Override
    public long getPlaybackStartTime() { return mChannel.getPlaybackStartTime(); }

    @Override
    public int getPlaybackDuration() { return mChannel.getPlaybackDuration(); }

    /**
     * The clone comes from the channel alone, so the paired program is not part of the result.
     */
    @Override
    public Playable clone() { return mChannel.clone(); }

    @Override
    public String getAnalyticsObjectId() { return mChannel.getAnalyticsObjectId(); }

    @Override
    public TvProgram getSchedule() {
        // Returns the program given to the constructor; the wrapper never replaces it.
        return mSchedule;
    }

    @Override
    public TvChannel getChannel() {
        // Returns the same instance that was wrapped, so callers can reach it without going
        // through the wrapper.
        return mChannel;
    }
}
