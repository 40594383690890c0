/*
 * Holds the current user's parental control settings and decides whether an item may be shown.
 * UserParentalData is read from the user's settings JSON. AssetParentalData is read from an item's
 * rating JSON and can be passed between components as a Parcelable. Response carries a yes/no
 * verdict and an expiry time. getPermissions combines an item's restricted and adult flags with
 * the session's unlock state; unlock sets that state when the PIN matches the session's unlock
 * string, lock clears it, and disable sets it for good so later lock calls only log. instantiate
 * builds the one manager and hands it to ItvFusionApp.onSingletonInstantiated.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class holds parental control data for the current user and checks permission of given rating information
 */
public class ParentalControlManager implements Singleton {

    /**
     * Local class used to hold user parental control settings.
     */
    public static class UserParentalData {
        private boolean violence;
        private boolean fantasyViolence;
        private boolean sexRating;
        private boolean language;
        private boolean suggestiveDialog;
        private int tvRating;
        private int movieRating;
        private boolean blockUnrated;

        /**
         * The json must be non-null here, unlike AssetParentalData, which accepts null. Missing
         * keys read as false or 0.
         */
        protected UserParentalData(final  boolean parentalControlDefault, final JSONObject json) {
            violence = json.optBoolean("violence");
            // Unrated items are blocked only when parentalControlDefault is true and the JSON's
            // blockUnrated is true or absent. With parentalControlDefault false, the user never
            // blocks unrated items, whatever the JSON says.
            blockUnrated = parentalControlDefault && json.optBoolean("blockUnrated", true);
            fantasyViolence = json.optBoolean("fantasyViolence");
            sexRating = json.optBoolean("sexRating");
            language = json.optBoolean("language");
            suggestiveDialog = json.optBoolean("suggestiveDialog");
            tvRating = json.optInt("tvRating");
            movieRating = json.optInt("movieRating");
        }

        @Override
        public String toString() {
            JSONObject j = new JSONObject();
            try  {
                j.put("violence", violence);
                j.put("blockUnrated", blockUnrated);
                j.put("fantasyViolence", fantasyViolence);
                j.put("sexRating", sexRating);
                j.put("language", language);
                j.put("suggestiveDialog", suggestiveDialog);
                j.put("tvRating", tvRating);
                j.put("movieRating", movieRating);
            } catch (JSONException e) {
                // On a JSONException the text is still returned, holding only the keys put before
                // the failure.
                ItvLog.w(TAG, "Cannot construct string for user parental data");
            }
            return "UserParentalData: " + j.toString();
        }
    }

    /**
     * Local class used to hold asset parental control settings.
     */ 
    public static class AssetParentalData implements Parcelable {
        /**
         * The Parcel constructor looks the type up in values() by the ordinal that writeToParcel
         * stored, so both ends must share this constant order.
         */
        private enum RatingType { TV, MOVIE, CHANNEL_TV, CHANNEL_MOVIE }
        
        private boolean violence;
        private boolean fantasyViolence;
        private boolean sexRating;
        private boolean language;
        private boolean suggestiveDialog;
        private int tvRating;
        private int movieRating;
        private RatingType ratingType;
        private String rating;
        private String flags; // content flags, only filled for TV rating types
        private boolean restricted;

        /**
         * Unlike UserParentalData, this reads the ids from the "tvRatingId" and "movieRatingId"
         * keys.
         */
        public AssetParentalData(JSONObject json) {
            // flags starts empty so hasFlags is false when json is null or the type is not TV.
            // ratingType starts as MOVIE; every other field keeps its default value, and rating
            // stays null.
            flags = "";
            ratingType = RatingType.MOVIE;
            if (json != null) {
                violence = json.optBoolean("violence");
                fantasyViolence = json.optBoolean("fantasyViolence");
                sexRating = json.optBoolean("sexRating");
                language = json.optBoolean("language");
                suggestiveDialog = json.optBoolean("suggestiveDialog");
                tvRating = json.optInt("tvRatingId");
                movieRating = json.optInt("movieRatingId");
                restricted = json.optBoolean("restricted", false);
                // The name is matched case-sensitively. A ratingType string that is not one of the
                // four constant names makes valueOf throw IllegalArgumentException, and the
                // constructor fails.
                ratingType = RatingType.valueOf(json.optString("ratingType", "MOVIE"));
                if ((ratingType == RatingType.TV) || (ratingType == RatingType.CHANNEL_TV)) {
                    // The letters are appended in the fixed order S, L, V, F, D, whatever the JSON
                    // key order. For example, a TV item with sexRating and violence set gets flags
                    // "SV".
                    if (sexRating) flags += "S";
                    if (language) flags += "L";
                    if (violence) flags += "V";
                    if (fantasyViolence) flags += "F";
                    if (suggestiveDialog) flags += "D";
                }
                // If "rating" is missing, optString yields an empty string; with flags "SV" the
                // result is then " SV".
                rating = json.optString("rating");
                // For example, rating "TV-14" with flags "SV" becomes "TV-14 SV". MOVIE and
                // CHANNEL_MOVIE items never get flags, so their rating is left unchanged.
                if (hasFlags()) {
                    rating = rating + " " + flags;
                }
            }
        }
        
