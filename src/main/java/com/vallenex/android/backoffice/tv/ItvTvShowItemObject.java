/*
 * Gives TV show list items their own type; all parsing is done by ItvTvMovieItemObject.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

public class ItvTvShowItemObject extends ItvTvMovieItemObject {
    public ItvTvShowItemObject(ItvJSONParser<?> parser, JSONObject o) {
        super(parser, o);
    }
}
