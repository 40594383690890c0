/*
 * Builds a full season from one JSON object on top of the lightweight season item. Credits and
 * genres go through their factories, which receive this object, and the "episodes" array is parsed
 * into lightweight episode items rather than full episodes. The VideoDetails accessors return the
 * stored genre, director and cast strings or fixed values, and the rating is read from the
 * inherited rating data.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.interfaces.Credits;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItvTvSeasonObject extends ItvTvSeasonItemObject implements TvSeason, VideoDetails, Credits {
    private final NumberedItem[] mEpisodes;
    
    private List<ItvPersonObject> mDirectors;
    private List<ItvPersonObject> mActors;
    private List<ItvPersonObject> mHosts;        
    
    private String mCastString = "";
    private String mDirectorsString = "";
    private String mGenreString = "";

    /**
     * Credits and genres are applied only when their keys are present; otherwise the cast,
     * director and genre strings stay empty.
     */
    public ItvTvSeasonObject(ItvJSONParser<?> parser, JSONObject o) {
        super(parser, o);
        
        if (parser.has(o, "credits")) {
            CreditsFactory.setCredits(this, parser, o);
        }
        if (parser.has(o, "genres")) {
            GenreFactory.setGenre(this, parser, o);
        }
        
        // Each element is parsed as an ItvTvEpisodeItemObject, so a season holds numbered episode
        // entries without the sources, credits and description that a full ItvTvEpisodeObject
        // reads.
        JSONArray array = parser.getJSONArray(o, "episodes", "episode");
        ItvList<ItvTvEpisodeItemObject> list = new ItvList<ItvTvEpisodeItemObject>();
        list.parseFromJSONArray(array, ItvTvEpisodeItemObject.class);
        mEpisodes = list.toCastArray(ItvTvEpisodeItemObject.class);
    }
    
    /**
     * Returns the internal array itself; callers see the same elements that were parsed in the
     * constructor.
     */
    @Override
    public NumberedItem[] getEpisodes() {
        return mEpisodes;
    }

    @Override
    public long getStartDateTime() {
        return 0;
    }

    @Override
    public String getStartTimeString() {
        return null;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public String getDurationString() {
        return null;
    }

    @Override
    public String getGenre() {
        return mGenreString;
    }

    @Override
    public String getDirector() {
      return mDirectorsString;
    }

    @Override
    public String getCast() {
        return mCastString;
    }

    @Override
    public boolean isHD() {
        return false;
    }

    @Override
    public boolean isCC() {
        return false;
    }

    /**
     * Rating comes from the inherited rating data instead of a field of its own, unlike the
     * episode and movie classes, which read "parentalLevel" themselves.
     */
    @Override
    public String getRating() {
        return getRatingData().getRating();
    }

    @Override
    public String getYear() {
        return null;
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
    public void setHosts(List<ItvPersonObject> hosts) {
      mHosts = hosts;
    }

    @Override
    public void setDirectors(List<ItvPersonObject> directors) {
      mDirectors = directors;
    }

    @Override
    public void setActors(List<ItvPersonObject> actors) {
        mActors = actors;
    }

    @Override
    public void setCastString(String cast) {
        mCastString = cast;
    }

    @Override
    public void setDirectorString(String directors) {
      mDirectorsString = directors;        
    }

    @Override
    public void setGenre(String genre) {
        mGenreString = genre;
    }

    @Override
    public String getEpisodeTitle() {
        //we do not have episodeTitle here, returning empty string
        return "";
    }    
}