        /**
         * For Parcelable interface
         */
        public AssetParentalData(Parcel in) {
            // The reads must follow the exact order of writeToParcel: six booleans as bytes, the
            // two rating ints, rating, flags, then the type ordinal.
            violence = in.readByte() != 0;
            fantasyViolence = in.readByte() != 0;
            sexRating = in.readByte() != 0;
            language = in.readByte() != 0;
            suggestiveDialog = in.readByte() != 0;
            restricted = in.readByte() != 0;
            tvRating = in.readInt();
            movieRating = in.readInt();
            // rating is read back as stored, including any flag suffix.
            rating = in.readString();
            flags = in.readString();
            ratingType = AssetParentalData.RatingType.values()[in.readInt()];
        }
        
        public boolean isRestricted() {
            return restricted;
        }

        public boolean hasFlags() {
            return !flags.equals("");
        }

        public String getFlags() {
            return flags;
        }

        public String getRating() {
            return rating;
        }

        @Override
        public String toString() {
            // rating, flags and ratingType are left out of this text.
            JSONObject j = new JSONObject();
            try  {
                j.put("violence", violence);
                j.put("fantasyViolence", fantasyViolence);
                j.put("sexRating", sexRating);
                j.put("language", language);
                j.put("suggestiveDialog", suggestiveDialog);
                j.put("tvRating", tvRating);
                j.put("movieRating", movieRating);
                j.put("restricted", restricted);
            } catch (JSONException e) {
                ItvLog.w(TAG, "Cannot construct string for asset parental data");
            }
            return "AssetParentalData: " + j.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int _flags) {
            dest.writeByte((byte)(violence ? 1 : 0));
            dest.writeByte((byte)(fantasyViolence ? 1 : 0));
            dest.writeByte((byte)(sexRating ? 1 : 0));
            dest.writeByte((byte)(language ? 1 : 0));
            dest.writeByte((byte)(suggestiveDialog ? 1 : 0));
            dest.writeByte((byte)(restricted ? 1 : 0));
            dest.writeInt(tvRating);
            dest.writeInt(movieRating);
            dest.writeString(rating);
            dest.writeString(flags);
            dest.writeInt(ratingType.ordinal());
        }

        public static final Parcelable.Creator<AssetParentalData> CREATOR = new Parcelable.Creator<AssetParentalData>() {
            public AssetParentalData createFromParcel(Parcel in) {
                return new AssetParentalData(in);
            }

            public AssetParentalData[] newArray(int size) {
                return new AssetParentalData[size];
            }
        };
    }

    private static final String TAG = ParentalControlManager.class.getSimpleName();
    /**
     * getPermissions sets expireTime to -1 except for TV_SCHEDULE items that are TvProgram
     * instances, which get a computed end time.
     */
    public static class Response implements Parcelable {
        private boolean allowed;
        private long expireTime;

        public Response(boolean allowed, long expireTime) {
            this.allowed = allowed;
            this.expireTime = expireTime;
        }

        /**
         * For Parcelable interface
         */
        public Response(Parcel in) {
            allowed = in.readByte() != 0;
            expireTime = in.readLong();
        }

        public boolean isAllowed() {
            return allowed;
        }

