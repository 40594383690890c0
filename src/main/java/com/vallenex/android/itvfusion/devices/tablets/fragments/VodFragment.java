/*
 * Shows a video-on-demand browser: a title strip and a content area of horizontally scrolling
 * galleries for the current category. The title strip shows a tab for each root category when the
 * current category is a root, and a breadcrumb path when it is not. Content is built in stages:
 * displayContent loads the category in the background, addContentForCategory adds the main
 * gallery, and LoadSubCategories then loads each subcategory and posts an AddCategoryRunnable to
 * the UI thread to add its row. Galleries page in more items through onDataPresentedListener and
 * LoadMoreAssets. The loadingNextPage flags, the uiInvalidated flag and the mLoadSubcategoriesTask
 * reference are shared by these steps to keep page requests from overlapping.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.adapters.VodAssetsAdapter;
import com.vallenex.android.itvfusion.devices.tablets.views.FragmentLayout;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.List;
import java.util.Stack;

public class VodFragment extends ItvFragment {
    private static final String TAG = VodFragment.class.getSimpleName();
    /**
     * Holds one busy flag per gallery row, indexed by the row's R.id.index tag: slot 0 is the main
     * gallery and slots 1..n are the subcategory rows. A true flag blocks further page requests
     * for that row. The array is replaced whenever the row layout is rebuilt, so every reader
     * checks the index against the current length.
     */
    private boolean[] loadingNextPage;
    /**
     * Static, so one bundle is shared by every instance of this fragment and outlives any single
     * instance.
     */
    private static Bundle savedContentState;
    /**
     * Horizontal scroll offset of the root-category tab strip, restored by a posted scroll each
     * time the tabs are rebuilt.
     */
    private int titleScrollPosition;
    /**
     * A value of -1 means no branded color, so the layout's own text color is kept.
     */
    private int subCategoryTextColor = -1;
    private int categoryPathTextColor = -1;
    /**
     * The subcategory loader that is currently running, or null. Each new loader cancels the one
     * referenced here, and only the referenced task may reset the shared state when it ends.
     */
    private LoadSubCategories mLoadSubcategoriesTask = null;
    /**
     * True from the moment the rows are cleared for a category until its subcategory loader ends.
     * While it is true, onDataPresented starts no page loads.
     */
    private boolean uiInvalidated;

    /**
     * Adds one subcategory row to the content container. It runs on the UI thread and is posted by
     * LoadSubCategories once for each subcategory that has been loaded.
     */
    private class AddCategoryRunnable implements Runnable {

        private LoadSubCategories task;
        private LinearLayout container;
        private CommonInfo subCategory;
        private int index;

        public AddCategoryRunnable(LoadSubCategories task, LinearLayout container, CommonInfo subCategory, int index) {
            this.task = task;
            this.container = container;
            this.subCategory = subCategory;
            this.index = index;
        }

        /**
         * Does nothing if the posting task has been cancelled, so a superseded loader adds no rows
         * to a container that a newer load has already cleared.
         */
        @Override
        public void run() {
            if (!task.isCancelled()) {
                try {
                    ItvLog.d(TAG, "task " + task.hashCode() + " index " + index + " uri " + subCategory.toString() + " title " + subCategory.getTitle());

                    // Seeds the row's busy flag with the end-of-category state. A subcategory that
                    // is already complete therefore starts as busy and never triggers a page
                    // request.
                    loadingNextPage[index] = ItvFusionApp.getInstance(VodDataManager.class).isEndOfCategoryReached(subCategory);
                    View category = LayoutInflater.from(getMainActivity()).inflate(R.layout.recommendations_single_category,
                            container, false);
                    // The up button in the shared row layout is not used for these rows.
                    category.findViewById(R.id.vod_expanded_single_gallery_upbtn).setVisibility(View.GONE);
                    TextView subCategoryTitle = (TextView) category.findViewById(R.id.vod_expanded_single_gallery_title);
                    subCategoryTitle.setText(subCategory.getTitle());
                    if (subCategoryTextColor != -1) {
                        subCategoryTitle.setTextColor(subCategoryTextColor);
                    }
                    RecyclerView gallery = (RecyclerView) category.findViewById(R.id.vod_expanded_single_gallery_gallery);

                    // onDataPresented and LoadMoreAssets read these tags. The vod_subcategory tag,
                    // rather than vod_category, marks this gallery as a subcategory row.
                    gallery.setTag(R.id.vod_subcategory, subCategory);
                    gallery.setTag(R.id.index, index);
                    gallery.setLayoutManager(new LinearLayoutManager(getMainActivity(), LinearLayoutManager.HORIZONTAL, false));

                    // The adapter is filled with what the subcategory's own data manager already
                    // holds, which LoadSubCategories loaded just before posting this runnable.
                    List<CommonInfo> subCatContent = (List<CommonInfo>) ((LoadableCategory) subCategory.getType().getDefaultDataManager()).getCategory(subCategory, true);
                    VodAssetsAdapter adapter = new VodAssetsAdapter(getMainActivity(), R.layout.vod_assets_item, subCatContent);
                    adapter.setOnDataPresentedListener(onDataPresentedListener);
                    adapter.setOnItemClickListener(onItemClickListener);
                    gallery.setAdapter(adapter);
                    // Recommendation rows are checked through their playables and other rows
                    // through the VOD category contents. An empty row is still added to the
                    // container, but hidden, so the remaining rows keep their order.
                    if (subCategory.getType() == ItvObjectType.RECOMMENDATION) {
                        if (ItvFusionApp.getInstance(RecommendationsDataManager.class).getCategoryPlayables(subCategory, true).isEmpty()) {
                            category.setVisibility(View.GONE);
                        }
                    } else {
                        if (ItvFusionApp.getInstance(VodDataManager.class).getCategory(subCategory, true).isEmpty()) {
                            category.setVisibility(View.GONE);
                        }
                    }
                    // Rows are appended in the order the background loop posts them, after the
                    // main gallery that addContentForCategory added first.
                    container.addView(category);
                } catch (java.lang.InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }
    }

    //loads every subcategory in the background and adds its gallery on the UI thread
    private class LoadSubCategories extends ParallelTask<LinearLayout, Void, LinearLayout> {

        /**
         * Cancels the loader that is still referenced when this task is constructed. The caller
         * assigns the new task to mLoadSubcategoriesTask only after construction, so the old
         * task's onCancelled later sees a different current task and leaves the shared state
         * alone.
         */
        private LoadSubCategories() {
            if (mLoadSubcategoriesTask != null) {
                ItvLog.d(TAG, "canceling " + mLoadSubcategoriesTask.hashCode());
                mLoadSubcategoriesTask.cancel(true);
            }
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Loads each subcategory of the parent category one at a time on a worker thread, checking
         * for cancellation before each one. Any communication, I/O or instantiation failure
         * cancels the task and stops the loop, so rows already posted remain and later rows are
         * not added. Returns the container passed as the first argument.
         */
        @Override
        protected LinearLayout doInBackground(LinearLayout... params) {
            try {
                int i = 0;
                // For a recommendations parent with a current asset playing, the last seen asset
                // is recorded first. The busy-flag array is then resized to the recommendation
                // subcategory count plus one slot for the main gallery.
                if (getParentObject().getType() == ItvObjectType.RECOMMENDATION) {
                    ItvPlayableObject currentAsset = getMainActivity().getCurrentAssetPlayable();
                    if (currentAsset != null) {
                        ItvFusionApp.getInstance(RecommendationsDataManager.class).setLastSeenAsset(currentAsset);
                        loadingNextPage = new boolean[ItvFusionApp.getInstance(RecommendationsDataManager.class).getAllSubCategories(null).size() + 1];
                        ItvLog.d(TAG, "loadSubCategories sets loadingNextPage to " + loadingNextPage.length);
                    }
                }
                ItvList<CommonInfo> subcategories = ((LoadableCategory) getParentObject().getType().getDefaultDataManager()).getAllSubCategories(getParentObject());
                if (subcategories != null) {
                    for (final CommonInfo subCategory : subcategories) {
                        // Stops before loading the next subcategory when a newer loader or a
                        // category change has cancelled this one.
                        if (isCancelled()) {
                            return null;
                        }
                        try {
                            ((LoadableCategory) subCategory.getType().getDefaultDataManager()).loadSubCategory(subCategory);
                        } catch (EdgeCommException e) {
                            ItvLog.w(TAG, e.toString());
                            cancel(true);
                            return null;
                        } catch (Fragment.InstantiationException e) {
                            cancel(true);
                            return null;
                        } catch (IOException e) {
                            cancel(true);
                            return null;
                        }
                        // Incremented before posting, so the first subcategory gets index 1 and
                        // index 0 stays reserved for the main gallery. For example, three
                        // subcategories get indexes 1, 2 and 3.
                        i++;

                        // Views may only be touched on the UI thread, so each row is built there
                        // after its data has been loaded here.
                        getMainActivity().runOnUiThread(new AddCategoryRunnable(this, params[0], subCategory, i));
                    }
                }
            } catch (java.lang.InstantiationException e) {
                cancel(true);
                return null;
            } catch (FragmentDetachedException e) {
                cancel(true);
                return null;
            }
            return params[0];
        }

        /**
         * Finishing normally re-enables paging and clears the reference, so the next category
         * change does not try to cancel a finished task.
         */
        @Override
        public void onPostExecute(LinearLayout categoriesView) {
            ItvLog.d(TAG, "task " + hashCode() + " finished");
            uiInvalidated = false;
            cancel(true);
            mLoadSubcategoriesTask = null;
        }


        @Override
        public void onCancelled(LinearLayout categoriesView) {
            ItvLog.d(TAG, "task " + hashCode() + " canceled");
            // Only the current loader resets the shared state. A loader replaced by a newer one
            // must not clear uiInvalidated while the newer one is still adding rows.
            if (mLoadSubcategoriesTask == this) {
                uiInvalidated = false;
                mLoadSubcategoriesTask = null;
            }
        }

    }


    /**
     * Stops any subcategory loading, remembers the tab strip's scroll offset so it can be
     * restored, and then makes the given category the fragment's root object.
     */
    private void showCategory(CommonInfo category) throws java.lang.InstantiationException {
        if (mLoadSubcategoriesTask != null) {
            mLoadSubcategoriesTask.cancel(true);
        }
        titleScrollPosition = getTitleScrollPosition();
        setRootObject(category);
    }

    /**
     * Marks the tab whose tag equals the current parent category as selected and disabled, so
     * clicking the active tab does nothing. Every other tab is enabled and deselected. With no
     * parent category, all tabs are enabled.
     */
    private void setSelectedCategory(LinearLayout categoriesSelector) {
        for (int i = 0; i < categoriesSelector.getChildCount(); i++) {
            if (getParentObject() != null && ((ItvCommonObject) categoriesSelector.getChildAt(i).getTag()).equals(getParentObject())) {
                categoriesSelector.getChildAt(i).setEnabled(false);
                categoriesSelector.getChildAt(i).setSelected(true);
            } else {
                categoriesSelector.getChildAt(i).setEnabled(true);
                categoriesSelector.getChildAt(i).setSelected(false);
            }
        }
    }

    /**
     * Rebuilds the tab strip with one fixed-width tab for each root category. The recommendations
     * root comes first when that manager exists, followed by the VOD root categories. Branding,
     * when present, colors each tab's background, icon and title.
     */
    @SuppressLint("NewApi")
    private void populateRootCategories(final LinearLayout categoriesSelector) throws java.lang.InstantiationException {
        // Every tab gets the same width, taken from the day_width dimension, and fills the strip's
        // height.
        final ViewGroup.LayoutParams categoryParams = new ViewGroup.LayoutParams((int) getResources().getDimension(R.dimen.day_width), ViewGroup.LayoutParams.MATCH_PARENT);
        categoriesSelector.removeAllViews();
        ItvList<CommonInfo> rootCategories = new ItvList<CommonInfo>();
        if (ItvFusionApp.isInstantiated(RecommendationsDataManager.class)) {
            rootCategories.add(ItvFusionApp.getInstance(RecommendationsDataManager.class).getVodRecommendationsRoot());
        }
        rootCategories.addAll(new ItvList(ItvFusionApp.getInstance(VodDataManager.class).getAllRootCategories()));

        BrandingDataManager branding = null;
        if (ItvFusionApp.isInstantiated(BrandingDataManager.class)) {
            branding = ItvFusionApp.getInstance(BrandingDataManager.class);
        }
        for (final CommonInfo category : rootCategories) {
            LinearLayout categoryView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.vod_category,
                    categoriesSelector, false);
            TextView categoryTitle = (TextView) categoryView.findViewById(R.id.vod_category_title);
            categoryView.setLayoutParams(categoryParams);
            ImageView categoryIcon = (ImageView) categoryView.findViewById(R.id.vod_category_icon);
            categoryTitle.setText(category.getTitle());

            if (branding != null) {
                int selectedTabColor = branding.getSelectedTabTextColor();
                int nonselectedTabColor = branding.getNonselectedTabTextColor();
                BrandingDataManager.VodCategoryBranding categoryBranding = branding.getBrandingForCategory(category);
                if (categoryBranding != null && categoryBranding.hasBackgroundColor()) {
                    // The gradient runs top to bottom from the branded color (two stops) to a
                    // fixed dark color. Moving its center to 0.8 keeps the branded color over most
                    // of the tab before it darkens toward the bottom.
                    GradientDrawable brandedBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                            categoryBranding.getBackgroundColor(), categoryBranding.getBackgroundColor(), 0xe1191919
                    });
                    brandedBackground.setGradientCenter(0.0f, 0.8f);
                    Drawable currentBackground = categoryView.getBackground();
                    // A LayerDrawable draws its layers in order, so the branded gradient sits
                    // underneath the tab's original background.
                    LayerDrawable categoryBackgroundDrawable = new LayerDrawable(new Drawable[]{brandedBackground, currentBackground});
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        categoryView.setBackgroundDrawable(categoryBackgroundDrawable);
                    } else {
                        categoryView.setBackground(categoryBackgroundDrawable);
                    }
                }

                if (categoryBranding != null && categoryBranding.hasIcon()) {
                    categoryIcon.setImageBitmap(categoryBranding.getIcon());
                }

                // A category's own title color, when set, replaces both the selected and the
                // unselected tab colors. The tab title then keeps one color in both states.
                if (categoryBranding != null) {
                    int categoryTitleColor = categoryBranding.getTitleTextColor();
                    if (categoryTitleColor != -1) {
                        selectedTabColor = nonselectedTabColor = categoryTitleColor;
                    }
                }

                // Any color still at -1 falls back to the layout's own color for that state. For
                // example, with no selected color but a red unselected color, a selected tab keeps
                // the layout's selected color and other tabs turn red.
                int[] selectedState = new int[]{android.R.attr.state_selected};
                int[] defaultState = new int[]{};
                ColorStateList layoutTitleColors = categoryTitle.getTextColors();
                int defaultColor = layoutTitleColors.getDefaultColor();
                int selectedColor = layoutTitleColors.getColorForState(selectedState, defaultColor);
                if (selectedTabColor != -1) {
                    selectedColor = selectedTabColor;
                }
                if (nonselectedTabColor != -1) {
                    defaultColor = nonselectedTabColor;
                }
                // A ColorStateList uses the first state set that matches. The selected state is
                // listed first and the empty default state last, because the empty set matches
                // every view state.
                ColorStateList brandedTitleColors = new ColorStateList(new int[][]{selectedState, defaultState}, new int[]{selectedColor, defaultColor});
                categoryTitle.setTextColor(brandedTitleColors);
            }
            categoryView.setTag(category);
            categoryView.setOnClickListener(categoryClickListener);
            categoriesSelector.addView(categoryView);
            // The scroll is posted so it runs after the new tabs are laid out; scrolling before
            // layout would have no width to move through. One scroll is posted per tab, each to
            // the same offset. The strip's parent must be a HorizontalScrollView.
            categoriesSelector.post(new Runnable() {
                @Override
                public void run() {
                    ((HorizontalScrollView) categoriesSelector.getParent()).scrollTo(titleScrollPosition, 0);
                }
            });
        }


    }

    /**
     * Builds a breadcrumb text from a stack whose top is the current category and whose bottom is
     * the root, then adds it to the frame. The stack is emptied in the process.
     */
    private void showCategoryPath(ViewGroup frame, Stack<CommonInfo> path) {
        final ViewGroup.LayoutParams categoryParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        String categoryPath = "";
        // Each popped title is put in front of the text built so far, and a separator is added
        // while more items remain. For a stack [R, P, C] with C on top, the text goes " > C", then
        // " > P > C", then "R > P > C".
        while (!path.isEmpty()) {
            final CommonInfo category = path.pop();
            categoryPath = category.getTitle() + categoryPath;
            if (path.size() != 0) {
                categoryPath = " > " + categoryPath;
            }
        }
        ItvLog.d(TAG, categoryPath);

        TextView categoryPathView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.epg_day,
                frame, false);
        categoryPathView.setSingleLine();
        // Text is cut from the start, so a long path keeps the current category at its end
        // visible.
        categoryPathView.setEllipsize(TextUtils.TruncateAt.START);
        categoryPathView.setText(categoryPath);
        categoryPathView.setFocusable(false);
        categoryPathView.setBackgroundResource(R.drawable.day_selector_doublesided);
        categoryPathView.setGravity(Gravity.CENTER);
        if (categoryPathTextColor != -1) {
            categoryPathView.setTextColor(categoryPathTextColor);
        }
        frame.addView(categoryPathView, categoryParams);
    }

    /**
     * Each tab's tag is its category. A click cancels any subcategory loading, switches to that
     * category and presents the fragment's existing root view again. Nothing happens before the
     * fragment has a view.
     */
    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final CommonInfo category = (ItvCommonObject) v.getTag();
            if (category != null) {
                try {
                    View layout = getView();
                    if (layout != null) {
                        if (mLoadSubcategoriesTask != null) {
                            mLoadSubcategoriesTask.cancel(true);
                        }
                        showCategory(category);
                        presentView(layout);
                    }
                } catch (java.lang.InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }
    };

    /**
     * Returns the tab strip when the current category is a root, or a breadcrumb frame otherwise.
     * A null category or loader is only logged before the method goes on.
     */
    @Override
    public View getTitleView(ViewGroup parent) throws java.lang.InstantiationException {
        ViewGroup vodTitle;
        CommonInfo currentCategory = getParentObject();
        if (currentCategory == null) {
            ItvLog.e(TAG, "null vod root");
        }
        LoadableCategory loader = (LoadableCategory) currentCategory.getType().getDefaultDataManager();
        if (loader == null) {
            ItvLog.e(TAG, "null loader for " + currentCategory.toString());
        }
        // The root check is made by the category's own data manager, so recommendation roots are
        // handled as well as VOD roots.
        if (loader.isRootCategory(currentCategory)) {
            vodTitle = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.vod_title, parent, false);
            LinearLayout categoriesSelector = (LinearLayout) vodTitle.findViewById(R.id.vod_categories_holder);
            populateRootCategories(categoriesSelector);
            setSelectedCategory(categoriesSelector);
        } else {
            vodTitle = new FrameLayout(parent.getContext());
            vodTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            CommonInfo category = currentCategory;
            Stack<CommonInfo> categoryPath = new Stack<CommonInfo>();
            // Walks up through the VOD data manager's parents, putting each category at the bottom
            // of the stack until the parent is a root. The root is then added at the bottom too,
            // which leaves the current category on top as showCategoryPath expects.
            do {
                categoryPath.insertElementAt(category, 0);

                category = ItvFusionApp.getInstance(VodDataManager.class).getParentForCategory(category);
            } while (!ItvFusionApp.getInstance(VodDataManager.class).isRootCategory(category));
            categoryPath.insertElementAt(category, 0);

            ItvLog.d(TAG, "Category path length: " + categoryPath.size());
            showCategoryPath(vodTitle, categoryPath);
        }
        return vodTitle;
    }

    /**
     * Clears the content rows, adds the main gallery for the category's own playables at index 0,
     * and starts a new LoadSubCategories task that appends one row per subcategory to the same
     * container.
     */
    private void addContentForCategory(LinearLayout categoriesView, final CommonInfo categoryRoot) throws java.lang.InstantiationException {
        categoriesView.removeAllViews();
        uiInvalidated = true;
        LoadableCategory dataManager = (LoadableCategory) categoryRoot.getType().getDefaultDataManager();
        int subCatCount = dataManager.getAllSubCategories(categoryRoot).size();
        // One busy flag per subcategory row plus slot 0 for the main gallery. For example, four
        // subcategories give a length of 5 with indexes 0 to 4, matching the indexes
        // LoadSubCategories assigns.
        loadingNextPage = new boolean[subCatCount + 1];
        ItvLog.d(TAG, "addContentForCategory " + categoryRoot + " sets loadingNextPage to " + loadingNextPage.length);
        loadingNextPage[0] = false;
        View mainCategoryContent = LayoutInflater.from(getActivity()).inflate(R.layout.vod_single_category, categoriesView, false);
        // The title is made INVISIBLE rather than GONE, so the main gallery keeps the same
        // vertical position as the titled rows.
        mainCategoryContent.findViewById(R.id.vod_expanded_single_gallery_title).setVisibility(View.INVISIBLE);
        RecyclerView gallery = (RecyclerView) mainCategoryContent.findViewById(R.id.vod_expanded_single_gallery_gallery);
        gallery.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Only the main gallery has the vod_category tag. LoadMoreAssets and onDataPresented use
        // this tag to tell it apart from subcategory rows.
        gallery.setTag(R.id.vod_category, categoryRoot);
        gallery.setTag(R.id.index, 0);
        gallery.setFocusableInTouchMode(true);
        gallery.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        VodAssetsAdapter adapter = new VodAssetsAdapter(getActivity(), R.layout.vod_assets_item, (List) dataManager.getCategoryPlayables(categoryRoot, true));
        adapter.setOnDataPresentedListener(onDataPresentedListener);
        adapter.setOnItemClickListener(onItemClickListener);
        gallery.setAdapter(adapter);

        // A category without direct playables still gets its row, but hidden, so the subcategory
        // rows follow in the container.
        if (dataManager.getCategoryPlayables(categoryRoot, true).isEmpty()) {
            mainCategoryContent.setVisibility(View.GONE);
        }
        categoriesView.addView(mainCategoryContent);
        // The constructor cancels any earlier loader. The field is assigned only afterwards, so
        // the earlier task's onCancelled finds itself no longer current.
        mLoadSubcategoriesTask = new LoadSubCategories();
        ItvLog.d(TAG, "new loadSubCategories " + mLoadSubcategoriesTask.hashCode() + " for " + categoryRoot.getTitle());
        mLoadSubcategoriesTask.exec(categoriesView);
    }

    /**
     * Loads the category's data on a worker thread and then builds the rows on the UI thread. If
     * loading fails, the content view is replaced in its parent by a communication error view.
     */
    private void displayContent(final View vodContent, final CommonInfo category) {
        new ParallelTask<CommonInfo, Void, CommonInfo>() {
            @Override
            protected CommonInfo doInBackground(CommonInfo... params) {
                try {
                    ItvLog.d(TAG, "Displaying content for " + params[0].getType());
                    ((LoadableCategory) params[0].getType().getDefaultDataManager()).loadSubCategory(params[0]);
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
            protected void onPostExecute(CommonInfo param) {
                // The rows are built only while the view exists and the fragment still has an
                // activity, so a load finishing after the fragment is detached changes nothing.
                if (vodContent != null && getActivity() != null) {
                    try {
                        addContentForCategory((LinearLayout) vodContent.findViewById(R.id.vod_expanded_galleries), param);
                    } catch (java.lang.InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            }

            @Override
            protected void onCancelled(final CommonInfo param) {
                // The parent is expected to be a FrameLayout. If the content view is not attached
                // to any parent, there is nowhere to place the error view, so nothing is shown.
                FrameLayout parentView = (FrameLayout) vodContent.getParent();
                if (parentView == null) {
                    return;
                }
                int index = -1;
                for (int i = 0; i < parentView.getChildCount(); i++) {
                    if (parentView.getChildAt(i) == vodContent) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    // replace the content with the communication error view at the same position
                    View commErr = LayoutInflater.from(getActivity()).inflate(R.layout.comm_error, parentView, false);
                    commErr.setVisibility(vodContent.getVisibility());
                    parentView.addView(commErr, index);
                    parentView.removeView(vodContent);
                }
            }
        }.exec(category);
    }

    /**
     * Sizes the busy flags, applies branding taken from the category's root, then starts loading
     * the content asynchronously. The view is returned at once and its galleries fill in later.
     */
    @Override
    public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
        CommonInfo contentRoot = getParentObject();
        // This first size is the number of root categories. addContentForCategory replaces the
        // array again once the actual subcategory count is known.
        loadingNextPage = new boolean[ItvFusionApp.getInstance(VodDataManager.class).getAllRootCategories().length];
        ItvLog.d(TAG, "getContentView sets loadingNextPage to " + loadingNextPage.length);
        View vodContent = LayoutInflater.from(getActivity()).inflate(R.layout.vod_content, parent, false);
        try {
            if (ItvFusionApp.isInstantiated(BrandingDataManager.class)) {
                BrandingDataManager branding = ItvFusionApp.getInstance(BrandingDataManager.class);
                // Branding is looked up on the root of the current category, so every subcategory
                // page shares its root's colors. A category whose root cannot be found uses its
                // own branding.
                CommonInfo rootCategory = ItvFusionApp.getInstance(VodDataManager.class).getRootForCategory(contentRoot);
                if (rootCategory == null) {
                    rootCategory = contentRoot;
                }
                if (rootCategory != null) {
                    BrandingDataManager.VodCategoryBranding categoryBranding = branding.getBrandingForCategory(rootCategory);
                    if (categoryBranding != null) {
                        if (categoryBranding.hasBackgroundColor()) {
                            vodContent.setBackgroundColor(categoryBranding.getBackgroundColor());
                        }
                        if (categoryBranding.hasTitleTextColor()) {
                            subCategoryTextColor = categoryBranding.getTitleTextColor();
                            categoryPathTextColor = categoryBranding.getTitleTextColor();
                        }
                    }
                }
            }
        } catch (Fragment.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        // Must come after the branding step, because the rows built later read
        // subCategoryTextColor.
        displayContent(vodContent, contentRoot);
        return vodContent;
    }


    /**
     * Reads the tab strip's current offset only when the current category is a root, since only
     * then does the title contain the strip. In every other case, including an instantiation
     * failure, the last stored offset is returned.
     */
    private int getTitleScrollPosition() {
        try {
            boolean currentCategoryIsRoot = ItvFusionApp.getInstance(VodDataManager.class).isRootCategory(getParentObject());
            View fragment = getView();
            if (fragment != null && currentCategoryIsRoot) {
                HorizontalScrollView scroll = (HorizontalScrollView) fragment.findViewById(R.id.vod_categories_selector);
                if (scroll != null) {
                    titleScrollPosition = scroll.getScrollX();
                }
            }
        } catch (java.lang.InstantiationException e) {
        }
        return titleScrollPosition;
    }

    /**
     * Creates the shared static bundle on first use and stores the tab strip offset under
     * "title_scroll".
     */
    @Override
    public Bundle saveState() {
        if (savedContentState == null) {
            savedContentState = new Bundle();
        }
        savedContentState.putInt("title_scroll", getTitleScrollPosition());
        return savedContentState;
    }

    /**
     * Starts loading the next page of a gallery when an item within the last 25 is shown. For
     * example, with 40 items, showing index 16 or higher triggers the load. With fewer than 25
     * items, the first item shown triggers it.
     */
    private RecyclerAdapter.OnDataPresentedListener onDataPresentedListener = new RecyclerAdapter.OnDataPresentedListener() {
        @Override
        public void onDataPresented(RecyclerView gallery, View view, int index, int items) {
            int catIndex = (Integer) gallery.getTag(R.id.index);
            final int LOADING_THRESHOLD = 25;

            ItvCommonObject root;
            if (gallery.getTag(R.id.vod_category) != null) {
                root = (ItvCommonObject) gallery.getTag(R.id.vod_category);
            } else {
                root = (ItvCommonObject) gallery.getTag(R.id.vod_subcategory);
            }
            try {
                // A load starts only when no rows are being rebuilt, the row's flag slot exists in
                // the current array, no load is already running for the row, and the data manager
                // reports that more data is available.
                if (!uiInvalidated && catIndex < loadingNextPage.length && index > items - LOADING_THRESHOLD && !loadingNextPage[catIndex]) {
                    if (!((LoadableCategory) root.getType().getDefaultDataManager()).isEndOfCategoryReached(root)) {
                        loadingNextPage[catIndex] = true; //for as long as the task is running
                        new LoadMoreAssets().exec(gallery);
                    }
                }
            } catch (java.lang.InstantiationException e) {
            }
        }
    };

    /**
     * Fetches and appends the next page of one gallery. The gallery's busy flag is cleared whether
     * the task finishes or is cancelled.
     */
    private class LoadMoreAssets extends ParallelTask<RecyclerView, Void, RecyclerView> {
        private ItvList<CommonInfo> nextPage;
        private CommonInfo root = null;
        private CommonInfo category;
        private CommonInfo subCategory;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The category tags are read here, on the calling UI thread, before the work starts. The
         * background step then uses these captured values instead of touching the view.
         */
        @Override
        public AsyncTask<RecyclerView, Void, RecyclerView> exec(RecyclerView... params) {
            category = (CommonInfo) params[0].getTag(R.id.vod_category);
            subCategory = (CommonInfo) params[0].getTag(R.id.vod_subcategory);
            return super.exec(params);
        }

        @Override
        protected RecyclerView doInBackground(RecyclerView... params) {
            try {
                // The main gallery's category tag takes precedence. A subcategory row only has the
                // subcategory tag, so it falls through to the second branch.
                if (category != null) {
                    root = category;
                    ItvLog.d(TAG, " Requesting more for " + root.getTitle());
                    // Main and sub-category rows page through their own data manager.
                    nextPage = ((LoadableCategory) root.getType().getDefaultDataManager()).getNextPage(root);
                    ItvLog.d(TAG, "Got " + nextPage.size() + " for " + root.getTitle());
                } else {
                    root = subCategory;
                    ItvLog.d(TAG, " Requesting more for " + root.getTitle());
                    nextPage = ((LoadableCategory) root.getType().getDefaultDataManager()).getNextPage(root);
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

        /**
         * Runs only after a successful fetch, because every failure cancels the task and Android
         * then calls onCancelled instead.
         */
        @Override
        protected void onPostExecute(RecyclerView gallery) {
            ((VodAssetsAdapter) gallery.getAdapter()).addAll(nextPage);
            gallery.getAdapter().notifyDataSetChanged();
            // Clearing the flag allows the next page request for this gallery. A cancelled task
            // clears it in onCancelled.
            int catIndex = (Integer) gallery.getTag(R.id.index);
            if (catIndex < loadingNextPage.length) {
                loadingNextPage[catIndex] = false;
            }
        }

        /**
         * A failed fetch appends nothing. Clearing the flag lets a later scroll try the same page
         * again.
         */
        @Override
        protected void onCancelled(RecyclerView gallery) {
            int catIndex = (Integer) gallery.getTag(R.id.index);
            // The length check matters because the array may have been replaced with a shorter one
            // while the fetch was running.
            if (catIndex < loadingNextPage.length) {
                loadingNextPage[catIndex] = false;
            }
        }
    }

    /**
     * Each item view's tag holds the object it shows. Assets and bundles open their details with a
     * brief activated highlight. A category opens in a new instance of this fragment. Any other
     * type is ignored.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, final View child, int position, long id) {
            ItvLog.d(TAG, "" + child.getTag(R.id.index));
            ItvCommonObject object = (ItvCommonObject) child.getTag();
            switch (object.getType()) {
                case BUNDLE:
                case ASSET:
                    child.setActivated(true);
                    try {
                        previewDetails(object);
                    } catch (FragmentDetachedException e) {
                        ItvLog.e(TAG, e.getMessage());
                    }
                    // The item stays activated for 200 ms, giving visible feedback on the tap.
                    child.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            child.setActivated(false);
                        }
                    }, 200);
                    break;
                case CATEGORY:
                    try {
                        getMainActivity().presentFragment(newInstance(VodFragment.class, object));
                    } catch (FragmentDetachedException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                    break;
            }
        }
    };

    /**
     * Toggles the fragment between its two sizes.
     */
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
     * Inflates the fragment layout, applies the branded background, sets up the size button, and
     * presents the view. Title and content are built through getTitleView and getContentView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        FragmentLayout vodFragment = (FragmentLayout) inflater.inflate(R.layout.vod, parent, false);
        try {
            int background = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
            // A background of -1 means no branded background is set, so the layout's own
            // background is kept.
            if (background != -1) {
                vodFragment.setBackgroundColor(background);
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        vodFragment.findViewById(R.id.vod_size_controller).setOnClickListener(sizeChangeClickListener);
        try {
            // The button shows one image in fullscreen and the other otherwise, to match the
            // current state.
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


    /**
     * Redraws every gallery row with the data its adapter already holds, without loading anything.
     * Rows without a gallery are skipped.
     */
    @Override
    public void refresh() {
        View content = getView();
        if (content != null) {
            LinearLayout list = (LinearLayout) content.findViewById(R.id.vod_expanded_galleries);
            int count = list.getChildCount();
            for (int i = 0; i < count; i++) {
                RecyclerView gallery = (RecyclerView) list.getChildAt(i).findViewById(R.id.vod_expanded_single_gallery_gallery);
                if (gallery != null) {
                    gallery.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns the shared static bundle, which is null until saveState or restoreState has set it.
     */
    @Override
    public Bundle saveSettings() {
        return savedContentState;
    }

    /**
     * Keeps the given bundle as the shared state and restores the tab offset from it. When the
     * bundle's "category_uri" value resolves to a VOD category, the fragment switches to that
     * category.
     */
    @Override
    public void restoreState(Bundle savedState) {
        savedContentState = savedState;
        titleScrollPosition = savedState.getInt("title_scroll");
        // Bundle.getString returns null when the key is absent, and that value is passed on to the
        // lookup unchanged.
        String uri = savedState.getString("category_uri");
        try {
            CommonInfo category = ItvFusionApp.getInstance(VodDataManager.class).getCategoryByUri(uri);
            if (category != null) {
                showCategory(category);
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.VOD;
    }
}
