/*
 * Runs one text search across a set of root sources and keeps, for each root, the list of results
 * collected so far and a flag that marks the root as finished. The roots are the edge manager's
 * and the remote scheduler's searchable roots, when those singletons exist, plus the live-channel
 * root. search() stores the query, resets paging and results for every registered root, then
 * fetches the first page for each requested root. Later getNextPage calls reuse the stored query
 * and append each page to that root's list until a short page marks the root finished. get()
 * fetches full details for seasons, episodes, movies and shows from the edge manager and hands
 * every other type to that type's default data manager.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.ItvRecordingObject;
import com.vallenex.android.remotescheduler.RemoteSchedulerManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SearchDataManager extends AbsDataManager {
    private final static String TAG = SearchDataManager.class.getSimpleName();
    private static SearchDataManager mInstance;

    /**
     * Holds each root's results gathered since the last reset; search returns this same map, so
     * callers hold a live reference that later pages keep changing.
     */
    private HashMap<ItvRootObject, ItvList<CommonInfo>> results;
    /**
     * A root is set to true after it returns a page shorter than the page size, or after its
     * single live-channel fetch; while true, getNextPage skips the service call.
     */
    private HashMap<ItvRootObject, Boolean> endOfResultsReached;
    private String currentQuery;

    /**
     * Filled once in the constructor: edge roots first, then scheduler roots, then the
     * live-channel root last.
     */
    private ItvList<ItvRootObject> rootObjectList = new ItvList<>();

    protected SearchDataManager() {
        // Edge and scheduler roots are added only if those singletons already exist, so they must
        // be instantiated before this manager or their sources are left out of every search.
        if (ItvFusionApp.isInstantiated(ItvEdgeManager.class)) {
            try {
                rootObjectList.addAll(ItvFusionApp.getInstance(ItvEdgeManager.class).getRootSearchables());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        if (RemoteSchedulerManager.isInstantiated()) {
            try {
                rootObjectList.addAll(RemoteSchedulerManager.getInstance().getRootSearchables());
            } catch (InstantiationException e) {
                ItvLog.w(TAG,e.toString());
            }
        }
        rootObjectList.add(EpgDataManager.LIVE_CHANNELS_ROOT);

        results = new HashMap<>();
        endOfResultsReached = new HashMap<>();
        // Giving each registered root an empty list and a false flag means getSearchResults and
        // isEndOfResultsReached find an entry for every registered root before any search.
        for (ItvRootObject rootObject : rootObjectList) {
            results.put(rootObject, new ItvList<>());
            endOfResultsReached.put(rootObject, false);
        }
    }

    public static void instantiate(ItvFusionApp app) throws InstantiationException {
        // Each call builds a new manager, so its root list reflects which edge and scheduler
        // singletons exist at that moment.
        mInstance = new SearchDataManager();
        ItvFusionApp.onSingletonInstantiated(mInstance);
    }

    private void resetSearch() throws InstantiationException {
        ItvLog.d(TAG, "Search reset requested");
        for (ItvRootObject rootObject : rootObjectList) {
            // LIVE_CHANNEL has no case here: it keeps no paging state, so only its list and flag
            // are cleared below.
            switch (rootObject.getType()) {
                case LIVE_TV:
                    ItvFusionApp.getInstance(ItvEdgeManager.class).resetPagingForSearch(rootObject);
                    break;
                case VOD:
                    ItvFusionApp.getInstance(ItvEdgeManager.class).resetPagingForSearch(rootObject);
                    break;
                case DVR:
                    RemoteSchedulerManager.getInstance().resetPagingForSearch(rootObject);
                    break;
            }
            results.put(rootObject, new ItvList<>());
            endOfResultsReached.put(rootObject, false);
        }
    }

    public void clear() throws InstantiationException {
        resetSearch();
        // After this, getNextPage(rootObject) passes a null query until the next search.
        currentQuery = null;
    }

    public HashMap<ItvRootObject, ItvList<CommonInfo>> search(String query) throws InstantiationException {
        return search(query, rootObjectList);
    }
    public HashMap<ItvRootObject, ItvList<CommonInfo>> search(String query, ItvRootObject... list) throws InstantiationException {
        // Passing null as the first root means searching all registered roots.
        if (list[0] == null) {
            return search(query, rootObjectList);
        }
        return search(query, new ItvList<>(list));
    }

    public HashMap<ItvRootObject, ItvList<CommonInfo>> search(String query, List<ItvRootObject> list) throws InstantiationException {
        currentQuery = query;
        // The reset runs before any fetch, so results from an earlier query never mix with new
        // ones; registered roots not in list are cleared too and keep an empty list.
        resetSearch();
        for (ItvRootObject rootObject : list) {
            ItvLog.d(TAG, "New result added " + rootObject.getTitle());
            // getNextPage has already added the page to this root's list; putting its return value
            // then replaces that list with the page list, which after the reset holds the same
            // items.
            results.put(rootObject, getNextPage(query, rootObject));
        }
        return results;
    }
    /**
     * @param rootObject
     * @return true if there are no results for the root
     */
    public boolean isEmpty(ItvRootObject rootObject) {
        return getSearchResults(rootObject).isEmpty();
    }

    public String getQuery() {
        return currentQuery;
    }

    /**
     * Returns the stored list itself, so the caller sees later pages appended and any change the
     * caller makes alters this manager's results; getSearchResults returns a copy instead.
     */
    public ItvList<? extends CommonInfo> peekSearchResults(ItvRootObject rootObject) {
        return results.get(rootObject);
    }
    public ItvList<CommonInfo> getSearchResults(ItvRootObject rootObject) {
        return new ItvList<>(results.get(rootObject));
    }

    public HashMap<ItvRootObject, ItvList<CommonInfo>> getNextPage() throws InstantiationException {
        HashMap<ItvRootObject, ItvList<CommonInfo>> result = new HashMap<>();
        // Covers every root that has an entry in results, including roots added by searching an
        // unregistered root, and uses currentQuery.
        for (ItvRootObject rootObject : results.keySet()) {
            result.put(rootObject, getNextPage(rootObject));
        }
        return result;
    }

    public ItvList<CommonInfo> getNextPage(ItvRootObject rootObject) throws InstantiationException {
        return getNextPage(currentQuery, rootObject);
    }

    public ItvList<CommonInfo> getNextPage(String query, ItvRootObject rootObject) throws InstantiationException {
        ItvList<CommonInfo> nextPage = null;
        // A finished root skips the service call and ends up with an empty page below.
        if (!isEndOfResultsReached(rootObject)) {
            try {
                switch (rootObject.getType()) {
                    case LIVE_TV:
                        nextPage = new ItvList<CommonInfo>().parseFromJSONArray(
                                ItvFusionApp.getInstance(ItvEdgeManager.class).getNextSearchPage(query, rootObject));
                        // Programs are linked to their channel only when the EPG manager exists;
                        // otherwise they are kept without a channel.
                        if (ItvFusionApp.isInstantiated(EpgDataManager.class)) {
                            for (CommonInfo item : nextPage) {
                                if (item instanceof TvProgram) {
                                    ItvFusionApp.getInstance(EpgDataManager.class).setChannelForProgram((TvProgram) item);
                                }
                            }
                        }
                        break;
                    case VOD:
                        nextPage = new ItvList<CommonInfo>().parseFromJSONArray(
                                ItvFusionApp.getInstance(ItvEdgeManager.class).getNextSearchPage(query, rootObject), ItvCommonObject.class);
                        break;
                    case DVR:
                        nextPage = new ItvList<CommonInfo>().parseFromJSONArray(
                                RemoteSchedulerManager.getInstance().getNextSearchPage(query, rootObject), ItvRecordingObject.class);
                        break;
                    case LIVE_CHANNEL:
                        // The channel search returns everything in one call, so the root is marked
                        // finished at once.
                        nextPage = ItvFusionApp.getInstance(EpgDataManager.class).searchChannels(query);
                        endOfResultsReached.put(rootObject, true);
                        break;
                }
            } catch (EdgeCommException e) {
                ItvLog.w(TAG, e.toString());
                URI uri = e.getUri();
                if (uri != null) {
                    ItvLog.d(TAG, "failed " + uri.toString());
                }
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            }
        } else {
            ItvLog.i(TAG, "seems results for " + rootObject.getTitle() + " are finished, skipping execution of the service...");
        }

        if (nextPage == null) {
            nextPage = new ItvList<>();
        } else {
            ItvLog.d(TAG, "received " + nextPage.size() + " results");
        }
        if (results.containsKey(rootObject)) {
            // Appends to the accumulated list; a root seen here for the first time gets the page
            // list itself as its entry.
            results.get(rootObject).addAll(nextPage);
        } else {
            results.put(rootObject, nextPage);
        }

        // a page shorter than the page size is the last one
        if (nextPage.size() < ItvEdgeManager.REQUEST_PAGE_SIZE) {
            endOfResultsReached.put(rootObject, true);
        }
        // Returns only this page; the running total is in results.
        return nextPage;
    }

    /**
     * A root never registered here counts as not finished and returns false.
     */
    public boolean isEndOfResultsReached(ItvRootObject rootObject) {
        return Boolean.TRUE.equals(endOfResultsReached.get(rootObject));
    }

    @Override
    public <T extends CommonInfo> T get(CommonInfo parent) throws InstantiationException, IOException, EdgeCommException {
        CommonInfo fetched = null;
        // EdgeCommException is not caught in any case and reaches the caller, as do exceptions
        // from the default manager.
        switch (parent.getType()) {
            case SEASON:
                try {
                    // A season gets no channel linking, and a caught exception leaves fetched null
                    // because it was null before.
                    fetched = ItvJSONParser.parse(ItvTvSeasonObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(parent));
                } catch (NoSuchMethodException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IllegalAccessException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IllegalArgumentException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (InvocationTargetException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IOException e) {
                    ItvLog.e(TAG, e.toString());
                }
                break;
            case EPISODE:
                try {
                    fetched = ItvJSONParser.parse(ItvTvEpisodeObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(parent));
                    // The break sits inside the try, so the parsed episode is kept only if parsing
                    // and channel linking both succeed; any caught exception falls through to
                    // fetched = null below.
                    ItvFusionApp.getInstance(EpgDataManager.class).setChannelForProgram(((TvEpisode) fetched).getSources());
                    break;
                } catch (NoSuchMethodException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IllegalAccessException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IllegalArgumentException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (InvocationTargetException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IOException e) {
                    ItvLog.e(TAG, e.toString());
                }
                fetched = null;
                break;
            case MOVIE:
                try {
                    fetched = ItvJSONParser.parse(ItvTvMovieObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(parent));
                    ItvFusionApp.getInstance(EpgDataManager.class).setChannelForProgram(((MultipleSources) fetched).getSources());
                    break;
                } catch (NoSuchMethodException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IllegalAccessException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IllegalArgumentException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (InvocationTargetException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IOException e) {
                    ItvLog.e(TAG, e.toString());
                }
                fetched = null;
                break;
            case SHOW:
                try {
                    fetched = ItvJSONParser.parse(ItvTvShowObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(parent));
                    ItvFusionApp.getInstance(EpgDataManager.class).setChannelForProgram(((MultipleSources) fetched).getSources());
                    break;
                } catch (NoSuchMethodException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IllegalAccessException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IllegalArgumentException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (InvocationTargetException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IOException e) {
                    ItvLog.e(TAG, e.toString());
                }
                fetched = null;
                break;
            default:
                // Other types are fetched by their type's default data manager and returned
                // unchanged.
                fetched = parent.getType().getDefaultDataManager().get(parent);
                break;
        }
        // Unchecked cast: if the caller's T does not match the class that was parsed, a
        // ClassCastException is thrown where the caller assigns the result.
        return (T) fetched;
    }

    /**
     * Returns true at the first searchable root; an empty list gives false.
     */
    public boolean isAnySearchable(List<ItvRootObject> rootList) {
        for (ItvRootObject rootObject : rootList) {
            if (rootObject.isSearchable()) return true;
        }
        return false;
    }

    public ItvList<ItvRootObject> getRootObjects() {
        // Returns the internal list, not a copy, so changing it changes which roots resetSearch
        // and search(query) cover.
        return rootObjectList;
    }
    @Override
    public <T extends CommonInfo> T parse(JSONObject parent) {
        return null;
    }

    @Override
    public void cleanup() {
    }
}
