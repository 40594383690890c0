/*
 * Extends the VOD asset with a bundle's child contents, a stored playable and its own analytics
 * ids. The JSON constructor runs the full asset parsing first. It then takes "contentId" as the
 * analytics object id and joins the child "resourceId" values with commas as the sub-object id.
 * setPlayable is overridden to store a separate ItvPlayableObject, so the inherited URL and
 * position are left untouched. The parcel round trip appends contents and both ids after the asset
 * fields.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VodBundle;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItvVodBundleObject extends ItvVodAssetObject implements VodBundle {

	private List<CommonInfo> mContents = null;
	private Playable mPlayable = null;
	/**
	 * Hides the superclass field of the same name; getAnalyticsObjectId is overridden to return
	 * this one.
	 */
	private String analyticsId = null;
	private String subObjectId = null;

	public ItvVodBundleObject(ItvJSONParser<?> parser, JSONObject json) {
		super(parser, json);
		analyticsId = parser.getString(json, "contentId");
		subObjectId = parseSubObjectId(parser, json);
	}

	/**
	 * Reads the bundle's fields after those read by super(in), in the order writeToParcel writes
	 * them. The playable is not in the parcel and comes back as null.
	 */
	public ItvVodBundleObject(Parcel in) {
		super(in);
		mContents = in.readArrayList(CommonInfo.class.getClassLoader());
		analyticsId = in.readString();
		subObjectId = in.readString();
	}

	/**
	 * Skips entries that are not objects or have an empty "resourceId". For example,
	 * [{"resourceId":"a"},{},{"resourceId":"b"}] gives "a,b". The result is null rather than ""
	 * when no id is found.
	 */
	private String parseSubObjectId(ItvJSONParser<?> parser, JSONObject json) {
		StringBuilder ids = null;
		JSONArray childObjectsArray = parser.getJSONArray(json, "vods");
		int size = childObjectsArray.length();
		for (int ind = 0; ind < size; ++ind) {
			JSONObject child = childObjectsArray.optJSONObject(ind);
			if (child != null) {
				String resourceId = child.optString("resourceId");
				if (!resourceId.isEmpty()) {
					if (null == ids) {
						ids = new StringBuilder(resourceId);
					} else {
						ids.append(",").append(resourceId);
					}
				}

			}
		}
		return (null != ids) ? ids.toString() : null;
	}

	@Override
	public void setContents(List<CommonInfo> contents) {
		mContents = contents;
	}

    @Override
    public List<CommonInfo> getContents() {
        return mContents;
    }

    @Override
    public void setPlayable(Playable newPlayable) {
    	// The new ItvPlayableObject is built from the argument and kept in mPlayable, instead of
    	// updating the inherited playback fields.
    	mPlayable = new ItvPlayableObject(newPlayable);
    }

    @Override
    public Playable getPlayable() {
    	return mPlayable;
    }

	@Override
	public String getAnalyticsObjectId() {
		return analyticsId;
	}

	@Override
	public String getAnalyticsSubObjectId() {
		return subObjectId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the asset fields and in the order the parcel constructor reads them back.
		dest.writeList(mContents);
		dest.writeString(analyticsId);
		dest.writeString(subObjectId);
	}

	public static final Parcelable.Creator<ItvVodBundleObject> CREATOR = new Parcelable.Creator<ItvVodBundleObject>() {

		@Override
		public ItvVodBundleObject createFromParcel(Parcel in) {
			return new ItvVodBundleObject(in);
		}

		@Override
		public ItvVodBundleObject[] newArray(int size) {
			return new ItvVodBundleObject[size];
		}
	};
}
