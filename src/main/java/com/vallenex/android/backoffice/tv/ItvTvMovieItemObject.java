/*
 * Gives movie list items their own type; the JSON object is parsed entirely by ItvProgramObject's
 * constructor.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

public class ItvTvMovieItemObject extends ItvProgramObject {
    public ItvTvMovieItemObject(ItvJSONParser<?> parser, JSONObject o) {
        super(parser, o);
    }
}
