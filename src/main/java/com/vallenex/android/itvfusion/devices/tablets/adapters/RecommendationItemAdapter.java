/*
 * Binds a list of CommonInfo items to recycled view holders, each showing a poster thumbnail and a
 * title. The branding tint color is read once when the adapter is constructed, and each new holder
 * applies it to its tint view. On bind, presentItem asks the default data manager for the item's
 * type to load the thumbnail at the poster size, and shows the title only when the image is not
 * marked direct.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class RecommendationItemAdapter extends RecyclerAdapter<CommonInfo> {

    private final static String TAG = RecommendationsAssetsAdapter.class.getSimpleName();
    private static final int VIEW_TYPE_COUNT = 1;

    /**
     * Same list object the caller passed in; the adapter reads and appends to it directly.
     */
    private List<CommonInfo> mDataset;

    /**
     * Stays at -1 when the branding manager cannot be obtained, and holders then leave the tint
     * view's background as it is.
     */
    private int unplayableTintColor = -1;
    private int resId;

    public RecommendationItemAdapter(Context context, int resId, List<CommonInfo> objects) {
        super(context);
        this.mDataset = objects;
        this.resId = resId;
        // Runs during construction, so holders created afterwards see the branding color.
        initializeAdapter(context);
    }

    private void initializeAdapter(Context context){
        try {
            BrandingDataManager dataManager = ItvFusionApp.getInstance(BrandingDataManager.class);
            unplayableTintColor = dataManager.getUnplayableTintColor();
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Every position returns the same resId from the constructor, so all items share a single
        // view type.
        return resId;
    }

    @Override
    public CommonInfo getItem(int position) {
        return mDataset.get(position);
    }


    @Override
    public void addAll(List<CommonInfo> next) {
        // Appends to the constructor's list, so the caller's list grows as well.
        mDataset.addAll(next);
    }

    @Override
    public RecyclerVH createViewHolder(View view, int viewType) {
        return new RecommendationViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    private class RecommendationViewHolder extends RecyclerAdapter<CommonInfo>.RecyclerVH<CommonInfo> {

        private final ImageView poster;
        private final TextView title;
        private final View tint;

        public RecommendationViewHolder(View view) {
            super(view);
            poster = (ImageView) view.findViewById(R.id.assets_item_poster);
            title = (TextView) view.findViewById(R.id.assets_subcat_title);
            tint = view.findViewById(R.id.assets_item_tint);


            if (unplayableTintColor != -1)
                tint.setBackgroundColor(unplayableTintColor);
        }

        @Override
        public void presentItem(CommonInfo item) {
            try {
                ItvCommonObject.Image image = item.getImage();
                // The data manager is chosen by the item's type; when the type has none, the
                // poster is not loaded and only the title is set.
                AbsDataManager dataManager = item.getType().getDefaultDataManager();
                if(dataManager != null) {
                    dataManager.putThumbnail(item, posterWidth, posterHeight, poster);
                }
                // Restricted items show the mRestricted text in place of their real title.
                String displayTitle = item.isRestricted() ? mRestricted : item.getTitle();
                // A direct image hides the title, leaving it empty even when the item has one.
                if (image != null && image.direct) {
                    title.setText("");
                } else {
                    title.setText(displayTitle);
                }

            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }
}
