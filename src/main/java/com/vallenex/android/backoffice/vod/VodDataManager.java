/*
 * Loads the VOD category tree from the edge, keeps it in memory and serves it page by page. The
 * constructor fetches the VOD root object and its top-level categories. loadSubCategory then
 * fetches pages for a category and splits each page into leading sub-categories and trailing
 * playables through getSubCategoriesFromList; getNextPage appends further playable pages. Maps
 * keyed by category hold sub-categories, playables, end-of-list flags and parent links, while
 * categoriesList collects every category seen so it can be searched by URI. Detail, trailer,
 * bundle and purchase calls go to the edge and parse its responses into asset objects, and cleanup
 * empties all of this state.
 */
package com.vallenex.android.backoffice.vod;

import android.content.Context;
import android.os.Looper;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Title:        VodDataManager
 * <p/>
 * Description:<p/>
 * Handles VOD specific data from an edge
 */
public class VodDataManager extends AbsDataManager implements LoadableCategory {
    private static final String TAG = VodDataManager.class.getSimpleName();
    private ItvRootObject rootObject;
    /**
     * Top-level categories as fetched at construction; an empty array if that fetch failed or
     * after cleanup.
     */
    private CommonInfo[] vodCategories;

    /**
     * Refuses to build on the main looper thread because the constructor makes edge requests, and
     * refuses when the session reports no VOD service; otherwise the new instance is handed to
     * ItvFusionApp.onSingletonInstantiated.
     */
    public static void instantiate(SessionDataManager sessionData, ItvFusionApp app) throws InstantiationException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new InstantiationException(VodDataManager.class.getSimpleName() + " must not be instantiated on the main thread");
        }

        if (!sessionData.hasVod()) {
            throw new InstantiationException("User has no VOD service");
        } else {
            ItvFusionApp.onSingletonInstantiated(new VodDataManager());
        }
    }

    /**
     * Playable items per category; getSubCategoriesFromList replaces the list and getNextPage
     * appends to it.
     */
    private HashMap<CommonInfo, ItvList<CommonInfo>> categoriesDataPlayable;
    /**
     * Sub-categories per category; the presence of a key is what makes loadSubCategory skip any
     * further loading for that category.
     */
    private HashMap<CommonInfo, ItvList<CommonInfo>> categoriesDataSubCategories;
    /**
     * End-of-list flag per category; a missing key means paging has not started, which
     * isEndOfCategoryReached reports as false.
     */
    private HashMap<CommonInfo, Boolean> categoryEndReached;

    /**
     * Maps each known category to its parent, used for up navigation.
     */
    private HashMap<CommonInfo, CommonInfo> upNavigationRootMap;

    /**
     * Every category seen so far, top-level ones plus each sub-category added while pages load;
     * getCategoryByUri searches it.
     */
    private ItvList<CommonInfo> categoriesList;

    /**
     * The root is looked up first because the category request needs it. A failed category request
     * leaves an empty array, so the manager can still be built. The null root check runs only
     * after that request.
     */
    protected VodDataManager() throws InstantiationException {
        super();

        rootObject = ItvFusionApp.getInstance(ItvEdgeManager.class).getRoot(ItvObjectType.VOD);

        try {
            vodCategories = new ItvList<CommonInfo>()
                    .parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getAll(rootObject), ItvCommonObject.class)
                    .toArray();
        } catch (EdgeCommException e) {
            ItvLog.w(TAG, e.toString());
            vodCategories = new ItvList<CommonInfo>().toArray();
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            vodCategories = new ItvList<CommonInfo>().toArray();
        }

        categoriesList = new ItvList<CommonInfo>(vodCategories);

        if (rootObject == null) {
            throw new InstantiationException("Could not find VOD root object");
        }

        categoriesDataPlayable = new HashMap<CommonInfo, ItvList<CommonInfo>>();
        categoriesDataSubCategories = new HashMap<CommonInfo, ItvList<CommonInfo>>();
        categoryEndReached = new HashMap<CommonInfo, Boolean>();

        upNavigationRootMap = new HashMap<CommonInfo, CommonInfo>();
        // Each top-level category gets the root object as its parent, which is the condition
        // isRootCategory tests.
        for (int i = 0; i < vodCategories.length; i++) {
            upNavigationRootMap.put(vodCategories[i], rootObject);
        }

        // The session manager is told about the root only after all maps exist.
        ItvFusionApp.getInstance(SessionDataManager.class).onDataManagerInstantiated(rootObject);

    }

    @Override
    public void loadSubCategory(CommonInfo subCategory) throws EdgeCommException, IOException, InstantiationException {
        ItvList<CommonInfo> page;

        if (!categoriesDataSubCategories.containsKey(subCategory)) {
            try {
                page= new ItvList<CommonInfo>()
                        .parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getNextPage(subCategory),
                                ItvCommonObject.class);
            } catch (EdgeCommException ex) {
                ItvLog.e(TAG, ex.toString());
                categoryEndReached.put(subCategory, true);
                throw ex;
            } catch (IOException ex) {
                ItvLog.e(TAG, ex.toString());
                categoryEndReached.put(subCategory, true);
                throw ex;
            }

            // With a page size of 50, a page of 50 categories returns true and fetches another
            // page; a page of 12 categories followed by 30 assets returns false and stores the 30
            // as playables.
            while (getSubCategoriesFromList(subCategory, page)) {
                try {
                    page = new ItvList<CommonInfo>()
                            .parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getNextPage(subCategory),
                                    ItvCommonObject.class);
                } catch (EdgeCommException ex) {
                    ItvLog.e(TAG, ex.toString());
                    categoryEndReached.put(subCategory, true);
                    throw ex;
                } catch (IOException ex) {
                    ItvLog.e(TAG, ex.toString());
                    categoryEndReached.put(subCategory, true);
                    throw ex;
                }
            }

            // A page with fewer than REQUEST_PAGE_SIZE (50) items is treated as the last one, so an
            // exactly full final page leaves the end flag false and costs one extra request that
            // comes back empty.
            if (page.size() < ItvEdgeManager.REQUEST_PAGE_SIZE) {
                categoryEndReached.put(subCategory, true);
            } else {
                categoryEndReached.put(subCategory, false);
            }
        }
    }

    /**
     * Mapping to the root object makes isRootCategory true for this category and makes
     * getRootForCategory stop at it.
     */
    public void setAsRootCategory(CommonInfo category) {
        ItvLog.d(TAG, "Setting root mapping for "+category.getTitle()+" to "+rootObject.getTitle());
        upNavigationRootMap.put(category, rootObject);
    }

    /**
     * Overwrites any parent recorded earlier for the category, including one set while pages
     * loaded.
     */
    public void setParentForCategory(CommonInfo category, CommonInfo parent) {
        ItvLog.d(TAG, "Setting root mapping for "+category.getTitle()+" to "+parent.getTitle());
        upNavigationRootMap.put(category, parent);
    }

    public CommonInfo getParentForCategory(CommonInfo category) {
        return upNavigationRootMap.get(category);
    }

    public CommonInfo getCategoryByUri(String uri) {
        // Linear scan comparing URIs with equals; returns null when no known category matches.
        for (CommonInfo category : categoriesList) {
            if (category.getUri().equals(uri)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Walks parent links upward and returns the top-level category above the given one. For C3 to
     * C2 to C1 to root, C3 and C2 are not root categories, so res becomes C2 and then C1, where
     * isRootCategory is true and C1 is returned. A top-level category returns itself. A missing
     * link, or reaching the root object itself, returns null.
     */
    public CommonInfo getRootForCategory(CommonInfo category) {
        CommonInfo res = category;
        while (!isRootCategory(res)) {
            res = getParentForCategory(res);
            if (res == null || res == rootObject) {
                res = null;
                break;
            }
        }
        return res;
    }

    @Override
    public boolean isRootCategory(CommonInfo category) {
        // containsKey is checked first, so a category without a parent entry returns false instead
        // of calling equals on a null parent.
        return (upNavigationRootMap.containsKey(category) && getParentForCategory(category).equals(rootObject)) ? true : false;
    }

    /**
     * Takes the leading run of CATEGORY items and stops at the first other type. Category items
     * that come after it stay in the playable part. Each item in the run is added to
     * categoriesList, linked to root as its parent, and appended to root's sub-category list,
     * which is created on the first page.
     */
    private boolean getSubCategoriesFromList(CommonInfo root, ItvList<CommonInfo> list) {
        ItvList<CommonInfo> subCategories = new ItvList<CommonInfo>();

        int i;
        for (i = 0; list.size() > i; i++) {
            if (list.get(i).getType() == ItvObjectType.CATEGORY) {
                categoriesList.add(list.get(i));
                upNavigationRootMap.put(list.get(i), root);
                subCategories.add(list.get(i));
            } else {
                break;
            }
        }
        if (!categoriesDataSubCategories.containsKey(root)) {
            categoriesDataSubCategories.put(root, new ItvList<CommonInfo>());
        }
        ItvList<CommonInfo> insert = categoriesDataSubCategories.get(root);
        insert.addAll(subCategories);
        categoriesDataSubCategories.put(root, insert);
        // i reaching the page size means the whole page was categories, so playables are left
        // alone and the caller fetches more. A short page of only categories gives i equal to its
        // size and stores an empty playable list.
        if (i == ItvEdgeManager.REQUEST_PAGE_SIZE) {
            return true;
        }

        // The rest of the page from index i replaces any playable list stored before for this
        // category.
        ItvList<CommonInfo> playables = new ItvList<CommonInfo>(list.subList(i, list.size()));
        ItvLog.d(TAG, "Adding "+playables.size()+" playables to "+root.getTitle());
        categoriesDataPlayable.put(root, playables);
        return false;
    }

    /**
     * Gets a list of sub categories
     *
     * @param rootCategory the category to get categories from
     * @return list of categories
     * @see CommonInfo
     */
    @Override
    public ItvList<CommonInfo> getAllSubCategories(CommonInfo rootCategory) {
        // Returns null for a category whose sub-categories were never loaded.
        return categoriesDataSubCategories.get(rootCategory);
    }

    /**
     * Gets category content
     *
     * @param itvObject category to get its children from
     * @return category children
     */
    @Override
    public ItvList<CommonInfo> getCategory(CommonInfo itvObject, boolean addRestricted) {
        // Sub-categories come before playables, and each part is added only if it was loaded; a
        // category with neither yields an empty list.
        ItvList<CommonInfo> res = new ItvList<CommonInfo>();
        if (categoriesDataSubCategories.containsKey(itvObject)) {
            res.addAll(getAllSubCategories(itvObject));
        }
        if (categoriesDataPlayable.containsKey(itvObject)) {
            res.addAll(getCategoryPlayables(itvObject, addRestricted));
        }

        return res;
    }

    /**
     * Request next page. The result is added to the category's playables.
     *
     * @param itvObject category to get its children from
     * @return next page of items
     */
    @Override
    public ItvList<CommonInfo> getNextPage(CommonInfo itvObject) throws EdgeCommException, IOException, InstantiationException {
        // Expects loadSubCategory to have stored a playable list for the category first, since the
        // new page is appended to that list.
        ItvList<CommonInfo> page = new ItvList<CommonInfo>()
                .parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getNextPage(itvObject), ItvCommonObject.class);
        ItvList<CommonInfo> res = categoriesDataPlayable.get(itvObject);
        res.addAll(page);
        categoriesDataPlayable.put(itvObject, res);

        // Uses the same short-page rule as loadSubCategory to set the end flag.
        if (page.size() < ItvEdgeManager.REQUEST_PAGE_SIZE) {
            categoryEndReached.put(itvObject, true);
        } else {
            categoryEndReached.put(itvObject, false);
        }

        return page;
    }

    @Override
    public boolean isEndOfCategoryReached(CommonInfo catRoot) {
        // Unknown categories report false, so callers keep requesting pages.
        return categoryEndReached.containsKey(catRoot) ? categoryEndReached.get(catRoot) : false;
    }

    /**
     * Gets a list of VOD root categories
     *
     * @return list of categories
     * @see CommonInfo
     */
    public CommonInfo[] getAllRootCategories() {
        return vodCategories;
    }

    /**
     * @param category to get its children from
     * @return category children
     * @see com.vallenex.android.backoffice.vod.ItvVodAssetObject
     */
    @Override
    public ItvList<CommonInfo> getCategoryPlayables(CommonInfo category, boolean addRestricted) {
        // Copies into a new list, so callers can change the result without touching the cached
        // playables; when addRestricted is false, getAllNonRestricted filters the list first.
        ItvList<CommonInfo> res = new ItvList<CommonInfo>();
        if (addRestricted) {
            res.addAll(categoriesDataPlayable.get(category));
        } else {
            res.addAll(categoriesDataPlayable.get(category).getAllNonRestricted());
        }
        return res;
    }

    /**
     * Parses the detail response into the default class for the asset's type. Bundles also get
     * their contents and their first playable, parsed as ItvVodAssetObject. Reflection failures
     * from the parser are logged and res is returned as it stands, possibly null. Edge and IO
     * errors propagate.
     */
    private VideoDetails getDetailedAsset(CommonInfo asset) throws EdgeCommException, IOException, InstantiationException {
        VideoDetails res = null;

        try {
            res = (VideoDetails) ItvJSONParser.parse(asset.getType().getDefaultClass(), ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(asset));

            if (res instanceof VodBundle) {
                ((VodBundle)res).setContents(getBundleContents(res));
                ((VodBundle)res).setPlayable(ItvJSONParser.parse(ItvVodAssetObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getFirstPlayable(res)));
            }
        } catch (NoSuchMethodException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.w(TAG, e.toString());
        }

        return res;
    }

    public ItvList<CommonInfo> getBundleContents(CommonInfo bundle) throws EdgeCommException, IOException, InstantiationException {
        // Lists every child of the bundle through getAll and parses each item as ItvCommonObject.
        return new ItvList<CommonInfo>().parseFromJSONArray(
                ItvFusionApp.getInstance(ItvEdgeManager.class).getAll(bundle),
                ItvCommonObject.class);
    }

    /**
     * @param context activity context
     * @param asset purchasable asset
     * @return detailed VOD asset object  obtained via {@link com.vallenex.android.interfaces.VideoDetails}
     */
    public VideoDetails purchase(Context context, Purchasable asset) throws EdgeCommException, IOException, InstantiationException {
        // Casts to CommonInfo, so the Purchasable must also be a CommonInfo. Fills the
        // vod-purchase.json asset template with the content URI and price, then sends it through
        // the edge. Returns null if the URI is empty, the template cannot be read or parsed, or
        // the response is not JSON or carries a rejecting error. Otherwise the details are fetched
        // again through get.
        CommonInfo itvObject = (CommonInfo) asset;

        JSONObject purchaseObject = null;
        String purchaseResponse;

        try {

            InputStream is = context.getAssets().open("vod-purchase.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);

            String purchaseJsonString = new String(buffer, "UTF-8");
            // The empty URI check runs after the template has been read but before any placeholder
            // is replaced.
            if (itvObject.getUri().equals("")) return null;
            purchaseJsonString = purchaseJsonString.replace("##contentURI##", itvObject.getUri());
            purchaseJsonString = purchaseJsonString.replace("##price##", String.valueOf(asset.getPrice()));
            purchaseObject = new JSONObject(purchaseJsonString);
        } catch (Exception e) {
            ItvLog.d(TAG, e.toString());
        }

        if (purchaseObject == null) return null;
        purchaseResponse = ItvFusionApp.getInstance(ItvEdgeManager.class).purchase(purchaseObject, itvObject.getType(), asset.getPlayableId(), false, asset.getPrice());

        ItvLog.d(TAG, purchaseResponse);
        try {
            JSONObject response = new JSONObject(purchaseResponse);
            // An errorMessage saying the item is already purchased counts as success, so the
            // details are still returned.
            if (response.has("errorMessage") && !response.getJSONObject("errorMessage").getString("message").equalsIgnoreCase("ContentItem already purchased")) {
                return null;
            }

        } catch (JSONException e) {
            ItvLog.e(TAG, "Purchasing failed "+e.toString());
            return null;
        }

        return get(itvObject);
    }

    /**
     * @param asset VOD asset containing trailer info, obtained via {@link VodDataManager#get(CommonInfo)} or
     *              {@link VodDataManager#getDetailedAsset(CommonInfo)}
     * @return VOD trailer object
     */
    private ItvTrailerObject getTrailerObject(ItvVodAssetObject asset) throws EdgeCommException, IOException, InstantiationException {
        // On reflection failure an empty ItvTrailerObject is returned, so callers get an object
        // rather than null.
        try {
            return ItvJSONParser.parse(ItvTrailerObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getTrailer(asset));
        } catch (NoSuchMethodException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.w(TAG, e.toString());
        }
        return new ItvTrailerObject();
    }

    /**
     * @param details VOD asset object
     * @return VOD trailer object
     */
    public ItvTrailerObject getTrailer(ItvVodAssetObject details) throws EdgeCommException, IOException, InstantiationException {
        // A null asset returns null without any edge request.
        return null != details ? getTrailerObject(details) : null;
    }

    /**
     * @return VOD root object
     */
    public ItvRootObject getRoot() {
        return rootObject;
    }

    @Override
    public VideoDetails get(CommonInfo parent) throws EdgeCommException, IOException, InstantiationException {
        // A null parent returns null without any edge request; otherwise getDetailedAsset does the
        // work.
        return null != parent ? getDetailedAsset(parent) : null;
    }


    @Override
    public ItvCommonObject parse(JSONObject parent) throws EdgeCommException, InstantiationException {
        ItvCommonObject details = null;
        try {
            switch (ItvObjectType.valueOf(parent.getString("contentType"))) {
                case ASSET:
                    details = ItvJSONParser.parse(ItvVodAssetObject.class, parent);
                    break;
                case TRAILER:
                    details = ItvJSONParser.parse(ItvTrailerObject.class, parent);
                    break;
                case BUNDLE:
                    details = ItvJSONParser.parse(ItvVodBundleObject.class, parent);

                    ((VodBundle)details).setContents(getBundleContents(details));
                    ((ItvVodBundleObject)details).setPlayable(ItvJSONParser.parse(ItvVodAssetObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getFirstPlayable(details)));
                    break;
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        } catch (NoSuchMethodException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            // IO failures are rethrown as EdgeCommException to match this method's declared
            // exceptions.
            throw new EdgeCommException(e);
        }

        return details;
    }

    @Override
    public void cleanup() {
        rootObject = null;
        vodCategories = new ItvCommonObject[0];

        categoriesDataPlayable.clear();
        categoriesDataSubCategories.clear();
        categoryEndReached.clear();

        upNavigationRootMap.clear();

        categoriesList.clear();
    }
}
