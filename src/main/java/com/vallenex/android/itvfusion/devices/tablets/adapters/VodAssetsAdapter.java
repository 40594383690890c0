/*
 * Binds a flat list of VOD items to RecyclerAdapter rows, with one layout and one holder type for
 * every position. The constructor keeps the caller's list as the dataset and reads the branding
 * tint color once. addAll appends to that same list. On each bind, VodItemsVH sets the unplayable
 * tint, requests the poster thumbnail, and shows title text only when the item has no thumbnail.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class VodAssetsAdapter extends RecyclerAdapter<CommonInfo> {

    private static final String TAG = VodAssetsAdapter.class.getSimpleName();

    private List<CommonInfo> mDataset;
    /**
     * The value -1 means the branding manager could not be obtained, so holders keep the tint
     * view's own background.
     */
    private int unplayableTintColor = -1;
    private int resId;

    public VodAssetsAdapter(Context context, int textViewResourceId, List<CommonInfo> objects) {
        super(context);

        this.resId = textViewResourceId;
        this.mDataset = objects;

        initializeAdapter(context);
    }

    private void initializeAdapter(Context context) {
        try {
            unplayableTintColor = ItvFusionApp.getInstance(BrandingDataManager.class).getUnplayableTintColor();
        }
        catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }
    }

    @Override
    public CommonInfo getItem(int position) {
        return mDataset.get(position);
    }

    @Override
    public void addAll(List<CommonInfo> nextCollection) {
        mDataset.addAll(nextCollection);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same view type, so any holder can be recycled for any row.
        return resId;
    }

    @Override
    public int getItemCount() {
        return this.mDataset.size();
    }

    @Override
    public RecyclerVH createViewHolder(View itemView, int viewType) {
        // The view type is ignored because there is only one holder kind.
        return new VodItemsVH(itemView);
    }

    private class VodItemsVH extends RecyclerVH<CommonInfo> {

        private final ImageView poster;
        private final TextView title;
        private final View tint;

        public VodItemsVH(View view) {
            super(view);
            poster = (ImageView) view.findViewById(R.id.assets_item_poster);
            title = (TextView) view.findViewById(R.id.assets_subcat_title);
            tint = view.findViewById(R.id.assets_item_tint);
            if (unplayableTintColor != -1) {
                tint.setBackgroundColor(unplayableTintColor);
            }
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {

            // The poster is hidden at the start of every bind, and nothing later in this method
            // makes it visible again.
            poster.setVisibility(View.INVISIBLE);
            int vis;
            // The tint shows only when the item is not playable and not restricted.
            if (!item.isTechnicallyPlayable()) {
                if (item.isRestricted()) {
                    vis = View.GONE;
                }
                else {
                    vis = View.VISIBLE;
                }
            }
            else {
                vis = View.GONE;
            }
            tint.setVisibility(vis);

            if (ItvFusionApp.isInstantiated(VodDataManager.class)) {
                // A missing resource or an unavailable manager is logged as a warning, so the
                // title below is still bound.
                try {
                    ItvFusionApp.getInstance(VodDataManager.class).putThumbnail(item, ImageUsage.DETAILS, posterWidth, posterHeight, poster);
                }
                catch (Resources.NotFoundException e) {
                    ItvLog.w(TAG, e.toString());
                }
                catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }

            // Text stands in for the poster only when the item has no thumbnail. A null title
            // shows the restricted string resource.
            if (item.getThumbnail() == null) {
                title.setVisibility(View.VISIBLE);
                String titleString = item.getTitle();
                if (titleString != null) {
                    title.setText(titleString);
                }
                else {
                    title.setText(R.string.restricted);
                }
            }
            else {
                title.setVisibility(View.GONE);
            }
        }
    };

}
