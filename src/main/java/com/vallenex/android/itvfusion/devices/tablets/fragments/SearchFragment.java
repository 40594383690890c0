/*
 * Shows search results as one horizontal gallery per search provider (on demand, guide, personal
 * recordings, channels), under a title built from the query and the set of providers. onCreateView
 * looks up the SearchDataManager and branding colours, wires the size toggle and hands the
 * inflated layout to presentView. Each gallery carries its provider object and list index as view
 * tags. When a gallery shows an item near its end, the paging listener starts a background
 * LoadMoreFederatedAssets task that appends the next page. The loadingNextPage flag for that
 * provider's index blocks a second request for the same provider until the first one finishes.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.adapters.SearchResultsAdapter;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class SearchFragment extends ItvFragment {
    private final static String TAG = SearchFragment.class.getSimpleName();

    /**
     * Set in onCreateView and stays null if the lookup throws. Every query, result and paging call
     * below goes through it.
     */
    private SearchDataManager manager;

    /**
     * Only written and read by saveSettings and restoreState; the query that is displayed and
     * paged always comes from manager.getQuery().
     */
    private String query;
    private int selectedCategory;
    /**
     * One flag per entry of getParentList(), indexed by each gallery's R.id.index tag. A flag is
     * true while a next-page task for that provider is running.
     */
    private boolean[] loadingNextPage;

    /**
     * -1 means branding supplied no colour, so the layout's own text colour is kept.
     */
    private int providerTextColor = -1;
    private int titleTextColor = -1;

    public SearchFragment() {
    }

    @Override
    public Bundle saveSettings() {
        Bundle savedState = new Bundle();
        // These keys must match the ones restoreState reads.
        savedState.putString("QUERY", query);
        savedState.putInt("CATEGORY", selectedCategory);
        return savedState;
    }

    @Override
    public void restoreState(Bundle savedState) {
        query = savedState.getString("QUERY");
        // Falls back to category 0 when the bundle has no CATEGORY entry.
        selectedCategory = savedState.getInt("CATEGORY", 0);
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SEARCH;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // A failed lookup is only logged, so later methods run with manager still null.
            manager = ItvFusionApp.getInstance(SearchDataManager.class);
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        View searchFragment = inflater.inflate(R.layout.search, container, false);

        try {
            BrandingDataManager branding = ItvFusionApp.getInstance(BrandingDataManager.class);
            int background = branding.getBackground();

            // -1 marks that there is no branded background, leaving the layout's background in
            // place.
            if (background != -1) {
                searchFragment.setBackgroundColor(background);
            }

            // provider style
            providerTextColor = branding.getTitleTextColor();

            // result/title style
            titleTextColor = branding.getNonselectedTabTextColor();
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        // The same control both switches the fragment's size and shows the current mode. The icon
        // chosen below reflects fullscreen versus normal size.
        searchFragment.findViewById(R.id.search_size_controller).setOnClickListener(sizeChangeListener);

        try {
            if (isFullscreen()) {
                ((ImageView)searchFragment.findViewById(R.id.search_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView)searchFragment.findViewById(R.id.search_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            // If the fragment is detached, the icon keeps whatever the layout defines.
            ItvLog.e(TAG, e.getMessage());
        }

        presentView(searchFragment);
        return searchFragment;
    }

    @Override
    public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
        String query = manager.getQuery();
        View contentView;

        // A null or empty query shows a blank placeholder instead of empty galleries.
        if (query == null || query.equals("")) {
            contentView = new View(getActivity());
        } else {
            List<? extends CommonInfo> contentRoot = getParentList();
            // The flags are sized to the provider list, and getMultipleSearchContent allocates
            // them again at the same size.
            loadingNextPage = new boolean[contentRoot.size()];
            contentView = getMultipleSearchContent(parent, contentRoot);
        }

        return contentView;
    }

    private View getMultipleSearchContent(ViewGroup parent, List<? extends CommonInfo> rootObjectList) {
        // A fresh array clears every pending flag. A task that was started before this rebuild
        // clears its flag afterwards only if its index is still in range.
        loadingNextPage = new boolean[rootObjectList.size()];

        View searchView = LayoutInflater.from(getActivity()).inflate(R.layout.vod_content, parent, false);
        LinearLayout categoriesView = (LinearLayout)searchView.findViewById(R.id.vod_expanded_galleries);

        // Iterates getParentList() rather than rootObjectList. getContentView passes that same
        // list, so the two agree.
        for (CommonInfo searchProvider : getParentList()) {
            int searchProviderName;
            int layoutResId;

            // Maps each provider type to its heading string and item layout. LIVE_TV and DVR share
            // the TV item layout. Any other type is logged and skipped, so it gets no gallery and
            // its flag slot is never used.
            switch (searchProvider.getType()) {
                case VOD:
                    searchProviderName = R.string.on_demand;
                    layoutResId = R.layout.vod_assets_item;
                    break;
                case LIVE_TV:
                    searchProviderName = R.string.guide;
                    layoutResId = R.layout.tv_assets_item;
                    break;
                case DVR:
                    searchProviderName = R.string.personal_recordings;
                    layoutResId = R.layout.tv_assets_item;
                    break;
                case LIVE_CHANNEL:
                    searchProviderName = R.string.search_channels_title;
                    layoutResId = R.layout.channel_assets_item;
                    break;
                default:
                    ItvLog.w(TAG, "unknown search provider " + searchProvider.getType().name());
                    continue;
            }
            RelativeLayout searchProviderResults = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.vod_single_category, parent, false);
            View noResults = searchProviderResults.findViewById(R.id.vod_expanded_single_gallery_no_results);
            // Search rows have no up button, unlike category rows.
            searchProviderResults.findViewById(R.id.vod_expanded_single_gallery_upbtn).setVisibility(View.GONE);
            TextView searchProviderTitle = (TextView) searchProviderResults.findViewById(R.id.vod_expanded_single_gallery_title);
            searchProviderTitle.setText(searchProviderName);
            if (providerTextColor != -1) {
                searchProviderTitle.setTextColor(providerTextColor);
            }

            RecyclerView gallery = (RecyclerView) searchProviderResults.findViewById(R.id.vod_expanded_single_gallery_gallery);
            // The paging listener and LoadMoreFederatedAssets read these tags back. The provider
            // object feeds manager calls, and the index selects the loadingNextPage flag. indexOf
            // returns the first equal entry, so equal providers would share one flag.
            gallery.setTag(R.id.vod_category, searchProvider);
            gallery.setTag(R.id.index, getParentList().indexOf(searchProvider));
            gallery.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

            ItvList<CommonInfo> results = manager.getSearchResults((ItvRootObject) searchProvider);
            // The adapter starts from the manager's current results. Later pages are appended to
            // it by LoadMoreFederatedAssets.
            SearchResultsAdapter searchResults = new SearchResultsAdapter(getActivity(), layoutResId, results);
            searchResults.setOnDataPresentedListener(onDataPresentedListener);
            searchResults.setOnItemClickListener(onChildClickListener);
            gallery.setAdapter(searchResults);

            categoriesView.addView(searchProviderResults);

            // The "no results" label is toggled per provider, so one empty provider does not hide
            // the others.
            if (results.size() == 0) {
                noResults.setVisibility(View.VISIBLE);
            } else {
                noResults.setVisibility(View.GONE);
            }
        }

        return searchView;
    }

    @Override
    public View getTitleView(ViewGroup parent) throws java.lang.InstantiationException {
        // The title reuses the EPG day text layout, stretched to fill the title area.
        TextView title = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.epg_day, parent, false);
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (titleTextColor != -1) {
            title.setTextColor(titleTextColor);
        }

        String query = manager.getQuery();

        // Without a query, the title prompts the user to submit one.
        if (query == null || query.equals("")) {
            title.setText(R.string.submit_query);
        } else {
            String searchTitle = getSearchProviderString(getParentList(), query);
            title.setText(searchTitle);
        }

        return title;
    }

    /**
     * With one provider, picks the "results" or "no results" template and puts that provider's
     * name into ##CONTENT_ROOT##. Two providers where one is the live channels root are titled as
     * a guide search. Any other count uses the federated template. Example: a single VOD provider
     * and query "news" give the search_results string with the on_demand name and "news"
     * substituted.
     */
    private String getSearchProviderString(List<? extends CommonInfo> providers, String query) {
        String searchTitle;

        // A single provider names that content root in the title, with the names the galleries
        // use; any other single type throws.
        if (providers.size() == 1) {
            ItvObjectType type = providers.get(0).getType();

            int providerRes;
            switch (type) {
                case VOD:
                    providerRes = R.string.on_demand;
                    break;
                case LIVE_TV:
                    providerRes = R.string.guide;
                    break;
                case DVR:
                    providerRes = R.string.personal_recordings;
                    break;
                case LIVE_CHANNEL:
                    providerRes = R.string.search_channels_title;
                    break;
                default:
                    throw new IllegalArgumentException("search provider unknown");
            }


            // Emptiness is checked on getParentList().get(0), not on providers. getTitleView
            // passes the same list, so this is the single provider.
            if (manager.isEmpty((ItvRootObject)getParentList().get(0))) {
                searchTitle = getActivity().getString(R.string.no_search_results);
            } else {
                searchTitle = getActivity().getString(R.string.search_results);
            }
            searchTitle = searchTitle.replace("##CONTENT_ROOT##", getActivity().getString(providerRes));
        } else if (providers.size() == 2 && providers.contains(EpgDataManager.LIVE_CHANNELS_ROOT)) {
            searchTitle = getActivity().getString(R.string.search_results).replace("##CONTENT_ROOT##", getActivity().getString(R.string.guide));
        } else {
            searchTitle = getActivity().getString(R.string.federated_search_results);
        }

        // ##QUERY## is substituted last, after any ##CONTENT_ROOT##, in every branch.
        return searchTitle.replace("##QUERY##", query);
    }

    @Override
    public Bundle saveState() {
        // Returns an empty bundle; the query and category are carried by saveSettings instead.
        return new Bundle();
    }

    @Override
    public void refresh() {
        // Walks every provider row and tells its adapter to rebind, so the galleries redraw with
        // current data. Nothing happens before a view exists, and rows without a gallery are
        // skipped.
        View content = getView();
        if (content != null) {
            LinearLayout list = (LinearLayout) content.findViewById(R.id.vod_expanded_galleries);
            if (list != null) {
                int count = list.getChildCount();
                for (int i=0; i<count; ++i) {
                    RecyclerView gallery = (RecyclerView) list.getChildAt(i).findViewById(R.id.vod_expanded_single_gallery_gallery);
                    if (gallery != null) {
                        gallery.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     **************************************************************************************************
     *                       ####  GUI event listeners ####                                           *
     **************************************************************************************************
     */
    private View.OnClickListener sizeChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Toggles between fullscreen and normal size. A detached fragment only logs the
                // error.
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

    /**
     **************************************************************************************************
     *                       ####  List -> child (item) click listener ####                            *
     **************************************************************************************************
     */
    private AdapterView.OnItemClickListener onChildClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The item comes from the clicked view's tag, not from position i.
            CommonInfo item = (CommonInfo) view.getTag();
            ItvLog.d(TAG, item.getType().name());
            try {
                // Channels start playing straight away; every other result opens its details
                // preview.
                if (item instanceof TvChannel) {
                    startPlaybackOf(item);
                } else {
                    previewDetails(item);
                }
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

    /**
     **************************************************************************************************
     *                       ####  Paging: load next page of results near the end of a gallery ####
     **************************************************************************************************
     */
    private RecyclerAdapter.OnDataPresentedListener onDataPresentedListener = new RecyclerAdapter.OnDataPresentedListener() {
        @Override
        public void onDataPresented(RecyclerView gallery, View view, int position, int size) {
            int categoryIndex = (Integer) gallery.getTag(R.id.index);
            ItvRootObject categoryObject = (ItvRootObject) gallery.getTag(R.id.vod_category);
            // The index is checked because the flag array can be reallocated at a different size
            // between binds.
            if (categoryIndex < loadingNextPage.length) {
                // Prefetches when one of the last 24 items is shown. Example: with size 40,
                // position 16 (> 15) triggers but 15 does not. When size is under 25, every
                // position triggers.
                if (position > size - 25) {
                    // The flag prevents a duplicate request while one is running, and no request
                    // is made once the manager reports the end of results.
                    if (!loadingNextPage[categoryIndex] && !manager.isEndOfResultsReached(categoryObject)) {
                        loadingNextPage[categoryIndex] = true;
                        new LoadMoreFederatedAssets().exec(gallery);
                    }
                }
            }
        }
    };

    /**
     * Fetches the next page of one provider's results in doInBackground. onPostExecute then
     * appends the page to that gallery's adapter and releases the provider's loading flag.
     */
    private class LoadMoreFederatedAssets extends ParallelTask<RecyclerView, Void, RecyclerView> {
        private ItvList<CommonInfo> nextPage;
        /**
         * Records the query the page was requested for, so onPostExecute can drop a page that
         * belongs to an older search.
         */
        private String requestedQuery = "";

        @Override
        protected RecyclerView doInBackground(RecyclerView... assets) {
            requestedQuery = manager.getQuery();
            try {
                // The provider comes from the gallery's tag. If the call throws, nextPage stays
                // null.
                nextPage = manager.getNextPage(requestedQuery, (ItvRootObject) assets[0].getTag(R.id.vod_category));
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
            return assets[0];
        }

        @Override
        protected void onPostExecute(RecyclerView gallery) {
            // Uses reference comparison, so the page is appended only while the manager returns
            // the same query string object that was captured before the fetch.
            if (requestedQuery == manager.getQuery()) {
                ((SearchResultsAdapter) gallery.getAdapter()).addAll(nextPage);
                gallery.getAdapter().notifyDataSetChanged();
            }
            // The flag is cleared whether or not the page was appended, which lets paging for this
            // provider start again.
            int categoryIndex = (Integer) gallery.getTag(R.id.index);
            if (categoryIndex < loadingNextPage.length) {
                loadingNextPage[categoryIndex] = false;
            }
        }
    }
}
