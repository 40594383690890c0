/*
 * Builds a screen of horizontal recommendation galleries: one main stripe for the parent category,
 * then one stripe per subcategory, all fed by the recommendation manager. getContentView inflates
 * the content and starts a background load of the parent; on success addContentForCategory builds
 * the main stripe and starts LoadSubCategories, which loads each subcategory off the UI thread and
 * posts a PopulateStripe to add its gallery. Each gallery is tagged with its category object and
 * stripe index. When an adapter reports an item near the end of its data, LoadMoreAssets fetches
 * and appends the next page. The shared loadingNextPage flags, indexed by stripe, keep one page
 * request per stripe in flight, and uiInvalidated blocks paging while stripes are rebuilt.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.adapters.RecommendationItemAdapter;
import com.vallenex.android.itvfusion.devices.tablets.views.FragmentLayout;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.List;

public class RecommendationsFragment extends ItvFragment {

    private static final String TAG = RecommendationsFragment.class.getSimpleName();

    /**
     * One flag per stripe: index 0 is the main stripe and 1..n are subcategory stripes. A flag is
     * true while a page request is in flight, or once the stripe has reached its end.
     * getContentView sizes the array to n and addContentForCategory resizes it to n+1, so indexes
     * must be bounds-checked before use.
     */
    private boolean[] loadingNextPage;
    /**
     * True from the moment addContentForCategory clears the container until LoadSubCategories
     * completes or is cancelled; while true, no further pages are requested.
     */
    private boolean uiInvalidated;

    /**
     * Static, so every instance shares it: saveState and saveSettings both return whatever bundle
     * restoreState last stored.
     */
    private static Bundle savedContentState;
    /**
     * -1 means subcategory titles keep the text colour from their layout.
     */
    private int subCategoryTextColor = -1;

    private RecyclerAdapter.OnDataPresentedListener dataPresentedListener = new RecyclerAdapter.OnDataPresentedListener() {
        @Override
        public void onDataPresented(RecyclerView gallery, View view, int index, int items) {
            // The index tag is 0 for the main stripe and 1..n for subcategory stripes, matching
            // the positions in loadingNextPage.
            int catIndex = (Integer) gallery.getTag(R.id.index);
            ItvCommonObject root;
            // The main stripe is tagged with vod_category, subcategory stripes with
            // vod_subcategory, so whichever tag is set identifies the category to page.
            if (gallery.getTag(R.id.vod_category) != null)
                root = (ItvCommonObject) gallery.getTag(R.id.vod_category);
            else
                root = (ItvCommonObject) gallery.getTag(R.id.vod_subcategory);
            try {
                // Example: with 60 items loaded, presenting index 36 triggers a request because 36
                // > 35, while index 35 does not. The length check guards against an array that was
                // resized for a smaller category set. The flag is set before the task starts, so
                // further presentation calls for the same stripe start no duplicate task until
                // LoadMoreAssets clears it.
                if (!uiInvalidated && catIndex < loadingNextPage.length &&
                        index > items - 25 && !loadingNextPage[catIndex] &&
                        !ItvFusionApp.getInstance(MXRecommendationManager.class).isEndOfCategoryReached(root)) {
                    loadingNextPage[catIndex] = true;
                    new LoadMoreAssets().exec(gallery);
                }
            } catch (java.lang.InstantiationException exp){
                // Manager unavailable: no further page is requested
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View child, int position, long id) {
            // The child's plain tag holds the clicked object, and its index tag is only logged.
            ItvLog.d(TAG, "" + child.getTag(R.id.index));
            ItvCommonObject object = (ItvCommonObject)child.getTag();
            // The activated state gives brief visual feedback; it is set whether or not the
            // preview succeeds.
            child.setActivated(true);
            try {
                previewDetails(object);
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
            // Posting to the child runs the reset on the UI thread after 200 ms, even if
            // previewDetails threw.
            child.postDelayed(new Runnable() {
                @Override
                public void run() {
                    child.setActivated(false);
                }
            }, 200);
        }
    };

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
     * Sizes loadingNextPage before anything has loaded, then returns the inflated content at once;
     * its galleries are filled later by displayContent. Throws if the recommendation manager
     * cannot be obtained.
     */
    @Override
    public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
        CommonInfo contentRoot = getParentObject();
        ItvList<CommonInfo> subCategoriesList =
                ItvFusionApp.getInstance(MXRecommendationManager.class).getAllSubCategories(contentRoot);
        loadingNextPage = new boolean[subCategoriesList.size()];
        View vodContent = LayoutInflater.from(getActivity()).inflate(R.layout.vod_content,
                parent, false);
        displayContent(vodContent, contentRoot);
        return vodContent;
    }

    private void displayContent(final View vodContent, CommonInfo category) {
        // Loads the parent category in the background; any of the three failures calls
        // cancel(true), and the onCancelled override below then replaces the content with an error
        // view.
        new ParallelTask<CommonInfo, Void, CommonInfo>() {
            @Override
            protected CommonInfo doInBackground(CommonInfo... params) {
                try {
                    ItvLog.d(TAG, "Displaying content for " + params[0].getType());
                    ItvFusionApp.getInstance(MXRecommendationManager.class).loadSubCategory(params[0]);
                } catch (EdgeCommException e) {
                    cancel(true);
                } catch (java.lang.InstantiationException e) {
                    cancel(true);
                } catch (IOException e) {
                    cancel(true);
                }

                // The parameter is returned even after a failure; the cancelled flag, not the
                // return value, marks the load as failed.
                return params[0];
            }

            @Override
            protected void onPostExecute(CommonInfo param) {
                // The fragment may have been detached while loading; without an activity no views
                // are inflated.
                if (vodContent != null && getActivity() != null) {
                    try {
                        LinearLayout categoriesView = (LinearLayout) vodContent.findViewById(R.id.vod_expanded_galleries);
                        addContentForCategory(categoriesView, param);
                    } catch (java.lang.InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            }

            @Override
            protected void onCancelled(CommonInfo param) {
                // If the content is not attached yet, its parent is null and no error view is
                // shown. Otherwise its index is found, so the error view can take the same slot
                // with the same visibility.
                FrameLayout parentView = (FrameLayout)vodContent.getParent();
                if (parentView != null) {
                    int index = -1;
                    for (int i = 0; i < parentView.getChildCount(); i++) {
                        if (parentView.getChildAt(i) == vodContent) {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        View commErr = LayoutInflater.from(getActivity()).inflate(R.layout.comm_error,
                                parentView, false);
                        commErr.setVisibility(vodContent.getVisibility());
                        // The error view is added at the content's index before the content is
                        // removed, so it ends up exactly where the content was.
                        parentView.addView(commErr, index);
                        parentView.removeView(vodContent);
                    }
                }
            }
        }.exec(category);
    }

    /**
     * Runs on the UI thread once the parent category has loaded; it rebuilds the container from
     * scratch, so any stripes already present are discarded.
     */
    private void addContentForCategory(LinearLayout categoriesView, CommonInfo categoryRoot) throws java.lang.InstantiationException {
        categoriesView.removeAllViews();
        uiInvalidated = true;

        LoadableCategory dataManager = ItvFusionApp.getInstance(MXRecommendationManager.class);
        int subCatCount = dataManager.getAllSubCategories(categoryRoot).size();
        // Example: 4 subcategories give a length of 5, with index 0 for the main stripe and 1 to 4
        // for the stripes PopulateStripe adds in order.
        loadingNextPage = new boolean[subCatCount + 1];
        loadingNextPage[0] = false;
        RelativeLayout mainCategoryContent = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.vod_single_category,
                categoriesView, false);
        // INVISIBLE rather than GONE, so the title's space in the layout is kept.
        mainCategoryContent.findViewById(R.id.vod_expanded_single_gallery_title).setVisibility(View.INVISIBLE);
        RecyclerView gallery = (RecyclerView) mainCategoryContent.findViewById(R.id.vod_expanded_single_gallery_gallery);
        gallery.setOverScrollMode(View.OVER_SCROLL_NEVER);
        gallery.setTag(R.id.vod_category, categoryRoot);
        gallery.setTag(R.id.index, 0);
        gallery.setFocusableInTouchMode(true);
        gallery.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        RecommendationItemAdapter adapter = new RecommendationItemAdapter(getActivity(),
                R.layout.vod_assets_item, (List) dataManager.getCategoryPlayables(categoryRoot, true));

        adapter.setOnItemClickListener(onItemClickListener);
        adapter.setOnDataPresentedListener(dataPresentedListener);
        gallery.setAdapter(adapter);

        // An empty main stripe is hidden but still added, so it stays the first child ahead of the
        // subcategory stripes.
        if (dataManager.getCategoryPlayables(categoryRoot, true).isEmpty()){
            mainCategoryContent.setVisibility(View.GONE);
        }
        categoriesView.addView(mainCategoryContent);
        // Subcategory stripes are appended after the main stripe once they load in the background.
        new LoadSubCategories().exec(categoriesView);
    }

    @Override
    public View getTitleView(ViewGroup parent) throws java.lang.InstantiationException {
        return LayoutInflater.from(getActivity()).inflate(R.layout.vod_title,
                parent, false);
    }

    @Override
    public Bundle saveState() {
        return savedContentState;
    }

    /**
     * Redraws every stripe from its adapter's current data; children without a gallery view are
     * skipped. Does nothing when the fragment has no view.
     */
    @Override
    public void refresh() {
        View content = getView();
        if (content != null) {
            LinearLayout list = (LinearLayout) content.findViewById(R.id.vod_expanded_galleries);
            for (int count = list.getChildCount(), i = 0; i < count; i++) {
                RecyclerView gallery = (RecyclerView) list.getChildAt(i)
                        .findViewById(R.id.vod_expanded_single_gallery_gallery);
                if (gallery != null) {
                    gallery.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        FragmentLayout vodFragment = (FragmentLayout)inflater.inflate(R.layout.vod, parent, false);

        try {
            int background = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
            // The branding manager returns -1 when no background is set; the layout's own
            // background is then kept.
            if (background != -1) {
                vodFragment.setBackgroundColor(background);
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        vodFragment.findViewById(R.id.vod_size_controller).setOnClickListener(sizeChangeClickListener);
        try {
            // The button icon reflects the size at creation; if the fragment is detached, the
            // error is logged and the layout's default icon stays.
            if (isFullscreen()) {
                ((ImageView) vodFragment.findViewById(R.id.vod_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) vodFragment.findViewById(R.id.vod_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
        presentView(vodFragment);

        return vodFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public Bundle saveSettings() {
        return savedContentState;
    }

    @Override
    public void restoreState(Bundle savedState) {
        // The bundle must be non-null, because the next line reads from it.
        savedContentState = savedState;
        savedState.getString("category_uri");
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.RECOMMENDATIONS;
    }

    /**
     * Takes the stripe container. Subcategories load one after another in the background, and each
     * is handed to the UI thread as soon as it is ready. The first failure cancels the task and
     * stops the loop, while stripes already posted still appear. Both completion paths clear
     * uiInvalidated so paging can resume.
     */
    private class LoadSubCategories extends ParallelTask<LinearLayout, Void, LinearLayout> {

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected LinearLayout doInBackground(LinearLayout... params) {
            try {
                int k = 0;
                MXRecommendationManager manager = ItvFusionApp.getInstance(MXRecommendationManager.class);
                // The subcategory list comes from getParentObject, not from the root passed to
                // addContentForCategory.
                ItvList<CommonInfo> subcategories = manager.getAllSubCategories(getParentObject());
                if(subcategories != null) {
                    for (CommonInfo subCategory : subcategories) {
                        try {
                            manager.loadSubCategory(subCategory);
                        } catch (EdgeCommException e) {
                            cancel(true);
                            return null;
                        } catch (Fragment.InstantiationException e) {
                            cancel(true);
                            return null;
                        } catch (IOException e) {
                            cancel(true);
                            return null;
                        }
                        // The counter is pre-incremented so the first subcategory gets index 1,
                        // leaving 0 for the main stripe tagged above.
                        // Each stripe is posted to the container view so that inflating it and
                        // adding it to the hierarchy run on the UI thread. This loop runs in the
                        // background.
                        new PopulateStripe(params[0], subCategory, ++k).post();
                    }
                }
            } catch (java.lang.InstantiationException e){
                cancel(true);
                return null;
            }
            return params[0];
        }

        /**
         * Built on the background thread but run on the UI thread through post, so all view
         * creation for a stripe happens there.
         */
        private class PopulateStripe implements Runnable {
            private final ViewGroup scroll;
            private final CommonInfo subCategory;
            private final int index;

            private PopulateStripe(ViewGroup scroll, CommonInfo subCategory, int index) {
                this.scroll = scroll;
                this.subCategory = subCategory;
                this.index = index;
            }

            private void post() {
                scroll.post(this);
            }

            @Override
            public void run() {
                Context context = scroll.getContext();
                try {
                    ItvLog.d(TAG, subCategory.toString());
                    MXRecommendationManager manager = ItvFusionApp.getInstance(MXRecommendationManager.class);
                    // Seeds the stripe's flag with its end-of-category state, so a stripe that is
                    // already complete never requests another page.
                    loadingNextPage[index] = manager.isEndOfCategoryReached(subCategory);
                    RelativeLayout category = (RelativeLayout) LayoutInflater.from(context)
                            .inflate(R.layout.recommendations_single_category, scroll, false);
                    category.findViewById(R.id.vod_expanded_single_gallery_upbtn).setVisibility(View.GONE);
                    TextView subCategoryTitle = (TextView) category.findViewById(R.id.vod_expanded_single_gallery_title);
                    subCategoryTitle.setText(subCategory.getTitle());
                    // -1 keeps the layout's title colour.
                    if (subCategoryTextColor != -1) {
                        subCategoryTitle.setTextColor(subCategoryTextColor);
                    }
                    RecyclerView gallery = (RecyclerView) category.findViewById(R.id.vod_expanded_single_gallery_gallery);
                    gallery.setTag(R.id.vod_subcategory, subCategory);
                    gallery.setTag(R.id.index, index);
                    gallery.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

                    // Subcategory stripes read their items through getCategory, whereas the main
                    // stripe uses getCategoryPlayables.
                    List<CommonInfo> subCatContent = manager.getCategory(subCategory, true);
                    RecommendationItemAdapter adapter = new RecommendationItemAdapter(context,
                            R.layout.vod_assets_item, subCatContent);

                    adapter.setOnItemClickListener(onItemClickListener);
                    adapter.setOnDataPresentedListener(dataPresentedListener);
                    gallery.setAdapter(adapter);

                    // As with the main stripe, an empty stripe is hidden but still added, so
                    // stripe order stays aligned with subcategory order.
                    if (manager.getCategory(subCategory, true).isEmpty()) {
                        category.setVisibility(View.GONE);
                    }
                    // Stripes are appended in the order they were posted, which follows the
                    // subcategory list.
                    scroll.addView(category);
                } catch (java.lang.InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }

        @Override
        public void onPostExecute(LinearLayout categoriesView) {
            uiInvalidated = false;
        }

        @Override
        public void onCancelled(LinearLayout categoriesView) {
            uiInvalidated = false;
        }
    }

    /**
     * Fetches the next page for one gallery in the background and appends it to that gallery's
     * adapter on completion. Success and cancellation both clear the stripe's flag, so a failed
     * stripe can request again the next time the presentation listener fires.
     */
    private class LoadMoreAssets extends ParallelTask<RecyclerView, Void, RecyclerView> {
        /**
         * Written in the background and read in onPostExecute; it stays null when the request
         * failed.
         */
        private ItvList<CommonInfo> nextPage;
        private ItvCommonObject root = null;

        @Override
        protected RecyclerView doInBackground(RecyclerView... params) {
            try {
                // Both branches do the same work; they differ only in which tag holds the
                // category, main or subcategory.
                if (params[0].getTag(R.id.vod_category) != null) {
                    root = (ItvCommonObject) params[0].getTag(R.id.vod_category);
                    ItvLog.d(TAG, " Requesting more for " + root.getTitle());
                    nextPage = ItvFusionApp.getInstance(MXRecommendationManager.class).getNextPage(root);
                    ItvLog.d(TAG, "Got " + nextPage.size() + " for " + root.getTitle());
                } else {
                    root = (ItvCommonObject) params[0].getTag(R.id.vod_subcategory);
                    ItvLog.d(TAG, " Requesting more for " + root.getTitle());
                    nextPage = ItvFusionApp.getInstance(MXRecommendationManager.class).getNextPage(root);
                    ItvLog.d(TAG, "Got " + nextPage.size() + " for " + root.getTitle());
                }

            } catch (EdgeCommException e) {
                cancel(true);
            } catch (java.lang.InstantiationException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(RecyclerView gallery) {
            ((RecyclerAdapter) gallery.getAdapter()).addAll(nextPage);
            // Clearing the flag lets the presentation listener request the following page.
            loadingNextPage[(Integer)gallery.getTag(R.id.index)] = false;
        }

        @Override
        protected void onCancelled(RecyclerView gallery) {
            loadingNextPage[(Integer)gallery.getTag(R.id.index)] = false;
        }
    }
}
