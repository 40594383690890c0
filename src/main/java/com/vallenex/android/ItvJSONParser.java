package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.JSONParser;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper object for dealing with most common JSON manipulations on instances
 * of {@link org.json.JSONObject}.
 * Instances of this class are recycled using a {@link ParserBin} object in {@link #bin}.
 *
 * @param <T> The class to be instantiated
 */
public class ItvJSONParser<T extends CommonInfo> implements JSONParser {
    private static final String TAG = ItvJSONParser.class.getSimpleName();
    /**
     * Cache of parser instances, grouped by the class they instantiate.
     */
    private static ParserBin bin = new ParserBin();
    /**
     * Class for use in instantiation using reflection
     */
    private Class<T> _class;
    /**
     * Specific constructor for class {@link ItvJSONParser#_class}
     */
    private Constructor<T> constructor;

    /**
     * Every parsed class must have a public constructor taking (ItvJSONParser, JSONObject);
     * otherwise NoSuchMethodException is thrown here and no parser is made.
     */
    private ItvJSONParser(Class<T> _class) throws NoSuchMethodException {
        this._class = _class;
        constructor = _class.getConstructor(ItvJSONParser.class, JSONObject.class);
    }

    /**
     * For internal use only, this method will parse a JSON Object into an object of type T using reflection.
     *
     * @see ItvJSONParser#parse(JSONObject)
     * @see ItvJSONParser#parse(Class, JSONObject)
     * @param json The JSONObject to be parsed into an object of class T
     * @return an object of type T
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    synchronized T toItvObject(JSONObject json) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // Synchronized so that one parser instance is not used by two threads at once while it
        // builds an object.
        return constructor.newInstance(this, json);
    }

    /**
     * Retrieve an object's string. If any part of the chain specified below does not exist (i.e. json.getString(<i>"part1.part2.part3"</i>)
     * where "part2" and "part3" do not exist), returns an empty string "";
     *
     * @param json The JSONObject for which to retrieve the string
     * @param key  The key to the desired string. This may be a link (i.e. descending through json object fields)
     * @return the string associated with the designated key, or an empty string on failure
     */
    @Override
    public String getString(JSONObject json, String... key) {
        String value;
        try {
            // All keys but the last are walked as nested objects; e.g. ("a","b","c") reads
            // json.a.b and then takes its "c". An empty key array would fail on key[-1].
            for (int i = 0; i < key.length - 1; i++) {
                if (json == null || !json.has(key[i])) {
                    return "";
                }
                // optJSONObject returns null when the field is not an object, and the null check
                // on the next pass or at the end turns that into "".
                json = json.optJSONObject(key[i]);

            }
            if ((json != null) && (json.has(key[key.length - 1]))) {
                // getString converts numbers and booleans to their text, so this method never
                // fails just because a value is not a string.
                value = json.getString(key[key.length - 1]);
            } else {
                value = "";
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
            value = "";
        }
        return value;
    }

    /**
     * Like getString, but returns null on failure
     *
     * @param json the JSONObject to retrieve from
     * @param key  The key to the desired string. This may be a link (i.e. descending through json object fields)
     * @return the string associated with desired key or null on failure
     */
    @Override
    public String optString(JSONObject json, String... key) {
        String value = null;
        try {
            for (int i = 0; i < key.length - 1; i++) {
                if (json == null || !json.has(key[i])) {
                    return value;
                }
                json = json.optJSONObject(key[i]);
            }
            if ((json != null) && (json.has(key[key.length - 1]))) {
                value = json.getString(key[key.length - 1]);
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        return value;
    }

    /**
     * Retrieve an object's int. If any part of the chain specified below does not exist (i.e. json.getInt(<i>"part1.part2.part3"</i>)
     * where "part2" and "part3" do not exist), returns -1;
     *
     * @param json The JSONObject for which to retrieve the int
     * @param key  The key to the desired string. This may be a link (i.e. desending through json object fields)
     * @return the integer associated with the designated key, or -1 on failure
     */
    @Override
    public int getInt(JSONObject json, String... key) {
        int value = -1;
        try {
            for (int i = 0; i < key.length - 1; i++) {
                // Unlike getString, this assumes json is not null; getJSONObject throws when a
                // step is not an object, and the exception falls back to -1.
                if (!json.has(key[i])) {
                    return value;
                }
                json = json.getJSONObject(key[i]);

            }
            if (json.has(key[key.length - 1])) {
                // -1 is also returned for a stored value of -1, so callers cannot tell a missing
                // key from that value.
                value = json.getInt(key[key.length - 1]);
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        return value;
    }

    /**
     * Retrieve an object's long value. If any part of the chain specified below does not exist (i.e. json.getLong(<i>"part1.part2.part3"</i>)
     * where "part2" and "part3" do not exist), returns -1;
     *
     * @param json The JSONObject for which to retrieve the long
     * @param key  The key to the desired string. This may be a link (i.e. desending through json object fields)
     * @return the long associated with the designated key, or -1 on failure
     */
    @Override
    public long getLong(JSONObject json, String... key) {
        long value = -1;
        try {
            for (int i = 0; i < key.length - 1; i++) {
                if (!json.has(key[i])) {
                    return value;
                }
                json = json.getJSONObject(key[i]);
            }
            if (json.has(key[key.length - 1])) {
                value = json.getLong(key[key.length - 1]);
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        return value;
    }

    /**
     * @see ItvJSONParser#getBoolean(JSONObject, boolean, String...)
     */
    @Override
    public boolean getBoolean(JSONObject json, String... key) {
        return getBoolean(json, false, key);
    }

    /**
     * Retrieve an object's boolean value. If any part of the chain specified below does not exist (i.e. json.getBoolean(<i>"part1.part2.part3"</i>)
     * where "part2" and "part3" do not exist), returns the specified default value;
     *
     * @param json         the JSONObject from which to get the boolean
     * @param defaultValue the default value to return in case of failure
     * @param key          The key to the desired string. This may be a link (i.e. desending through json object fields)
     * @return the boolean associated with the designated key, or defaultValue on failure
     */
    @Override
    public boolean getBoolean(JSONObject json, boolean defaultValue, String... key) {
        boolean value = defaultValue;
        try {
            for (int i = 0; i < key.length - 1; i++) {
                // A missing step returns the caller's default, the same result as when the final
                // key is absent.
                if (!json.has(key[i])) {
                    return defaultValue;
                }
                json = json.getJSONObject(key[i]);
            }
            if (json.has(key[key.length - 1])) {
                value = json.getBoolean(key[key.length - 1]);
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        return value;
    }

    /**
     * Retrieve an object's double. If any part of the chain specified below does not exist (i.e. json.getDouble(<i>"part1.part2.part3"</i>)
     * where "part2" and "part3" do not exist), returns 0;
     *
     * @param json The JSONObject for which to retrieve the double
     * @param key  The key to the desired string. This may be a link (i.e. desending through json object fields)
     * @return the double associated with the designated key, or 0 on failure
     */
    @Override
    public Double getDouble(JSONObject json, String... key) {
        // 0.0 is returned on failure, which cannot be told apart from a stored zero.
        Double value = 0.0;
        try {
            for (int i = 0; i < key.length - 1; i++) {
                if (!json.has(key[i])) {
                    return 0.0;
                }
                json = json.getJSONObject(key[i]);
            }
            if (json.has(key[key.length - 1])) {
                value = json.getDouble(key[key.length - 1]);
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        return value;
    }

    /**
     * Place an object into json at a specified key
     *
     * @param json  the jsonobject
     * @param key   the key
     * @param value the value
     */
    @Override
    public void putString(JSONObject json, String key, String value) {
        try {
            // putOpt does nothing when the key or the value is null, so a null value leaves an
            // existing entry as it was.
            json.putOpt(key, value);
        } catch (JSONException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    /**
     * Retrieve an object's {@link ItvArray}.
     * If any part of the chain specified below does not exist (i.e. json.getItvArray(<i>"part1.part2.part3"</i>)
     * where "part2" and "part3" do not exist), returns an empty ItvArray;
     * If the designated field is not an array, returns an empty ItvArray.
     * If the array cannot be parsed, returns an ItvArray created from the field's string value.
     *
     * @param json The JSONObject for which to retrieve the string array
     * @param key  The key to the desired string. This may be a link (i.e. desending through json object fields)
     * @return the ItvArray associated with the designated key
     */
    @Override
    public ItvArray getItvArray(JSONObject json, String... key) {
        String currentKey = "";
        try {
            for (int i = 0; i < key.length - 1; i++) {
                currentKey = key[i];
                // Intermediate steps must be objects; a missing step or an array step gives an
                // empty ItvArray.
                json = json.optJSONObject(key[i]);
                if (json == null // object does not exist in this case - == "null" is not a legitimate response here
                        ) {
                    return new ItvArray();
                }
            }
            currentKey = key[key.length - 1];
            JSONArray stringArray = json.optJSONArray(currentKey);
            ItvArray value;
            if (stringArray != null) {
                // This reads the same array again; optJSONArray has already confirmed it exists,
                // so this call does not fail for a missing key.
                value = new ItvArray(json.getJSONArray(currentKey));
            } else {
                value = new ItvArray();
            }
            return value;
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
            // On a parse failure the field's raw string becomes the array's source. If the failure
            // happened during the walk, json is the last object reached.
            return new ItvArray(json.optString(currentKey));
        }
    }

    /**
     * Retrieve an object's {@link JSONArray}.
     * If any part of the chain specified below does not exist (i.e. json.getJSONArray(<i>"part1.part2.part3"</i>)
     * where "part2" and "part3" do not exist), returns an empty JSONArray;
     * If the designated field is not an array but an object is found, the object is used to create the single member of
     * the JSONArray.
     * Otherwise, returns a JSONArray containing the field's string value.
     *
     * @param json The JSONObject for which to retrieve the string array
     * @param key  The key to the desired string. This may be a link (i.e. desending through json object fields)
     * @return the JSONArray associated with the designated key
     */
    @Override
    public JSONArray getJSONArray(JSONObject json, String... key) {
        String currentKey = "";
        try {
            for (int i = 0; i < key.length - 1; i++) {
                currentKey = key[i];
                JSONObject jsonObj = json.optJSONObject(key[i]);
                if (jsonObj == null) {
                    // Arrays in the path are stepped through by their first element only; any
                    // further elements are ignored.
                    JSONArray jsonArray = json.optJSONArray(key[i]);
                    //If the field is an array, use its first object
                    if (jsonArray != null && jsonArray.length()>0) {
                        jsonObj = jsonArray.optJSONObject(0);
                    }
                }
                json = jsonObj;
                if (json == null // object does not exist in this case - == "null" is not a legitimate response here
                        ) {
                    return new JSONArray();
                }
            }
            currentKey = key[key.length - 1];
            JSONArray value;
            JSONArray stringArray = json.optJSONArray(currentKey);
            if (stringArray != null) {
                value = json.getJSONArray(currentKey);
            } else if (!json.has(currentKey)) {
                value = new JSONArray();
            } else {
                // A lone object is wrapped as a one-item array. A scalar throws here and is
                // handled by the catch.
                value = new JSONArray().put(json.getJSONObject(currentKey));
            }
            return value;
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
            // The fallback holds the field's string as the single item of the array.
            return new JSONArray().put(json.optString(currentKey));
        }
    }

    /**
     * Determines if an object can be found at the designated location in the JSONObject
     *
     * @param json       The {@link JSONObject} to be queried.
     * @param objectPath The path to the object
     * @return true if the location has been found, false otherwise.
     */
    @Override
    public boolean has(JSONObject json, String... objectPath) {
        boolean found = false;
        try {
            for (int i = 0; i < objectPath.length - 1; i++) {
                if (!json.has(objectPath[i])) {
                    return found;
                }
                // Throws when a step is not an object; found stays false in that case.
                json = json.getJSONObject(objectPath[i]);
            }
            found = json.has(objectPath[objectPath.length - 1]);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        return found;
    }

    /**
     * recycles the current instance
     */
    void recycle() {
        // Returns this instance to the shared pool; it must not be used after this call.
        bin.recycle(this);
    }

    /**
     * Obtain a parser for the specified class.
     *
     * @param <U>    The type to parse
     * @param _class The class describing type U;
     * @return a parser for objects of the specified class
     * @throws NoSuchMethodException
     */
    static <U extends CommonInfo> ItvJSONParser<U> getInstance(Class<U> _class) throws NoSuchMethodException {
        return bin.take(_class);
    }

    /**
     * Parse a JSONObject into an object of the specified class
     *
     * @param <U>    The type to parse
     * @param _clazz The class describing type U;
     * @param json   The {@link JSONObject} to be transformed
     * @return an object of the specified class
     * @throws NoSuchMethodException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    public static <U extends CommonInfo> U parse(Class<U> _clazz, JSONObject json) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {

        // Recycling happens only when toItvObject succeeds. If it throws, this parser is not
        // returned to the bin and a new one is built next time.
        ItvJSONParser<U> parser = bin.take(_clazz);
        U result = parser.toItvObject(json);
        parser.recycle();
        return result;
    }

    /**
     * Parse a JSONObject. The ItvObject <i>type</i> parameter should be specified at field "contentType".<br>
     * return an object of the specified ObjectType
     *
     * @param json the JSONObject
     * @return ItvObject representing the JSONObject
     * @throws NoSuchMethodException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    public static CommonInfo parse(JSONObject json) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        // valueOfOpt is given "" when contentType is missing; the browseClass of the type it
        // returns picks the constructor used.
        ItvObjectType type = ItvObjectType.valueOfOpt(json.optString("contentType"));
        return parse(type.browseClass, json);
    }

    /**
     * Container class for ItvJSONParsers, consisting of an {@link HashMap} each value of which is associated with a class,
     * and contains all stored instances of that class.
     */
    private static class ParserBin extends HashMap<Class<? extends CommonInfo>, ArrayList<ItvJSONParser<CommonInfo>>> {
        private static final long serialVersionUID = 1L;

        /**
         * Obtain a parser for the specified class.
         *
         * @param <U>    The type to parse
         * @param _class The class describing type U;
         * @return a parser for objects of the specified class
         * @throws NoSuchMethodException
         */
        private synchronized <U extends CommonInfo> ItvJSONParser<U> take(Class<U> _class) throws NoSuchMethodException {
            ArrayList<ItvJSONParser<CommonInfo>> pool = get(_class);
            if (pool != null && pool.size() > 0) {
                // Pooled parsers share one list type per class, so this double cast is sound only
                // because recycle() files each parser under its own _class.
                return (ItvJSONParser<U>) (ItvJSONParser) pool.remove(0);
            } else {
                // An empty pool builds a new parser through reflection; the bin never shrinks, so
                // it only grows with the number of parsers out at one time.
                return new ItvJSONParser<U>(_class);
            }
        }


        /**
         * Recycle parser instance
         *
         * @param <U>
         * @param parser A parser for objects of the specified class
         */
        private synchronized <U extends CommonInfo> void recycle(ItvJSONParser<U> parser) {
            // The pool is keyed by the parser's own class, which keeps take() and recycle() in
            // agreement.
            ArrayList<ItvJSONParser<CommonInfo>> pool = get(parser._class);
            if (pool == null) {
                pool = new ArrayList<ItvJSONParser<CommonInfo>>();
                put(parser._class, pool);
            }
            pool.add((ItvJSONParser<CommonInfo>) (ItvJSONParser) parser);
        }
    }
}
