/*
 * Extends the JSON-built program with a Source that getSource returns; the constructor sets
 * nothing beyond the parent's fields, so source stays null until package code assigns the field.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.SourcedItem;

import org.json.JSONObject;

public class ItvSourcedProgramObject extends ItvProgramObject implements SourcedItem {
    public ItvSourcedProgramObject(ItvJSONParser<?> parser, JSONObject in) {
        super(parser, in);
    }

    @Override
    public MultipleAvailableSources.Source getSource() {
        return source;
    }

    MultipleAvailableSources.Source source;
}
