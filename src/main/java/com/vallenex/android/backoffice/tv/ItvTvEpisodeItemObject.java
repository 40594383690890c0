/*
 * Builds a season's episode entry from JSON: its number, for display and lookup, plus the list of
 * sources it can be played from. Each element of the sources array maps by index to a Source
 * constant, so the result always has one slot per JSON element.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Episode item used in a season.
 *
 * It tracks the number used to identify the episode in the season.
 */
public class ItvTvEpisodeItemObject extends ItvCommonObject implements NumberedItem, MultipleAvailableSources {

    private static final String TAG = ItvTvEpisodeItemObject.class.getSimpleName();

    private final int mNumber;
    private final NumberedItemImpl _numberedItem;

    /**
     * Same length and order as the JSON sources array.
     */
    private final Source[] mAvailableSources;

    public ItvTvEpisodeItemObject(ItvJSONParser<?> parser, JSONObject episodeItemJsonObject) {
        super(parser, episodeItemJsonObject);
        mNumber = parser.getInt(episodeItemJsonObject, "number");
        _numberedItem = new NumberedItemImpl(mNumber);

        JSONArray availableSourcesJsonArray = parser.getJSONArray(episodeItemJsonObject, "sources", "source");
        final int items = availableSourcesJsonArray.length();

        mAvailableSources = new Source[items];
        // Pre-filled so a slot that cannot be parsed stays UNKNOWN instead of null.
        Arrays.fill(mAvailableSources, Source.UNKNOWN);

        for (int i = 0 ; i < items ; ++i) {
            JSONObject sourceJsonObject = availableSourcesJsonArray.optJSONObject(i);
            if (sourceJsonObject != null) {
                String source = sourceJsonObject.optString("type", null);
                if (source != null) {
                    try {
                        // valueOf needs the exact constant name; any other string throws, gets
                        // logged, and leaves the slot UNKNOWN.
                        mAvailableSources[i] = Source.valueOf(source);
                    } catch (IllegalArgumentException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            }
        }
    }

    @Override
    public int getNumber() {
        return _numberedItem.getNumber();
    }

    /**
     * Returns the internal array itself, so callers can modify it.
     */
    @Override
    public Source[] getAvailableSources() {
        return mAvailableSources;
    }

    @Override
    public String getNumberAsString(String prefix, int length) {
        return _numberedItem.getNumberAsString(prefix, length);
    }
}
