/*
 * Builds and serves VOD recommendation categories from a configuration object whose
 * recommendations path becomes both a fixed root category and a prefix for per-item recommendation
 * URIs. Category objects are made by filling the RECO_ROOT JSON template and parsing it with
 * ItvJSONParser. Lists are fetched from the edge by loadSubCategory or loadRecommendations and
 * cached in fields. getCategory and getCategoryPlayables later read those cached fields. A "last
 * seen" subcategory, restored from preferences or set from a played asset, is exposed only after
 * one has been built successfully.
 */
package com.vallenex.android.backoffice.recommendations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.throwables.EdgeCommException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationsDataManager
        extends AbsDataManager
        implements LoadableCategory
{
    private static final String TAG = RecommendationsDataManager.class.getSimpleName();

    /**
     * Template for a category object; both URI placeholders get the same value, so the category's
     * children are fetched from its own URI, and contentId is -1.
     */
    private static final String RECO_ROOT = "{" +
            "\"uri\":\"##RECOMENDATIONS_URI##\", " +
            "\"contentType\":\"RECOMMENDATION\"," +
            "\"children\":\"##RECOMENDATIONS_URI##\"," +
            "\"title\":\"##RECOMENDATIONS_TITLE##\", " +
            "\"contentId\":\"-1\"" +
            "}";

    /**
     * Result of the latest per-item load; replaced on each load and null until the first one.
     */
    private ItvList<ItvRatedObject> assetRecommendations;

    /**
     * the time threshold read from the recommendations configuration
    */
    private int timeThreshold;

    /**
     * Identity of the VOD root matters: getCategory and isRootCategory compare with ==, while
     * loadSubCategory and getCategoryPlayables use equals.
     */
    private final ItvCommonObject ROOT_VOD_RECOMMENDATIONS;
    private ItvList<ItvRatedObject> vodRecommendations;
    private ItvRatedObject dummyCategory;

    /**
     * Always holds exactly one element at index 0: the placeholder until createDummyCategory
     * replaces it with set(0, ...).
     */
    private ItvList<CommonInfo> vodRecoSubCategories;

    private String categoryTitle;

    /**
     * Gates whether vodRecoSubCategories and dummyCategory are exposed to callers at all.
     */
    private boolean lastSeenAssetSet = false;

    private String mRecommendationsUri;

    protected RecommendationsDataManager(JSONObject recoRoot, String recoTitle, String categoryTitle)
            throws InstantiationException
    {
        try
        {
            // Any missing key or parse failure below is rethrown as InstantiationException, so a
            // manager never exists without its root.
            mRecommendationsUri = recoRoot.getString("vodRecommendationsPath");
            timeThreshold = recoRoot.getInt("timeThreshold");

            // Keeps the path up to and including its last slash as the per-item prefix, e.g.
            // "vod/recos/all" becomes "vod/recos/". A path with no slash, or only a leading one,
            // is kept whole.
            int slash = mRecommendationsUri.lastIndexOf("/");
            if(slash > 0)
            {
                mRecommendationsUri = mRecommendationsUri.substring(0, slash + 1);
            }

            // The root category uses the full configured path, not the trimmed prefix.
            ROOT_VOD_RECOMMENDATIONS = ItvJSONParser.parse(ItvCommonObject.class, new JSONObject(RECO_ROOT
                    .replaceAll("##RECOMENDATIONS_URI##", recoRoot.getString("vodRecommendationsPath"))
                    .replace("##RECOMENDATIONS_TITLE##", escapeJson(recoTitle))));
        }
        catch(JSONException e)
        {
            throw new InstantiationException(TAG + " could not be instantiated: " + e.toString());
        }
        catch(NoSuchMethodException e)
        {
            throw new InstantiationException(TAG + " could not be instantiated: " + e.toString());
        }
        catch(IllegalAccessException e)
        {
            throw new InstantiationException(TAG + " could not be instantiated: " + e.toString());
        }
        catch(IllegalArgumentException e)
        {
            throw new InstantiationException(TAG + " could not be instantiated: " + e.toString());
        }
        catch(InvocationTargetException e)
        {
            throw new InstantiationException(TAG + " could not be instantiated: " + e.toString());

        }

        vodRecoSubCategories = new ItvList<>();
        this.categoryTitle = categoryTitle;

        dummyCategory = new ItvRatedObject(ItvObjectType.RECOMMENDATION);
        vodRecoSubCategories.add(dummyCategory);
    }

    /**
     * Escapes a value so it can be placed inside a JSON string literal of the template.
     */
    private static String escapeJson(String value)
    {
        // JSONObject.quote returns the escaped value wrapped in double quotes; stripping them
        // leaves text that fits inside the template's quotes, e.g. My "Top" becomes My \"Top\".
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Builds the last-seen category with URI prefix plus asset id, e.g. "vod/recos/" + 42 gives
     * "vod/recos/42", and a title of categoryTitle, a space and the asset name.
     */
    private void createDummyCategory(String assetName, int assetId) throws JSONException
    {
        try
        {
            dummyCategory = ItvJSONParser.parse(ItvRatedObject.class, new JSONObject(RECO_ROOT
                    .replaceAll("##RECOMENDATIONS_URI##", mRecommendationsUri + assetId)
                    .replace("##RECOMENDATIONS_TITLE##", escapeJson(categoryTitle + " " + assetName))));
        }
        catch(NoSuchMethodException e)
        {
            // Reflection failures are rewrapped as JSONException so callers handle a single
            // exception type.
            throw new JSONException(e.toString());
        }
        catch(InstantiationException e)
        {
            throw new JSONException(e.toString());
        }
        catch(IllegalAccessException e)
        {
            throw new JSONException(e.toString());
        }
        catch(IllegalArgumentException e)
        {
            throw new JSONException(e.toString());
        }
        catch(InvocationTargetException e)
        {
            throw new JSONException(e.toString());
        }
        // Reached only after parsing succeeds, so on failure the earlier dummy category and flag
        // stay as they were.
        vodRecoSubCategories.set(0, dummyCategory);
        lastSeenAssetSet = true;
    }

    public void initializeLastSeenAsset(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both the title and the id must be present; a missing value, or an id of -1, leaves the
        // last-seen category unset.
        String assetName = sharedPrefs.getString("LAST_SEEN_ASSET_TITLE", null);
        int assetId = sharedPrefs.getInt("LAST_SEEN_ASSET_ID", -1);

        if(assetName != null && assetId != -1)
        {
            try
            {
                createDummyCategory(assetName, assetId);
            }
            catch(JSONException e)
            {
                //ignore
            }
        }
    }

    /**
     * A null asset is ignored, and a build failure silently keeps the previous last-seen category.
     */
    public void setLastSeenAsset(ItvPlayableObject asset)
    {
        if(asset != null)
        {
            try
            {
                createDummyCategory(asset.getTitle(), asset.getPlayableId());
            }
            catch(JSONException e)
            {
                //ignore
            }
        }
    }

    /**
     * Creates the singleton instance and registers it with the application.
     * @param recoRoot
     * @param recoTitle
     * @param categoryTitle
     * @param app
     * @throws InstantiationException
     */
    public static void instantiate(JSONObject recoRoot, String recoTitle, String categoryTitle, ItvFusionApp app) throws InstantiationException
    {
        // Constructor failures propagate to the caller and nothing is registered.
        ItvFusionApp.onSingletonInstantiated(new RecommendationsDataManager(recoRoot, recoTitle, categoryTitle));
    }

    public ItvCommonObject getVodRecommendationsRoot()
    {
        return ROOT_VOD_RECOMMENDATIONS;
    }

    @Override
    public void loadSubCategory(CommonInfo root) throws EdgeCommException, IOException
    {
        try
        {
            //if we're loading vod recommendations
            if(root.equals(ROOT_VOD_RECOMMENDATIONS))
            {
                // Only page 0 is fetched, which matches isEndOfCategoryReached always returning
                // true.
                vodRecommendations = new ItvList<ItvRatedObject>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getPage(root, 0), ItvRatedObject.class);
            }
            //else we're loading recommendations for an item
            else
            {
                assetRecommendations = new ItvList<ItvRatedObject>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getPage(root, 0), ItvRatedObject.class);
            }
        }
        catch(InstantiationException e)
        {
            throw new EdgeCommException(e);
        }
    }

    @Override
    public <T extends CommonInfo> T get(CommonInfo root) throws EdgeCommException
    {
        return null;
    }

    @Override
    public <T extends CommonInfo> T parse(JSONObject jsonObject) throws EdgeCommException
    {
        return null;
    }

    @Override
    public ItvList<CommonInfo> getAllSubCategories(CommonInfo root)
    {
        // Returns a fresh empty list until a last-seen category exists, otherwise the shared
        // one-element list.
        return lastSeenAssetSet? vodRecoSubCategories: new ItvList<CommonInfo>();
    }

    @Override
    public ItvList<CommonInfo> getNextPage(CommonInfo root)
    {
        return new ItvList<>();
    }

    @Override
    public ItvList<CommonInfo> getCategory(CommonInfo category, boolean showHidden)
    {
        // For the root, the result is the last-seen category, if any, followed by the cached
        // playables; other categories get playables only.
        ItvList<CommonInfo> categoryAndPlayables = new ItvList<>();

        if(lastSeenAssetSet)
        {
            //the only subcategory of the vod recos is the last seen
            if(category == ROOT_VOD_RECOMMENDATIONS)
            {
                categoryAndPlayables.add(dummyCategory);
            }
        }

        categoryAndPlayables.addAll(getCategoryPlayables(category, showHidden));

        return categoryAndPlayables;
    }

    @Override
    public ItvList<ItvRatedObject> getCategoryPlayables(CommonInfo category, boolean showHidden)
    {
        // A new list is built on each call, so callers can modify it without changing the cached
        // fields.
        ItvList<ItvRatedObject> playables = new ItvList<>();
        //we're loading vod recommendations
        if(category.equals(ROOT_VOD_RECOMMENDATIONS))
        {
            playables.addAll(vodRecommendations);
        }
        //we're loading recommendations for an item
        else
        {
            // Any non-root category is answered from the latest per-item result, regardless of
            // which item it represents.
            playables.addAll(assetRecommendations);
        }
        return playables;
    }

    @Override
    public boolean isEndOfCategoryReached(CommonInfo category)
    {
        return true;
    }

    @Override
    public boolean isRootCategory(CommonInfo category)
    {
        return category == ROOT_VOD_RECOMMENDATIONS;
    }

    /**
     * This gets the recommendations for the item i.e root with the id of the item and the like uri is the actual item id
     * @param itvObject Item for which to pick recommendations
     * @throws com.vallenex.android.throwables.EdgeCommException
     * @throws IOException The edge is not responding or is not available
     */
    public void loadRecommendations(Playable itvObject) throws EdgeCommException, IOException
    {
        try
        {
            // Builds a temporary category for the item whose URI is the prefix plus its playable
            // id. That category is used only to address the edge request.
            ItvCommonObject recomendations = ItvJSONParser.parse(ItvCommonObject.class, new JSONObject(RECO_ROOT
                    .replace("##RECOMENDATIONS_URI##", mRecommendationsUri + itvObject.getPlayableId())
                    .replace("##RECOMENDATIONS_TITLE##", escapeJson(itvObject.getTitle()))));

            // Overwrites the previous per-item result; every reflection or JSON failure is
            // surfaced as EdgeCommException.
            assetRecommendations = new ItvList<ItvRatedObject>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getPage(recomendations, 0), ItvRatedObject.class);
        }
        catch(JSONException e)
        {
            throw new EdgeCommException(e);
        }
        catch(InstantiationException e)
        {
            throw new EdgeCommException(e);
        }
        catch(NoSuchMethodException e)
        {
            throw new EdgeCommException(e);
        }
        catch(IllegalAccessException e)
        {
            throw new EdgeCommException(e);
        }
        catch(IllegalArgumentException e)
        {
            throw new EdgeCommException(e);
        }
        catch(InvocationTargetException e)
        {
            throw new EdgeCommException(e);
        }
    }

    /**
     * Ignores its argument and returns whatever the last load stored, or null before any load.
     */
    public ItvList<ItvRatedObject> getRecommendations(Playable itvObject)
    {
        return assetRecommendations;
    }

    public int getTimeThreshold()
    {
        return timeThreshold;
    }

    @Override
    public void cleanup()
    {
        //no op
    }
}
