package com.vallenex.android;

import android.widget.ImageView;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all classes fetching/providing user data
 */
@SuppressWarnings({ "unused", "UnusedParameters", "TypeParameterHidesVisibleType" })
public abstract class AbsDataManager extends MultithreadedExecutor {

    // Weak so a finished activity can still be collected; starts out holding nothing until an
    // activity is set.
    private static WeakReference<MinervaActivity> minervaActivity = new WeakReference<MinervaActivity>(null);

	/** Constructor */
	public AbsDataManager(){}

	/** Pull info if obj is not complete and set the image to the provided imageview
	 * @param obj Asset containing thumbnail info
	 * @param width Thumbnail target width
	 * @param height Thumbnail target height
	 * @param image View to set the thumbnail to upon download completion
	 * @throws InstantiationException 
	 */
	public final void putThumbnail(CommonInfo obj, int width, int height, ImageView image) throws InstantiationException {
		// Uses the asset's own default usage, so subclasses that override getDefaultImageUsage
		// pick a different image here.
		putThumbnail(obj, obj.getDefaultImageUsage(), width, height, image);
	}
	
	/** Pull info if obj is not complete and set the image to the provided imageview
	 * @param obj Asset containing thumbnail info
     * @param usage Image usage
	 * @param width Thumbnail target width
	 * @param height Thumbnail target height
	 * @param image View to set the thumbnail to upon download completion
     * @throws InstantiationException
	 */
	public final void putThumbnail(CommonInfo obj, ImageUsage usage, int width, int height, ImageView image) throws InstantiationException {
        ItvFusionApp.getInstance(ItvEdgeManager.class).getImageManager().displayImage(obj, usage, width, height, image);
	}

    /**
     * Used to display a stack of images
     * @param obj Asset containing thumbnail info
     * @param usage Image usage
     * @param width Thumbnail target width
     * @param height Thumbnail target height
     * @param stackWidth Stack width
     * @param stackHeight Stack height
     * @param image View to set the thumbnail to upon download completion
     * @throws InstantiationException
     */
    public final void putThumbnail(CommonInfo obj, ImageUsage usage, int width, int height, int stackWidth, int stackHeight, ImageView image) throws InstantiationException{
        ItvFusionApp.getInstance(ItvEdgeManager.class).getImageManager().displayImage(obj, usage, width, height, stackWidth, stackHeight, image);
    }

	/** Retrieves object by uri.
	 * @return {@link CommonInfo object} found or null if none.
	 * @throws IOException 
	 * @throws JSONException 
	 * @throws EdgeCommException 
	 * @throws InstantiationException 
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ItvCommonObject> T get(String uri) throws EdgeCommException, IOException, InstantiationException, JSONException {
		// Dispatches on the "contentType" field: a missing type, or no default data manager for
		// the type, yields null rather than an exception.
		JSONObject obj = ItvFusionApp.getInstance(ItvEdgeManager.class).parseUri(uri);
		String typeString = obj.optString("contentType", null);
		if(typeString != null) {
			// Enum valueOf throws IllegalArgumentException for an unknown name; that is mapped to
			// null here so an unrecognized type yields null.
			ItvObjectType type;
			try {
				type = ItvObjectType.valueOf(typeString);
			} catch (IllegalArgumentException e) {
				type = null;
			}
			if(type != null) {
				AbsDataManager dm = type.getDefaultDataManager();
				if(dm != null) {
					// Unchecked cast: a caller expecting the wrong subtype gets a
					// ClassCastException at the call site, not here.
					return (T)dm.parse(obj);
				}
			}
		}
		return null;
	}

    /** Update object with fresh data
     * @throws InstantiationException
     */
    public abstract <T extends CommonInfo> T get(CommonInfo original) throws EdgeCommException, IOException, InstantiationException;

	/** Parse object from JSON
	 * @throws InstantiationException 
	 */
	public abstract <T extends CommonInfo> T parse(JSONObject obj) throws EdgeCommException, InstantiationException;

    // Passing null clears the shared reference so getMinervaActivity starts failing; a non-null
    // activity replaces the previous one.
    public static void setMinervaActivity(MinervaActivity activity){
        if(activity != null){
            minervaActivity = new WeakReference<MinervaActivity>(activity);
        }
        else{
            minervaActivity.clear();
        }
    }

    // Throws rather than returning null, so callers must only use this while an activity is
    // registered and alive.
    protected MinervaActivity getMinervaActivity() throws IllegalStateException{
        MinervaActivity activity = minervaActivity.get();
        if(activity == null){
            throw new IllegalStateException("No activity set");
        }

        return activity;
    }
}
