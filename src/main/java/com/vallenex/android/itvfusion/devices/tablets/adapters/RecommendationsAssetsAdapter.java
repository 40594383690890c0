/*
 * Fills a grid or list of recommended assets, each row showing a star rating, a title fallback and
 * a poster thumbnail. getView reuses or inflates the row from the layout id given to the
 * constructor, clips the star drawable to the rating, and shows the title only when the asset has
 * no thumbnail. The poster is loaded through VodDataManager, but only when that manager already
 * exists. Each row is tagged with its asset and position, and receives the optional key listener.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.recommendations.ItvRatedObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class RecommendationsAssetsAdapter extends ArrayAdapter<ItvRatedObject> {

    private final static String TAG = RecommendationsAssetsAdapter.class.getSimpleName();
    /**
     * Optional key listener; it stays null with the three-argument constructor, and rows then get
     * none.
     */
    private View.OnKeyListener listener;

    /**
     * Layout inflated for new rows; it is the same id passed to the ArrayAdapter superclass.
     */
    private int resId;


    public RecommendationsAssetsAdapter(Context context, int textViewResourceId, List<ItvRatedObject> objects) {
        super(context, textViewResourceId, objects);
        resId = textViewResourceId;
    }

    public RecommendationsAssetsAdapter(Context context, int textViewResourceId, List<ItvRatedObject> objects , View.OnKeyListener listener) {
        super(context, textViewResourceId, objects);
        resId = textViewResourceId;
        this.listener = listener;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(resId, null);
            ItvLog.d(TAG, "Received null view, inflating from resource");
            ((TextView)view.findViewById(R.id.reco_assets_title)).setMaxLines(2);
        }

        // The poster is hidden on every bind, including recycled rows that last showed another
        // asset's poster.
        view.findViewById(R.id.reco_assets_item_poster).setVisibility(View.INVISIBLE);
        if (this.getItem(position).isRated()) {
            view.findViewById(R.id.reco_assets_item_stars).setVisibility(View.VISIBLE);
            // Layer 1 of the stars LayerDrawable must be a ClipDrawable, or the cast on the next
            // line fails.
            Drawable d = ((LayerDrawable) ((ImageView)view.findViewById(R.id.reco_assets_item_stars)).getDrawable()).getDrawable(1);
            ((ClipDrawable) d).setLevel(getCalculatedRating(getItem(position)));
        } else {
            view.findViewById(R.id.reco_assets_item_stars).setVisibility(View.INVISIBLE);
        }

        view.findViewById(R.id.reco_assets_item_poster).setVisibility(View.INVISIBLE);
        TextView titleView = ((TextView)view.findViewById(R.id.reco_assets_title));
        // The title text appears only when there is no thumbnail; a null title falls back to the
        // restricted string.
        if (getItem(position).getThumbnail() == null) {
            titleView.setVisibility(View.VISIBLE);
            String title = getItem(position).getTitle();
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setText(R.string.restricted);
            }
        } else {
            titleView.setVisibility(View.INVISIBLE);
        }
        ItvLog.d(TAG, "" + getItem(position).getTitle());
        // Poster loading is skipped entirely when the VOD manager has not been created.
        if(ItvFusionApp.isInstantiated(VodDataManager.class)){
            try {
                VodDataManager dataManager = ItvFusionApp.getInstance(VodDataManager.class);
                // The dimension values are floats in pixels and are truncated to int for the
                // request.
                dataManager.putThumbnail(this.getItem(position), ImageUsage.DETAILS, (int)getContext().getResources().getDimension(R.dimen.poster_width), (int)getContext().getResources().getDimension(R.dimen.poster_height), (ImageView)view.findViewById(R.id.reco_assets_item_poster));
            } catch (Resources.NotFoundException e) {
                ItvLog.w(TAG, e.toString());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());

            }
        }

        // The default tag holds the asset and the index tag holds the position, so key handlers
        // can find both from the view.
        view.setTag(getItem(position));
        view.setTag(R.id.index, position);
        if(listener != null){
            view.setOnKeyListener(listener);
        }
        return view;
    }

    private int getCalculatedRating(ItvRatedObject asset) {

        double rating = asset.getRating();

        // Rating is doubled and rounded up to half-star steps, then scaled to ClipDrawable levels
        // of 0 to 10000. Example: 3.2 gives ceil(6.4) = 7 and level 7000, so 70% of the stars
        // show, and a rating of 5 gives 10000, the full width.
        int calculatedRating = (int) Math.ceil(rating * 2);

        return calculatedRating * 1000;
    }
}