        public long getExpireTime() {
            return expireTime;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte)(allowed ? 1 : 0));
            dest.writeLong(expireTime);
        }

        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            public Response[] newArray(int size) {
                return new Response[size];
            }
        };
    }

    private UserParentalData userRating;
    /**
     * Set only by disable() and never cleared here, so it lasts for the life of the manager.
     */
    private boolean mDisabled;
    /**
     * Set by a matching PIN or by disable(), and cleared only by lock() while not disabled.
     */
    private boolean mParentalUnlocked;

    protected ParentalControlManager(final boolean parentalControlDefault, final JSONObject userRatingJson) {
        userRating = new UserParentalData(parentalControlDefault, userRatingJson);
        mParentalUnlocked = false;
    }

    public static void instantiate (boolean parentalControlDefault, JSONObject parentalData, ItvFusionApp app) {
        // Only the two parental values are used to build the manager.
        ItvFusionApp.onSingletonInstantiated(new ParentalControlManager(parentalControlDefault, parentalData));
    }

    @Override
    public void cleanup() {}


    @Override
    public Class<? extends Singleton> hashClass() {
        // Returns the runtime class, so a subclass reports its own class rather than
        // ParentalControlManager.
        return this.getClass();
    }

    /**
     * Is NOT RATED assets are allowed by user
     */
    public boolean isNotRatedAllowed(){
        // This reads only the user setting and ignores the unlock state, unlike the null branch of
        // getPermissions.
        return !userRating.blockUnrated;     
    }

    /**
     * Permanently disable parental control for the session
     */
    public void disable() {
        mDisabled = true;
        mParentalUnlocked = true;
    }

    /**
     * Check if parental control is permanently disabled for the session
     * @return parental control permanent disabled status
     */
    public boolean isDisabled() {
        return mDisabled;
    }

    /**
     * @return Parental response
     */
    public Response getPermissions(final ParentalyRestricted itvObject){
        boolean isAllowed = true;
        long expireDateTime = -1;
        Response response = null;
        // A null item is handled as unrated content. It is allowed if the user does not block
        // unrated items or the session is unlocked, and it gets a fresh Response with expiry -1.
        if(itvObject == null) {
            isAllowed = !userRating.blockUnrated || mParentalUnlocked;
            response = new Response(isAllowed, expireDateTime);
            return response;
        }

        // A type without a case falls to default and keeps isAllowed true.
        switch(itvObject.getType()){
        case ASSET:
        case BUNDLE:
            isAllowed = !itvObject.getRatingData().isRestricted() || mParentalUnlocked;
            break;
        case TV_CHANNEL:
            isAllowed = !itvObject.isAdult() || mParentalUnlocked;
            break;
        case TV_SCHEDULE:
            // && binds tighter than ||, so this reads (not restricted and not adult) or unlocked.
            // A restricted, non-adult program is therefore refused while locked and allowed once
            // unlocked.
            isAllowed = !itvObject.getRatingData().isRestricted() && !itvObject.isAdult() || mParentalUnlocked;
            if (itvObject instanceof TvProgram){
                // The duration is multiplied by 1000 before it is added. For example, start
                // 1,000,000 and duration 1800 give expireTime 2,800,000.
                expireDateTime= ((TvProgram)itvObject).getStartDateTime() + ((TvProgram)itvObject).getDuration()*1000;
            }
            break;
        case MOVIE:
        case SEASON:
        case EPISODE:
            isAllowed = !itvObject.getRatingData().isRestricted() || mParentalUnlocked;
            break;
        case RECORDING:
            isAllowed = (!itvObject.getRatingData().isRestricted() && !itvObject.isAdult()) || mParentalUnlocked;
            break;
        default:
            break;
        }
        // The item supplies the Response object, and its fields are overwritten here instead of
        // building a new one. Writing the private fields directly works because Response is nested
        // in this class.
        response = itvObject.getParentalResponseObject();
        response.allowed = isAllowed;
        response.expireTime = expireDateTime;
        return response;
    }

    /**
     * Checks the given parental PIN and unlocks parental control if it matches
     * @param pin PIN to check
     * @return true if parental control is disabled or unlocked, false otherwise
     */
    public boolean unlock(String pin) {
        // When disabled, any PIN, even a wrong one, succeeds without being compared.
        if (mDisabled) {
            ItvLog.i(TAG, "disabled");
            return true;
        }
        // A null pin throws NullPointerException here. A wrong PIN does not relock, so if the
        // session is already unlocked, a wrong PIN still returns true.
        if (pin.equals(SessionDataManager.getInstance().getParentalUnlockString())) {
            mParentalUnlocked = true;
        }
        ItvLog.d(TAG, mParentalUnlocked ? "unlock successful" : "wrong PIN, locked");
        return mParentalUnlocked;
    }

    public void lock() {
        // While disabled, the session stays unlocked, because disable() set mParentalUnlocked and
        // this returns before clearing it.
        if (mDisabled) {
            ItvLog.i(TAG, "disabled");
            return;
        }
        mParentalUnlocked = false;
        ItvLog.d(TAG, "explicitly locked");
    }
    
    public boolean isLocked() {
        // After disable() this always returns false.
        return !mParentalUnlocked;
    }
    

}
