package com.vallenex.android;

import com.vallenex.android.utils.ItvLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItvArray {
	private static final String TAG = ItvArray.class.getSimpleName();
	
	private JSONArray mArray;
	
	/** Constructor */
	public ItvArray(JSONArray array){
		mArray = array;
	}
	
	/** Constructor */
	public ItvArray(String single){
		mArray = new JSONArray();
		try {
			// Always a one-element array holding the given string.
			mArray.put(0, single);
		} catch(JSONException e){
			ItvLog.w(TAG, e.toString());
		}
	}
	
	/** Constructor */
	public ItvArray(){
		mArray = new JSONArray();
	}
	
	/** @return String at given index, or empty string if it is not present */
	public String getString(int index){
		String result;
		// Out of range gives "" instead of throwing; a negative index still reaches getString and
		// is logged and turned into "".
		if(index >= mArray.length()){
			result = "";
		} else {
			try {
				result = mArray.getString(index);
			} catch(JSONException e){
				ItvLog.w(TAG + "/getString", e.toString());
				result = "";
			}
		}
		return result;
	}
	
	/** @return JSONObject at given index, or an empty one if it is not present */
	public JSONObject getJSONObject(int index){
		JSONObject result;
		if(index >= mArray.length()){
			result = new JSONObject();
		} else {
			try {
				result = mArray.optJSONObject(index);
				// Non-object entries also yield an empty object, so callers never receive null.
				if(result == null){
					result = new JSONObject();
				}
			} catch(Exception e){
				ItvLog.w(TAG + "/getItvObject", e.toString());
				result = new JSONObject();
			}
		}
		return result;
	}
	
	/** @return number of elements */
	public int length(){
		return mArray.length();
	}
	
	/** @return This array represented as String[] */
	public String[] toStringArray(){
		String[] result = new String[length()];
		for(int i = 0; i < length(); i++){
			result[i] = getString(i);
		}
		return result;
	}

	/**
	 * Utility method that fits task done by other SDK classes
	 * @param array Array to decompose
	 * @return values String[] representation 
	 */
	public static String[] toStringArray(JSONArray array){
		String[] result;
		if(array != null){
			result = new String[array.length()];
			for(int i = 0; i < array.length(); i++){
				// Null or non-string-convertible entries become "", never null.
				result[i] = array.optString(i, "");
			}
		} else {
			result = new String[]{};
		}
		return result;
	}

	@Override
	public String toString(){
		return mArray.toString();
	}

}
