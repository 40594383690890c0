/*
 * Shows the combined results of several search providers in a vertical list and pages in more as
 * rows near the end are presented. getContentView asks SearchDataManager for each provider's
 * current results and merges them with ListUtils.combineLists(2, ...). It also records a
 * per-provider end-of-results flag in endOfSearchProviderReached. When the adapter presents a row
 * within 25 of the end, a LoadMoreAssets task fetches the next page from each provider not yet
 * exhausted, appends the merged page and recomputes the flags. The loadingMore and
 * endOfSearchReached fields are shared by the listener, the task and onPause, so at most one page
 * load runs and loading stops once every provider is done.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.SearchResultsAdapter;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;

import java.util.List;

public class SearchPhoneFragment extends ItvFragment<ItvRootObject> {

    private static final String TAG = SearchPhoneFragment.class.getSimpleName();
    private RecyclerView recycler;
    /**
     * Bound to the size controller in onCreateView; if the fragment is detached, the size is left
     * unchanged and a warning is logged.
     */
    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    private View noResults;
    /**
     * One flag per entry of getParentList(), with the same indexes. It is sized in getContentView,
     * refreshed by isEndOfSearchReached and read by LoadMoreAssets to skip providers that have no
     * more results.
     */
    private boolean[] endOfSearchProviderReached;
    /**
     * True only when every provider's flag is true; it is also forced to true if the end check
     * throws after a page load.
     */
    private boolean endOfSearchReached;
    private boolean loadingMore;
    /**
     * The clicked item is read from the row view's tag, so every row must carry its CommonInfo.
     * Bundles, assets, recordings and schedule entries open details; movies, shows and seasons
     * open a multiple-sources screen; channels start playback; any other type does nothing.
     */
    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CommonInfo itvObject = (CommonInfo) view.getTag();
            try {
                switch(itvObject.getType()) {
                    case BUNDLE:
                    case ASSET:
                    case RECORDING:
                    case TV_SCHEDULE:
                        getMainActivity().presentNewFragment(
                                ItvFragment.newInstance(DetailsFragment.class, itvObject)
                                        .setActionBarTitle(itvObject.getTitle()));
                        break;
                    case MOVIE:
                    case SHOW:
                    case SEASON:
                        getMainActivity().presentNewFragment(
                                ItvFragment.newInstance(MultipleSourcesFragment.class, itvObject)
                                        .setActionBarTitle(itvObject.getTitle()));
                        break;
                    case TV_CHANNEL:
                        startPlaybackOf(itvObject);
                        break;
                }
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };
    private SearchResultsAdapter mAdapter;
    private View footer;
    /**
     * Kept so onPause can cancel the load in flight; onPostExecute clears it when the load
     * finishes.
     */
    private AsyncTask<RecyclerView, Void, RecyclerView> runningTask;
    private RecyclerAdapter.OnDataPresentedListener onDataPresentedListener = new RecyclerAdapter.OnDataPresentedListener() {
        @Override
        public void onDataPresented(RecyclerView gallery, View view, int index, int items) {
            // Only one page load runs at a time; loadingMore stays set until onPostExecute or onPause clears
            // it, and nothing more is asked for once every provider has reported its end.
            if (endOfSearchReached || loadingMore) {
                return;
            }

            // With 100 items loaded, presenting index 75 or higher starts a load; with 20 items
            // every index qualifies, since 20 - 25 is negative.
            if (index >= items - 25) {
                loadingMore = true;
                // The presented list is passed on so onPostExecute appends to the adapter it
                // actually shows.
                runningTask = new LoadMoreAssets(getParentList()).exec(gallery);
            }
        }

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The background color is applied only when branding returns something other than -1; a
        // failed BrandingDataManager lookup keeps the layout's default.
        FragmentLayout searchFragment = (FragmentLayout) inflater.inflate(R.layout.vod, parent, false);
        try {
            int backGroundColour = ItvFusionApp.getInstance(BrandingDataManager.class)
                    .getBackground();

            if (backGroundColour != -1) {
                searchFragment.setBackgroundColor(backGroundColour);
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        searchFragment.findViewById(R.id.vod_size_controller).setOnClickListener(sizeChangeClickListener);

        presentView(searchFragment);
        return searchFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * No settings or state are kept, because results are rebuilt from SearchDataManager each time
     * getContentView runs.
     */
    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle savedState) {
        //nothing to do here
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SEARCH;
    }

    @Override
    public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
        View resultList = LayoutInflater.from(getActivity()).inflate(R.layout.vod_list, parent, false);
        noResults = resultList.findViewById(R.id.vod_expanded_single_gallery_no_results);
        recycler = (RecyclerView) resultList.findViewById(R.id.vod_content_phone_list);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The flag array must exist before isEndOfSearchReached writes into it, so it is allocated
        // first with one slot per provider.
        this.endOfSearchProviderReached = new boolean[getParentList().size()];
        this.endOfSearchReached = isEndOfSearchReached();

        int searchProviderCount = getParentList().size();
        // Slot i holds the results already held for provider i, matching the flag indexes.
        ItvList<CommonInfo>[] searchProviderResults = new ItvList[searchProviderCount];
        for (int i = 0; i < searchProviderCount; i++) {
            searchProviderResults[i] = ItvFusionApp.getInstance(SearchDataManager.class)
                    .getSearchResults(getParentList().get(i));
        }
        List<CommonInfo> results = ListUtils.combineLists(2, searchProviderResults);
        mAdapter = new SearchResultsAdapter(getActivity(), results);
        recycler.setAdapter(mAdapter);
        // Presenting rows near the end is what drives paging through this listener.
        mAdapter.setOnDataPresentedListener(onDataPresentedListener);

        // The footer shows only while at least one provider can still return more.
        mAdapter.setShowFooter(!endOfSearchReached);
        mAdapter.setOnItemClickListener(clickListener);
        Drawable divider = getResources().getDrawable(R.drawable.list_divider);

        recycler.addItemDecoration(new RecyclerAdapter.HorizontalDividerItemDecoration(divider));

        // The empty-results view is set from the first page only; later page loads do not touch
        // it.
        if (results.size() == 0) {
            noResults.setVisibility(View.VISIBLE);
        } else {
            noResults.setVisibility(View.GONE);
        }



        return resultList;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled load never reaches onPostExecute, so loadingMore is cleared here to let
        // further pages be requested once results are presented again.
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }
        loadingMore = false;
    }

    @Override
    public Bundle saveState() {
        return new Bundle();
    }

    @Override
    public View getTitleView(ViewGroup parent) {
        return null;
    }

    /**
     * Re-reads every provider's flag and returns true only if all are set. For example, flags
     * {true, false} give false. With zero providers the loop never runs and the result is true.
     */
    private boolean isEndOfSearchReached() throws java.lang.InstantiationException {
        boolean eos = true;
        int count = getParentList().size();
        for (int i = 0; i < count; i++) {
            this.endOfSearchProviderReached[i] = ItvFusionApp.getInstance(SearchDataManager.class)
                    .isEndOfResultsReached(getParentList().get(i));
            // Once any flag is false, eos stays false for the rest of the loop.
            eos = this.endOfSearchProviderReached[i] ? eos : false;
        }

        return eos;
    }

    /**
     * Captures the provider list at creation and fills nextPage with one page per provider index.
     * Exhausted providers get an empty list, so every slot is filled before the merge.
     */
    private class LoadMoreAssets extends ParallelTask<RecyclerView, Void, RecyclerView> {

        List<ItvRootObject> root;
        List<CommonInfo>[] nextPage;
        public LoadMoreAssets(List<ItvRootObject> searchRequest) {
            this.root = searchRequest;
            this.nextPage = new ItvList[searchRequest.size()];
        }

        @Override
        protected void onPreExecute() {
            ItvLog.d(TAG, "requesting more results");
        }

        @Override
        protected RecyclerView doInBackground(RecyclerView ... param) {

            for (int i = 0; i < root.size(); i++) {
                try {
                    if (!endOfSearchProviderReached[i]) {
                        nextPage[i] = ItvFusionApp.getInstance(SearchDataManager.class)
                                .getNextPage(root.get(i));
                    } else {
                        nextPage[i] = new ItvList<>();
                    }
                } catch (java.lang.InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }

            // Returns the list passed to exec so onPostExecute can reach its adapter.
            return param[0];
        }

        /**
         * Only logs; loadingMore for a cancelled load is reset by onPause, not here.
         */
        @Override
        protected void onCancelled(RecyclerView param) {
            ItvLog.d(TAG, this.getClass().getSimpleName() + " cancelled");
        }

        @Override
        protected void onPostExecute(RecyclerView listView) {
            SearchResultsAdapter adapter = (SearchResultsAdapter) listView.getAdapter();
            ItvLog.d(TAG, "Previous results count: " + adapter.getItemCount());
            // The new page is merged with the same combineLists(2, ...) as the first page and
            // appended after the existing items.
            adapter.addAll(ListUtils.combineLists(2, nextPage));
            ItvLog.d(TAG, "Results count: " + adapter.getItemCount());
            // Clearing loadingMore lets the next presented row near the end start another load,
            // unless the check below finds every provider exhausted.
            loadingMore = false;
            try {
                endOfSearchReached = isEndOfSearchReached();
            } catch (java.lang.InstantiationException e) {
                // let's assume this won't happen here
                endOfSearchReached = true;
            }
            // Hides the footer once no provider has more results.
            adapter.setShowFooter(endOfSearchReached ? false : true);

            runningTask = null;
        }
    }

    /**
     * Only redraws the rows already held; nothing new is fetched.
     */
    @Override
    protected void refresh() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
