/*
 * Reads values from org.json objects, and writes a string into one, given the object and attribute
 * names; the getters mirror JSONObject's types, and one getBoolean overload takes a default value.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.ItvArray;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JSONParser {

    public boolean has(JSONObject json, String... attrs);

    public String getString(JSONObject json, String... attrs);

    public void putString(JSONObject json, String attr, String value);

    public int getInt(JSONObject json, String... attrs);

    public Double getDouble(JSONObject json, String... attrs);

    public String optString(JSONObject json, String... attrs);

    public long getLong(JSONObject json, String... attrs);

    public boolean getBoolean(JSONObject json, String... attrs);

    public boolean getBoolean(JSONObject json, boolean def, String... attrs);

    public JSONArray getJSONArray(JSONObject json, String... attrs);

    public ItvArray getItvArray(JSONObject json, String... attrs);
}
