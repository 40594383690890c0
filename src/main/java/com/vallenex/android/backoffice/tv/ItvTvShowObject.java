/*
 * Makes a TV show parse exactly like a TV movie through ItvTvMovieObject.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

public class ItvTvShowObject extends ItvTvMovieObject {
    public ItvTvShowObject(ItvJSONParser<?> parser, JSONObject o) {
        super(parser, o);
    }
}
