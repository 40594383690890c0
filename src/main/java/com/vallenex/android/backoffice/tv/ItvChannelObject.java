/*
 * Models one live TV channel, built from a backend JSON object, rebuilt from a Parcel, or created
 * empty. The JSON constructor reads the stream URL, the ids, the channel number, the call sign and
 * the rule flags, and marks the channel playable on its own only when its URL is non-empty. The
 * playability checks combine that flag with the encryption flag and the inherited transcoder,
 * playback and decryption switches. writeToParcel and the Parcel constructor must keep the same
 * field order, and setPlayable lets another Playable overwrite the URL, the position and the
 * encryption flag.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

public class ItvChannelObject extends ItvCommonObject implements Playable, TvChannel {

    private String playbackUrl;
    private int playableId;
    private int channelId;
    private String channelNumber;
    private int channelIntNumber;
    private String callSign;

    private int position;

    private int startTime;

    private int duration;
    private String analyticsId;
    private boolean ndvrEnabled;
    private boolean catchupEnabled;
    private boolean adult;
    private boolean encrypted;
    /**
     * Records whether the JSON carried an encrypted key at all, so a channel reported as not
     * encrypted can be told apart from one whose encryption is unknown.
     */
    private boolean knownEncryption;

    private final static String TAG = ItvChannelObject.class.getSimpleName();

    public static final Parcelable.Creator<ItvChannelObject> CREATOR = new Parcelable.Creator<ItvChannelObject>() {
        @Override
        public ItvChannelObject createFromParcel(Parcel in) {
            return new ItvChannelObject(in);
        }

        @Override
        public ItvChannelObject[] newArray(int size) {
            return new ItvChannelObject[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them; moving one read without the
     * matching write shifts every later value.
     */
    public ItvChannelObject(Parcel in) {
        super(in);
        playbackUrl = in.readString();
        playableId = in.readInt();
        channelId = in.readInt();
        channelNumber = in.readString();
        position = in.readInt();
        callSign = in.readString();
        startTime = in.readInt();
        duration = in.readInt();
        analyticsId = in.readString();
        technicallyPlayable = in.readByte() != 0;
        catchupEnabled = in.readByte() != 0;
        ndvrEnabled = in.readByte() != 0;
        encrypted = in.readByte() != 0;
        knownEncryption = in.readByte() != 0;
    }

    /**
     * Strings start as empty text rather than null, so hasPlaybackUrl and its equals check work on
     * an empty channel.
     */
    public ItvChannelObject() {
        super(ItvObjectType.TV_CHANNEL);
        playbackUrl = "";
        callSign = "";
        playableId = 0;
        channelId = 0;
        channelNumber = "";
        analyticsId = "";
    }

    public ItvChannelObject(ItvJSONParser<?> parser, JSONObject in) {
        super(parser, in);
        // Trimming makes a URL of only spaces count as empty, which leaves the channel not
        // directly playable.
        playbackUrl = parser.getString(in, "hlsUrl").trim();

        // playableId, channelId and analyticsId all come from the same contentId key, the last one
        // as text.
        playableId = parser.getInt(in, "contentId");
        // When both keys are present, channelDotNumber is used instead of number.
        if (in.has("channelDotNumber")) {
            channelNumber = parser.getString(in, "channelDotNumber");
        } else {
            channelNumber = parser.getString(in, "number");
        }
        // the integer channel number is the leading run of digits
        final int l = channelNumber.length();
        // i starts at the full length, so an all-digit number such as "102" is parsed whole; a
        // digit run beyond the int range makes Integer.valueOf throw NumberFormatException.
        int i=l;
        for (int pos = 0; pos < l; pos++) {
            char c = channelNumber.charAt(pos);
            if(c < '0' || c > '9'){
                i = pos;
                break;
            }
        }
        // Only the leading digits are parsed, so "5.1" gives 5 and "12A" gives 12; a number with
        // no leading digit gives 0.
        channelIntNumber = i > 0 ? Integer.valueOf(channelNumber.substring(0, i)) : 0;
        channelId = parser.getInt(in, "contentId");
        callSign = parser.getString(in, "callSign");
        analyticsId = parser.getString(in, "contentId");
        // Inherited flag that is true only when a stream URL was supplied; isPlayableDirectly
        // reads it.
        technicallyPlayable = !playbackUrl.equals("");

        ndvrEnabled = parser.getBoolean(in, new String[]{"channelRules", "networkRecordable"});
        knownEncryption = in.has("encrypted");
        encrypted = parser.getBoolean(in, new String[]{"encrypted"});
        
        catchupEnabled = parser.getBoolean(in, new String[]{"channelRules", "catchupTv"});

        adult = parser.getBoolean(in, new String[]{"adult"});
    }

    @Override
    public int getChannelId() {
        return channelId;
    }

    @Override
    public String getPlaybackUrl() {
        return playbackUrl;
    }

    @Override
    public void setPosition(int position) {
        ItvLog.d("Anal Channel", "Object set position to " + position);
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
    public String getCallSign() {
        return callSign;
    }

    @Override
    public boolean isTrickplayAllowed() {
        return true;
    }

    @Override
    public long getPlaybackStartTime() {
        return startTime;
    }

    @Override
    public int getPlaybackDuration() {
        return duration;
    }

    @Override
    public Playable clone() {
        // The copy is a new ItvPlayableObject built from this channel, not another
        // ItvChannelObject.
        return new ItvPlayableObject(this);
    }

    public String getAnalyticsObjectId() {
        return analyticsId;
    }

    public String getAnalyticsSubObjectId() {
        return null;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // A channel with an available transcoder counts as playable even when it cannot be played
        // directly.
        return isTranscoderAvailable() || isPlayableDirectly();
    }

    @Override
    public boolean isPlayableDirectly() {
        // Encryption combined with disabled decryption always blocks; otherwise disabled playback
        // or a URL is enough, e.g. encrypted=true, decryption disabled=false, URL present gives
        // true.
        return !(isEncrypted() && isDecryptionDisabled()) && (isPlaybackDisabled() || technicallyPlayable);
    }

    public boolean isCatchupEnabled() {
        return catchupEnabled;
    }

    public boolean isAdult() {
        return adult;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public int getChannelIntNumber() {
        return channelIntNumber;
    }

    @Override
    public boolean isEncryptionKnown() {
        return knownEncryption;
    }

    @Override
    public boolean isBookmarkSupported() {
        return false;
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.CH_LOGO;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(playbackUrl);
        dest.writeInt(playableId);
        dest.writeInt(channelId);
        dest.writeString(channelNumber);
        dest.writeInt(position);
        dest.writeString(callSign);
        dest.writeInt(startTime);
        dest.writeInt(duration);
        dest.writeString(analyticsId);
        dest.writeByte((byte) (technicallyPlayable ? 1 : 0));
        dest.writeByte((byte) (catchupEnabled ? 1 : 0));
        dest.writeByte((byte) (ndvrEnabled ? 1 : 0));
        dest.writeByte((byte) (encrypted ? 1 : 0));
        dest.writeByte((byte) (knownEncryption ? 1 : 0));
    }

    @Override
    public boolean hasPlaybackUrl() {
        return !playbackUrl.equals("");
    }

    @Override
    public boolean isNDVREnabled() {
        return ndvrEnabled;
    }

    @Override
    public void setPlayable(Playable newPlayable) {
        playbackUrl = newPlayable.getPlaybackUrl();
        position = newPlayable.getPosition();
        encrypted = newPlayable.isEncrypted();
    }
}
