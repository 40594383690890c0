/*
 * Lists VOD categories, or the items of one category, and pages in more items while the user
 * scrolls. For the top-level VOD object, getContentView lists the root categories, headed by the
 * recommendations root when the session has recommendations. For any other parent it first loads
 * the sub-category in a background task through the type's default data manager, then builds the
 * adapter from VodDataManager or RecommendationsDataManager. Only the non-recommendation category
 * lists built by listResults get the scroll listener, which starts LoadMoreAssets near the end.
 * loadingMore, endOfCategoryReached and loadingTask are shared by that listener, the task and
 * onPause, so at most one page load runs at a time.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.VodListAdapter;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;

public class VodPhoneFragment extends ItvFragment<CommonInfo> {

    private static final String TAG = VodPhoneFragment.class.getSimpleName();
    private VodListAdapter<CommonInfo> mAdapter;
    /**
     * Null until getContentView finds branding for the root category; it is handed to each
     * DetailsFragment opened from this list.
     */
    private BrandingDataManager.VodCategoryBranding categoryBranding = null;
    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

    /**
     * Re-read from VodDataManager after each page; the root-category list never changes it because
     * that list has no scroll listener.
     */
    private boolean endOfCategoryReached;
    private boolean loadingMore;
    private AsyncTask<ListAdapter, Void, ListAdapter> loadingTask;

    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The listener is removed on the first click, so repeated taps cannot push several
            // fragments; refresh puts it back. For a type the switch does not handle, clicks stay
            // disabled until then.
            parent.setOnItemClickListener(null);
            ItvCommonObject itvObject = (ItvCommonObject) view.getTag();
            try {
                // Assets and bundles open details carrying the category branding; categories and
                // recommendations open a nested VodPhoneFragment for that object.
                switch(itvObject.getType()) {
                    case ASSET:
                    case BUNDLE:
                        DetailsFragment details = (DetailsFragment)
                                ItvFragment.newInstance(DetailsFragment.class, itvObject)
                                        .setActionBarTitle(itvObject.getTitle());
                        details.setVodCategoryBranding(categoryBranding);
                        getMainActivity().presentNewFragment(details);
                        break;
                    case CATEGORY:
                    case RECOMMENDATION:
                        getMainActivity().presentNewFragment(
                                ItvFragment.newInstance(VodPhoneFragment.class, itvObject)
                                        .setActionBarTitle(itvObject.getTitle()));
                        break;
                }
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }


        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (endOfCategoryReached || loadingMore) {
                return;
            }

            // With 100 rows, a first visible row of 70 and 6 visible rows gives 76 > 75, so a load
            // starts; a first visible row of 69 gives 75 and nothing happens.
            if (firstVisibleItem + visibleItemCount > totalItemCount - 25) {
                loadingMore = true;
                // The list's current adapter is passed so the task appends to what is on screen.
                loadingTask = new LoadMoreAssets(getParentObject()).exec(view.getAdapter());
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        FragmentLayout vodFragment = (FragmentLayout) inflater.inflate(R.layout.vod, parent, false);
        try {
            int backGroundColour = ItvFusionApp.getInstance(BrandingDataManager.class)
                    .getBackground();

            // The background color is applied only when branding returns something other than -1;
            // a failed lookup keeps the layout's default.
            if (backGroundColour != -1) {
                vodFragment.setBackgroundColor(backGroundColour);
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        vodFragment.findViewById(R.id.vod_size_controller).setOnClickListener(sizeChangeClickListener);

        presentView(vodFragment);
        return vodFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
    }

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
        return ItvFragmentType.VOD;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {

        VodDataManager manager = ItvFusionApp.getInstance(VodDataManager.class);
        View resultList = LayoutInflater.from(getActivity()).inflate(R.layout.vod_content_phone, parent, false);

        ListView list = (ListView) resultList.findViewById(R.id.vod_content_phone_list);
        // Branding is looked up only if the branding manager already exists. The root category is
        // used when one is found, and the parent otherwise, so sub-categories share their root's
        // colors.
        if (ItvFusionApp.isInstantiated(BrandingDataManager.class)) {
            CommonInfo rootCategory = manager.getRootForCategory(getParentObject());
            if (rootCategory == null) {
                rootCategory = getParentObject();
            }
            if (rootCategory != null) {
                categoryBranding = ItvFusionApp.getInstance(BrandingDataManager.class)
                        .getBrandingForCategory(rootCategory);
                if (categoryBranding != null && categoryBranding.hasBackgroundColor()) {
                    resultList.setBackgroundColor(categoryBranding.getBackgroundColor());
                }
            }
        }

        // remember the currently playing asset for the recommendations.
        if (getParentObject().getType() == ItvObjectType.RECOMMENDATION) {
            try {
                // Only a non-null playable is recorded; a detached fragment skips this step and
                // logs an error.
                ItvPlayableObject currentAssetPlayable = getMainActivity().getCurrentAssetPlayable();
                if (currentAssetPlayable != null) {
                    ItvFusionApp.getInstance(RecommendationsDataManager.class)
                            .setLastSeenAsset(currentAssetPlayable);
                }
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.toString());
            }
        }

        // The VOD root is listed at once without loading; any other parent needs its sub-category
        // loaded first.
        if (getParentObject().getType() == ItvObjectType.VOD) {
            listRootCategories(list);
        } else {
            new ParallelTask<ListView, Void, ListView>() {

                @Override
                protected ListView doInBackground(ListView ... param) {

                    try {
                        // The data manager comes from the parent's type, so that type's default
                        // manager must implement LoadableCategory or the cast fails.
                        LoadableCategory dataManager = (LoadableCategory) getParentObject()
                                .getType()
                                .getDefaultDataManager();

                        dataManager.loadSubCategory(getParentObject());
                    } catch (EdgeCommException e) {
                        // Each failure cancels the task, which sends it to onCancelled and
                        // onCommError instead of onPostExecute.
                        cancel(true);
                    } catch (java.lang.InstantiationException e) {
                        cancel(true);
                    } catch (IOException e) {
                        cancel(true);
                    }

                    return param[0];
                }

                @Override
                protected void onPostExecute(ListView param) {
                    loadingMore = false;
                    try {
                        // The end flag is read before listResults, so the scroll listener attached
                        // there starts with the current value.
                        endOfCategoryReached = manager.isEndOfCategoryReached(getParentObject());
                        listResults(param);
                    } catch (java.lang.InstantiationException e) {
                        // let's assume this won't happen here
                    }
                }

                @Override
                protected void onCancelled(ListView param) {
                    // Reports the communication error; a detached fragment only logs a warning.
                    try {
                        onCommError();
                    } catch (FragmentDetachedException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            }.exec(list);
        }


        // Set right away, so rows are clickable as soon as an adapter is attached, including after
        // the background load.
        list.setOnItemClickListener(clickListener);

        return resultList;
    }

    /**
     * The recommendations root is added first only when the session has recommendations and its
     * manager exists, so it sits above all VOD root categories. No scroll listener is set here, so
     * this list never pages.
     */
    private void listRootCategories(ListView list) throws java.lang.InstantiationException {
        ItvList<CommonInfo> categoriesList = new ItvList<>();
        if (SessionDataManager.getInstance().hasRecommendations() &&
                ItvFusionApp.isInstantiated(RecommendationsDataManager.class)) {
            categoriesList.add(ItvFusionApp.getInstance(RecommendationsDataManager.class)
                    .getVodRecommendationsRoot());
        }

        categoriesList.addAll(new ItvList(ItvFusionApp.getInstance(VodDataManager.class)
                .getAllRootCategories()));

        mAdapter = new VodListAdapter<>(getActivity(), R.layout.vod_phone_asset,
                categoriesList, getParentObject());

        list.setAdapter(mAdapter);
    }

    /**
     * Does nothing when the fragment has no activity. Recommendation categories come from
     * RecommendationsDataManager and get no scroll listener, so they never page; other categories
     * come from VodDataManager and page through scrollListener.
     */
    private void listResults(ListView list) throws java.lang.InstantiationException {
        Context context = getActivity();
        if (context != null) {
            if (getParentObject().getType() == ItvObjectType.RECOMMENDATION) {
                mAdapter = new VodListAdapter<>(context, R.layout.vod_phone_asset,
                        ItvFusionApp.getInstance(RecommendationsDataManager.class)
                                .getCategory(getParentObject(), true), getParentObject());
                list.setAdapter(mAdapter);
            } else {
                mAdapter = new VodListAdapter<>(context, R.layout.vod_phone_asset,
                        ItvFusionApp.getInstance(VodDataManager.class)
                                .getCategory(getParentObject(), true), getParentObject());
                list.setAdapter(mAdapter);
                list.setOnScrollListener(scrollListener);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled load clears loadingMore, so scrolling may load further pages after a
        // pause.
        if (loadingTask != null) {
            loadingTask.cancel(true);
        }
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
     * Restores the click listener removed on click, then redraws the rows already held.
     */
    @Override
    protected void refresh() {
        View fragment = getView();
        if (fragment != null) {
            View list = fragment.findViewById(R.id.vod_content_phone_list);
            if (list != null) {
                ((ListView)list).setOnItemClickListener(clickListener);
            }

        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches one more page of root from VodDataManager off the UI thread and appends it to the
     * adapter passed to exec.
     */
    private class LoadMoreAssets extends ParallelTask<ListAdapter, Void, ListAdapter> {

        CommonInfo root;
        ItvList<CommonInfo> nextPage;
        public LoadMoreAssets(CommonInfo searchRequest) {
            this.root = searchRequest;
        }

        @Override
        protected ListAdapter doInBackground(ListAdapter ... param) {

            try {
                nextPage = ItvFusionApp.getInstance(VodDataManager.class)
                        .getNextPage(root);
            } catch (EdgeCommException e) {
                // A communication or IO failure cancels the task, and onCancelled then clears
                // loadingMore so a later scroll can try again.
                cancel(true);
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (IOException e) {
                cancel(true);
            }

            // Returned so onPostExecute reaches the adapter that was on screen when the load
            // began.
            return param[0];
        }

        @Override
        protected void onCancelled(ListAdapter param) {
            loadingMore = false;
        }

        @Override
        protected void onPostExecute(ListAdapter adapter) {
            // The cast holds because listResults only ever attaches a VodListAdapter to a list
            // that has the scroll listener.
            VodListAdapter listAdapter = (VodListAdapter) adapter;
            listAdapter.addAll(nextPage);
            loadingMore = false;
            try {
                // Re-read after the page is appended, so the scroll listener stops loading once
                // the category has no more items.
                endOfCategoryReached = ItvFusionApp.getInstance(VodDataManager.class)
                        .isEndOfCategoryReached(root);
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
            loadingTask = null;
        }
    }

}
