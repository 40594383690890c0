/*
 * Builds a full TV movie from one JSON object: descriptive fields, credits and genres through
 * their factories, and its sources grouped by Source type. Unlike the episode class, it also keeps
 * an array of source types in the order of the JSON "sources" entries, which is what
 * getAvailableSources returns and what getSources uses when no types are given. After parsing, the
 * shared title and images are copied onto each sourced program. ItvTvShowObject reuses this whole
 * path unchanged.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.utils.ItvLog;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItvTvMovieObject extends ItvTvMovieItemObject implements MultipleSources, VideoDetails {
    private static final String TAG = ItvTvMovieObject.class.getSimpleName();
    
    private final int mDuration;
    
    private final String mDescription;
    
    private final String mRating;
    
    private final String mProductionYear;
    
    /**
     * Parsed programs keyed by Source type; filled only in the constructor.
     */
    private EnumMap<Source, ItvSourcedProgramObject[]> mSources = new EnumMap<Source, ItvSourcedProgramObject[]>(Source.class);
    
    /**
     * Same length as the JSON "sources" array, with one slot per entry at the same index; slots
     * whose entry could not be used stay UNKNOWN.
     */
    private final Source[] mAvailableSources;
    
    private List<ItvPersonObject> mDirectors;
    private List<ItvPersonObject> mActors;
    private List<ItvPersonObject> mHosts;    
    
    private String mDirectorsString = "";
    private String mCastString = "";
    private String mGenreString = "";
    
    public ItvTvMovieObject(ItvJSONParser<?> parser, JSONObject o) {
        super(parser, o);
        
        mDescription = parser.getString(o, "description");
        mRating = parser.getString(o, "parentalLevel", "rating");
        mDuration = parser.getInt(o, "duration");
        mProductionYear = parser.getString(o, "productionYear");
        
        if (parser.has(o, "credits")) {
            CreditsFactory.setCredits(this, parser, o);
        }
        if (parser.has(o, "genres")) {
            GenreFactory.setGenre(this, parser, o);
        }
        
        JSONArray sources = parser.getJSONArray(o, "sources", "source");
        int length = sources.length();
        // Example: a "sources" array of [object with a known type, null, object without "type"]
        // gives a length-3 array that ends as [thatType, UNKNOWN, UNKNOWN].
        mAvailableSources = new Source[length];
        Arrays.fill(mAvailableSources, Source.UNKNOWN);
        for (int index = 0; index < length; ++index) {
            JSONObject source = sources.optJSONObject(index);
            if (source == null) {
                // skip broken entries
                continue;
            }
            
            /* Get source info */
            String sourceName = source.optString("type", null);
            if (sourceName == null) {
                ItvLog.w(TAG, "missing source type");
                continue;
            }
            
            try {
                Source sourceType = Source.valueOf(sourceName);
                // Recorded only after valueOf succeeds, so an unknown type name leaves its slot at
                // UNKNOWN. A later entry of the same type replaces the earlier array in mSources,
                // but both slots keep the type.
                mAvailableSources[index] = sourceType;
                
                JSONArray array = parser.getJSONArray(source, "content");
                ItvList<ItvSourcedProgramObject> list = new ItvList<ItvSourcedProgramObject>();
                list.parseFromJSONArray(array, ItvSourcedProgramObject.class);
                mSources.put(sourceType, list.toCastArray(ItvSourcedProgramObject.class));
            } catch (IllegalArgumentException e){
                ItvLog.w(TAG, "unknown source type " + sourceName);
            }
        }
        
        // Runs last so that every parsed array is present when the title and images are copied.
        setCommonSourcesFields();
    }
    
    /**
     * Same as the episode version except that no episode title is set: each program gets the
     * inherited title, the inherited images and its Source key.
     */
    private void setCommonSourcesFields() {
        for (Source source : Source.values()) {
            ItvSourcedProgramObject[] sources = mSources.get(source);
            if (sources != null) {
                for (ItvSourcedProgramObject programObject : sources) {
                    programObject.setTitle(title);
                    programObject.setImages(images);
                    programObject.source = source;
                }
            }
        }
    }
    
    /**
     * Without arguments the order and content of mAvailableSources are used, including any UNKNOWN
     * slots; those add programs only if mSources has an array under UNKNOWN. The result follows
     * the order of the types, not the order of the map.
     */
    @Override
    public ItvSourcedProgramObject[] getSources(Source... sources) {
        if (sources == null || sources.length == 0) {
            sources = mAvailableSources;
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
    
    /**
     * Returns the internal array itself, so changes a caller makes to it also change what
     * getSources uses by default.
     */
    @Override
    public Source[] getAvailableSources() {
        return mAvailableSources;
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
}
