/*
 * Builds a TV episode from one JSON object. The constructor reads the episode's own text and
 * number fields, takes series title and season number from an optional "season" sub-object, and
 * hands credits and genres to their factories. It then groups the "sources" entries by Source type
 * and copies the shared title, episode title and images onto every sourced program. getSources
 * merges those per-type arrays on demand. getSeasonEpisodeString builds a season/episode label
 * once and caches it.
 */
package com.vallenex.android.backoffice.tv;

import android.content.Context;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.EnumMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItvTvEpisodeObject extends ItvTvEpisodeItemObject implements TvEpisode, VideoDetails {
    private static final String TAG = ItvTvEpisodeObject.class.getName();
    
    /**
     * Static, so it is shared by every episode: it is resolved from the first Context and resource
     * id passed to getSeasonEpisodeString, and later calls reuse it even if they pass other ids.
     */
    private static String SEASON_TAG = null;
    
    private static String EPISODE_TAG = null;
    
    private final int mSeasonNumber;
    
    private final String mSeasonUri;
    
    /**
     * Wraps the season number so the season half of the label is formatted through NumberedItem,
     * just as the unqualified getNumberAsString call formats the episode half.
     */
    private final NumberedItem _numberedSeason;
    
    private final String mDescription;
    
    private final String mRating;
    
    private final String mEpisodeTitle;
    
    private final int mDuration;
    
    private final String mProductionYear;
    
    private final String mSeriesTitle;
    
    /**
     * One array of sourced programs per Source type; an EnumMap iterates in enum declaration
     * order, which setCommonSourcesFields relies on to visit each type once.
     */
    private EnumMap<Source, ItvSourcedProgramObject[]> mSources = new EnumMap<Source, ItvSourcedProgramObject[]>(Source.class);
    
    private List<ItvPersonObject> mDirectors;
    private List<ItvPersonObject> mActors;
    private List<ItvPersonObject> mHosts;
    
    private String mDirectorsString = "";
    private String mCastString = "";
    private String mGenreString = "";

    /**
     * Per-object cache for getSeasonEpisodeString; null until the first call, after which the same
     * string is returned.
     */
    private String mSeasonEpisodeNumber;
    
    public ItvTvEpisodeObject(ItvJSONParser<?> parser, JSONObject o) {
        super(parser, o);
        
        mDescription = parser.getString(o, "description");
        mRating = parser.getString(o, "parentalLevel", "rating");
        mEpisodeTitle = parser.getString(o, "title");
        mDuration = parser.getInt(o, "duration");
        mProductionYear = parser.getString(o, "productionYear");
        
        // A missing "season" object is allowed: the URI becomes null, the series title empty and
        // the season number 0, so an episode without season data still gets a label with season 0.
        JSONObject season = o.optJSONObject("season");
        if (season != null) {
            mSeasonUri = parser.getString(season, "uri");
            mSeriesTitle = parser.getString(season, "title");
            mSeasonNumber = parser.getInt(season, "number");
        } else {
            mSeasonUri = null;
            mSeriesTitle = "";
            mSeasonNumber = 0;
        }
        _numberedSeason = new NumberedItemImpl(mSeasonNumber);
        
        // The inherited title is replaced by the series title, so the title stamped on each
        // sourced program is the show name while the episode's own title goes through
        // setEpisodeTitle.
        title = mSeriesTitle;
        
        // Without a "credits" key the factory is skipped and the director and cast strings keep
        // their empty defaults unless a setter is called later.
        if (parser.has(o, "credits")) {
            CreditsFactory.setCredits(this, parser, o);
        }
        if (parser.has(o, "genres")) {
            GenreFactory.setGenre(this, parser, o);
        }
        
        JSONArray sources = parser.getJSONArray(o, "sources", "source");
        int length = sources.length();
        // Entries that are not objects or have no "type" are skipped, so mSources may hold fewer
        // types than the array has entries.
        for (int index = 0; index < length; ++index) {
            JSONObject json = sources.optJSONObject(index);
            if (json == null) {
                // skip broken entries
                continue;
            }
            
            /* Get source info */
            String sourceName = json.optString("type", null);
            if (sourceName == null) {
                ItvLog.w(TAG, "missing source type");
                continue;
            }
            
            try {
                // valueOf throws IllegalArgumentException for a name that matches no constant; the
                // catch below logs it and drops that entry. If two entries share a type, the later
                // put replaces the earlier array.
                Source source = Source.valueOf(sourceName);
                
                JSONArray array = parser.getJSONArray(json, "content");
                ItvList<ItvSourcedProgramObject> list = new ItvList<ItvSourcedProgramObject>();
                list.parseFromJSONArray(array, ItvSourcedProgramObject.class);
                mSources.put(source, list.toCastArray(ItvSourcedProgramObject.class));
            } catch (IllegalArgumentException e){
                ItvLog.w(TAG, "unknown source type " + sourceName);
            }
        }
        
        // Must run after title is replaced and all sources are parsed, because it copies title
        // onto each program and only sees arrays already in mSources.
        setCommonSourcesFields();
    }
    
    /**
     * Marks every parsed program with the Source key it was stored under and copies this episode's
     * title, episode title and images onto it, so each program can be shown on its own.
     */
    private void setCommonSourcesFields() {
        for (Source source : Source.values()) {
            ItvSourcedProgramObject[] sources = mSources.get(source);
            if (sources != null) {
                for (ItvSourcedProgramObject programObject : sources) {
                    programObject.source = source;
                    programObject.setTitle(title);
                    programObject.setEpisodeTitle(mEpisodeTitle);
                    programObject.setImages(images);
                }
            }
        }
    }
    
    /**
     * With no arguments (or a null array) the types come from getAvailableSources(); otherwise the
     * programs of each requested type are appended in argument order. Types with no entry add
     * nothing, and a type requested twice adds its programs twice.
     */
    @Override
    public ItvSourcedProgramObject[] getSources(Source... sources) {
        if (sources == null || sources.length == 0) {
            sources = getAvailableSources();
        }
        ItvList<ItvSourcedProgramObject> result = new ItvList<ItvSourcedProgramObject>();
        for (Source source: sources) {
            ItvSourcedProgramObject[] programs = mSources.get(source);
            if (programs != null) {
                for (ItvSourcedProgramObject program: programs) {
                    result.add(program);
                }
            }
        }
        return result.toCastArray(ItvSourcedProgramObject.class);
    }
    
    public String getSeasonUri() {
        return mSeasonUri;
    }

    @Override
    public long getStartDateTime() {
      return -1;
    }

    @Override
    public String getStartTimeString() {
        return "";
    }

    @Override
    public int getDuration() {
        return mDuration;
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

    @Override
    public String getRating() {
        return mRating;
    }

    @Override
    public String getYear() {
        return mProductionYear;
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
    public String getDescription() {
        return mDescription;
    }
    
    @Override
    public String getEpisodeTitle() {
        return mEpisodeTitle;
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
    
    /**
     * The label is the season part, a single space, then the episode part, each formatted with a
     * minimum size of 2. Because the tags and the result are cached, the context and resource ids
     * matter only on the first call that needs them.
     */
    @Override
    public String getSeasonEpisodeString(Context context, int seasonTagResId, int episodeTagResId) {
        if (SEASON_TAG == null) {
            SEASON_TAG = context.getString(seasonTagResId);
        }
        if (EPISODE_TAG == null) {
            EPISODE_TAG = context.getString(episodeTagResId);
        }
        if (mSeasonEpisodeNumber == null) {
            mSeasonEpisodeNumber = _numberedSeason.getNumberAsString(SEASON_TAG, 2) + " " + getNumberAsString(EPISODE_TAG, 2);
        }
        return mSeasonEpisodeNumber;
    }
}
