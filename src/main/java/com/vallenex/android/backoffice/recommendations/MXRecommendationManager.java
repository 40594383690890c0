/*
 * Builds recommendation categories from a config JSON whose path keys each become a
 * RecommendationCategory pointing at that path, then fetches their content page by page through
 * ItvEdgeManager. Three maps keyed by the category objects hold the category list, an
 * end-of-paging flag and the accumulated content; addRecommendation seeds all three.
 * loadSubCategory resets paging and loads the first page, and getNextPage appends later pages.
 * Either sets the end flag when a page comes back shorter than REQUEST_PAGE_SIZE or a fetch fails.
 * ROOT stands for the top level: getCategory returns the category list for it, and paging calls
 * treat it as empty and finished.
 */
package com.vallenex.android.backoffice.recommendations;

import android.content.Context;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class MXRecommendationManager extends AbsDataManager implements
        LoadableCategory {

    private static final String TAG = MXRecommendationManager.class
            .getSimpleName();
    /**
     * Defaults to 10 when the config lacks the key.
     */
    private int timeThreshold = 10;
    private ItvList<CommonInfo> categories = new ItvList<CommonInfo>();
    private HashMap<CommonInfo, Boolean> endOfCategories = new HashMap<CommonInfo, Boolean>();
    private HashMap<CommonInfo, ItvList<CommonInfo>> categoriesContent = new HashMap<CommonInfo, ItvList<CommonInfo>>();
    /**
     * Compared by reference (==) everywhere, so only this exact instance counts as the root.
     */
    public static final RecommendationCategory ROOT = new RecommendationCategory(
            MXRecommendationManager.class.getSimpleName(),
            MXRecommendationManager.class.getSimpleName());

    protected MXRecommendationManager(Context app, JSONObject recommendationsUris) {
        app = app.getApplicationContext();
        // optInt falls back to 10 as well when the value is not a number.
        if (recommendationsUris.has("timeThreshold")) {
            timeThreshold = recommendationsUris.optInt("timeThreshold", 10);
        }
        // The config key itself becomes the category title; an empty path skips the category.
        if (recommendationsUris.has("vodRecommendationsPath")) {
            String vodRecoTitle = "vodRecommendationsPath";
            String vodRecoUri = recommendationsUris
                    .optString("vodRecommendationsPath");
            if (!vodRecoUri.isEmpty()) {
                addRecommendation(new RecommendationCategory(vodRecoTitle,
                        vodRecoUri));
            }
        }

        if (recommendationsUris.has("livetvRecommendationsPath")) {
            String liveRecoTitle = "livetvRecommendationsPath";
            String liveRecoUri = recommendationsUris
                    .optString("livetvRecommendationsPath");
            if (!liveRecoUri.isEmpty()) {
                addRecommendation(new RecommendationCategory(liveRecoTitle,
                        liveRecoUri));
            }
        }

        if (recommendationsUris.has("vodTrendingPath")) {
            String vodTrendTitle = "vodTrendingPath";
            String vodTrendUri = recommendationsUris
                    .optString("vodTrendingPath");
            if (!vodTrendUri.isEmpty()) {
                addRecommendation(new RecommendationCategory(vodTrendTitle,
                        vodTrendUri));
            }
        }

        if (recommendationsUris.has("livetvTrendingPath")) {
            String liveTrendTitle = "livetvTrendingPath";
            String liveTrendUri = recommendationsUris
                    .optString("livetvTrendingPath");
            if (!liveTrendUri.isEmpty()) {
                addRecommendation(new RecommendationCategory(liveTrendTitle,
                        liveTrendUri));
            }
        }
        
        // The dynamic-streams root is not added itself. It is loaded immediately over the network,
        // and each item on its first page becomes a top-level category. Failures are printed and
        // ignored, so the manager is still built with the other categories.
        if (recommendationsUris.has("dynamicStreamsRootPath")) {
            String dynamicStreamTitle = "dynamicStreamsRootPath";
            String dynamicStreamUri = recommendationsUris
                    .optString("dynamicStreamsRootPath");
            if (!dynamicStreamUri.isEmpty()) {
                RecommendationCategory dynamicStreamsRoot = new RecommendationCategory(dynamicStreamTitle,
                        dynamicStreamUri);
                try {
                    loadSubCategory(dynamicStreamsRoot);
                    for (CommonInfo info : getCategory(dynamicStreamsRoot, true)) {
                        addRecommendation(info);
                    }
                } catch (EdgeCommException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Constructs the manager, which may fetch the dynamic-streams page, registers it with
     * ItvFusionApp and returns it.
     */
    public static MXRecommendationManager instantiate(Context app,
            JSONObject recoUris) {
        MXRecommendationManager instance = new MXRecommendationManager(app,
                recoUris);
        ItvFusionApp.onSingletonInstantiated(instance);
        return instance;
    }

    /**
     * Seeding the end flag and an empty content list lets isEndOfCategoryReached, getCategory and
     * getNextPage work before any load. Adding the same category again resets its content.
     */
    private void addRecommendation(CommonInfo recommendationCategory) {
        categories.add(recommendationCategory);
        endOfCategories.put(recommendationCategory, false);
        categoriesContent.put(recommendationCategory,
                new ItvList<CommonInfo>());
        categories.toArray();
    }

    /**
     * No lookup is done here; both get and parse return null.
     */
    @Override
    public <T extends CommonInfo> T get(CommonInfo itvObject)
            throws EdgeCommException, InstantiationException {
        return null;
    }

    @Override
    public <T extends CommonInfo> T parse(JSONObject parent)
            throws EdgeCommException, InstantiationException {
        return null;
    }

    @Override
    public void loadSubCategory(CommonInfo subCategory)
            throws EdgeCommException, IOException, InstantiationException {

        if (subCategory == ROOT) {
            return;
        }
        // Replaced before the fetch so a reload starts from an empty list; if the fetch fails the
        // category stays empty and is marked ended.
        categoriesContent.put(subCategory, new ItvList<CommonInfo>());

        ItvList<CommonInfo> page = null;
        try {
            // Resets the server paging so the getNextPage call below returns the first page.
            ItvFusionApp.getInstance(ItvEdgeManager.class).resetPaging(subCategory);
            page = new ItvList<CommonInfo>()
                    .parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getNextPage(subCategory));
            
            // Programs get their channel attached only when an EPG manager is registered; other
            // items pass through unchanged.
            if (ItvFusionApp.isInstantiated(EpgDataManager.class)) {
                EpgDataManager manager = ItvFusionApp.getInstance(EpgDataManager.class);
                for (CommonInfo info : page) {
                    if (info instanceof TvProgram) {
                        manager.setChannelForProgram((TvProgram) info);
                    }
                }
            }
        } catch (EdgeCommException e) {
            ItvLog.e(TAG, e.toString());
            endOfCategories.put(subCategory, true);
            throw e;
        } catch (IOException e) {
            ItvLog.e(TAG, e.toString());
            endOfCategories.put(subCategory, true);
            throw e;
        }

        categoriesContent.get(subCategory).addAll(page);

        // A full page leaves the category open for another getNextPage; a short page, including an
        // empty one, marks it ended.
        if (page.size() < ItvEdgeManager.REQUEST_PAGE_SIZE) {
            endOfCategories.put(subCategory, true);
        } else {
            endOfCategories.put(subCategory, false);
        }
    }

    @Override
    public ItvList<CommonInfo> getAllSubCategories(CommonInfo rootCategory) {
        return categories;
    }

    @Override
    public ItvList<? extends CommonInfo> getCategoryPlayables(CommonInfo itvObject, boolean includeAllExternalRecs) {
        // Always a new, empty list.
        return new ItvList<CommonInfo>();
    }

    /**
     * ROOT, which has no pages, is always at its end. For any other category the stored flag is
     * unboxed, so a category never added or loaded throws NullPointerException here.
     */
    @Override
    public boolean isEndOfCategoryReached(CommonInfo catRoot) {
        if (catRoot == ROOT) {
            return true;
        }
        return endOfCategories.get(catRoot);
    }

    @Override
    public boolean isRootCategory(CommonInfo category) {
        // Returns false even for ROOT.
        return false;
    }

    @Override
    public ItvList<CommonInfo> getNextPage(CommonInfo category)
            throws EdgeCommException, IOException, InstantiationException {

        ItvList<CommonInfo> page = null;

        // ROOT has no content of its own, so an empty page comes back without any request.
        if (category == ROOT) {
            page = new ItvList<CommonInfo>();
        } else {
            try {
                // Each call fetches the page after the last one fetched and appends it to the
                // stored content.
                page = new ItvList<CommonInfo>()
                        .parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getNextPage(category));
                if (ItvFusionApp.isInstantiated(EpgDataManager.class)) {
                    EpgDataManager manager = ItvFusionApp.getInstance(EpgDataManager.class);
                    for (CommonInfo info : page) {
                        if (info instanceof TvProgram) {
                            manager.setChannelForProgram((TvProgram) info);
                        }
                    }
                }
            } catch (EdgeCommException e) {
                ItvLog.e(TAG, e.toString());
                endOfCategories.put(category, true);
                throw e;
            } catch (IOException e) {
                ItvLog.e(TAG, e.toString());
                endOfCategories.put(category, true);
                throw e;
            }

            // Assumes the category already has a content entry from addRecommendation or
            // loadSubCategory; otherwise get returns null and addAll throws.
            categoriesContent.get(category).addAll(page);

            if (page.size() < ItvEdgeManager.REQUEST_PAGE_SIZE) {
                endOfCategories.put(category, true);
            } else {
                endOfCategories.put(category, false);
            }
        }
        return page;
    }

    @Override
    public ItvList<CommonInfo> getCategory(CommonInfo itvObject,
            boolean savedAlready) {
        // savedAlready is not used; a category that was never added or loaded yields null.
        return itvObject == ROOT ? categories
                : categoriesContent.get(itvObject);
    }

    /**
     * Both uri and children hold the fetch path, and the content id is fixed at "-1".
     */
    private static class RecommendationCategory extends ItvCommonObject {

        private final String children;

        private RecommendationCategory(String title, String children) {
            super();
            this.children = children;
            this.uri = children;
            this.title = title;
        }

        @Override
        public String getChildren() {
            return children;
        }

        @Override
        public String getContentId() {
            return "-1";
        }
    }

}
