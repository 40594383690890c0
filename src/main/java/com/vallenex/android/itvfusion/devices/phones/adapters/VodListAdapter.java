/*
 * Builds the rows of a phone VOD list from CommonInfo items, casting each one to ItvCommonObject.
 * The constructors store the row layout id and build two shared poster layout params from
 * dimension resources. They also resolve the branding colours once, with the parent's root
 * category overriding the global title and content colours. getView then reuses or inflates a row
 * and resets its poster, stars and background. It then styles the row in one of three ways:
 * branded root category, recommendations root, or ordinary asset or category with description,
 * tint and thumbnail.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;

import java.util.List;

/**
 * Items must be ItvCommonObject at runtime, because getView casts every item to that type.
 */
public class VodListAdapter<T extends CommonInfo> extends ArrayAdapter<T> {
	
	/**
	 * Layout id that getView inflates whenever no recycled row is passed in.
	 */
	private int resId;
	private BrandingDataManager branding = null;
	/**
	 * A value of -1 means no colour was resolved, and getView then leaves the layout's own text
	 * colour in place.
	 */
	private int titleColor = -1;
	private int contentColor = -1;
	private int unplayableTintColor = -1;
    private BrandingDataManager.VodCategoryBranding categoryBranding;
    /**
     * One params instance is shared by every row's poster, not built per row.
     */
    private RelativeLayout.LayoutParams mPosterParams;
    private RelativeLayout.LayoutParams mCategoryIconParams;

	/**
	 * If branding setup throws InstantiationException, it is swallowed and the adapter works
	 * unbranded, with colours still at -1.
	 */
	public VodListAdapter(Context context, int textViewResourceId, List<T> listOfClipInfo, CommonInfo parentObject) {
		super(context, textViewResourceId, listOfClipInfo);
		resId = textViewResourceId;
        createPosterLayoutParams(context);
		try {
			initBranding(parentObject);
		} catch (InstantiationException e) {}
	}
	
	public VodListAdapter(Context context, int textViewResourceId, T[] listOfClipInfo, CommonInfo parentObject) {
		super(context, textViewResourceId, listOfClipInfo);
		resId = textViewResourceId;
        createPosterLayoutParams(context);
		try {
			initBranding(parentObject);
		} catch (InstantiationException e) {}
	}

    /**
     * The category icon params are square, using the poster width for both sides. For example, a
     * 80.6 by 120 poster dimension truncates to 80 by 120 px for posters and 80 by 80 px for
     * icons.
     */
    private void createPosterLayoutParams(Context context) {
        int lpWidth = (int) context.getResources().getDimension(R.dimen.poster_list_width);
        int lpHeight = (int) context.getResources().getDimension(R.dimen.poster_list_height);
        int lpCat = (int) context.getResources().getDimension(R.dimen.category_icon_size);
        mPosterParams = new RelativeLayout.LayoutParams(lpWidth, lpHeight);
        mPosterParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mCategoryIconParams = new RelativeLayout.LayoutParams(lpWidth, lpWidth);
        mCategoryIconParams.addRule(RelativeLayout.CENTER_VERTICAL);

    }

    /**
     * Global colours are read first and then overridden only where the root category of the parent
     * has branding that defines them. A failure partway keeps whatever fields were already
     * assigned.
     */
    private void initBranding(CommonInfo parentObject) throws InstantiationException {
		try {
			branding = ItvFusionApp.getInstance(BrandingDataManager.class);
			CommonInfo rootCategory = ItvFusionApp.getInstance(VodDataManager.class).getRootForCategory(parentObject);
			titleColor = branding.getTitleTextColor();
			contentColor = branding.getContenetTextColor();
			if (rootCategory != null) {
				categoryBranding = branding.getBrandingForCategory(rootCategory);
				if (categoryBranding != null) {
					if (categoryBranding.hasTitleTextColor()) {
						titleColor = categoryBranding.getTitleTextColor();
					}
					if (categoryBranding.hasContentTextColor()) {
						contentColor = categoryBranding.getContentTextColor();
					}
				}
			}
			// The tint colour comes only from global branding and has no per-category override.
			unplayableTintColor = branding.getUnplayableTintColor();
		} catch (InstantiationException e) {}
	}

    @SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
        // The tint background is set only when a row is inflated, since a recycled row keeps its
        // earlier background.
        if (v == null) {
        	LayoutInflater vi;
        	vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	v = vi.inflate(resId, null);
        	if (unplayableTintColor != -1)
        		v.findViewById(R.id.vod_phone_asset_tint).setBackgroundColor(unplayableTintColor);
        }
        // Throws ClassCastException if the list holds a CommonInfo that is not an ItvCommonObject.
        ItvCommonObject io = (ItvCommonObject)getItem(position);
        // Sets the initial height: wrap content for a category without a thumbnail, otherwise the
        // fixed asset_list_height. The root-category branches below may switch it back to wrap
        // content.
        if (io.getType() == ItvObjectType.CATEGORY && io.getThumbnail() == null) {
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        } else {
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelOffset(R.dimen.asset_list_height)));
        }
        String title = io.getTitle();
        // An item without a title is shown with the restricted string.
        if (title == null) {
        	title = getContext().getString(R.string.restricted);
        }
        ((TextView)v.findViewById(R.id.vod_phone_asset_title)).setText(title);
        // setBackground exists only from API 16. Clearing the background removes any category
        // colour left on a recycled row.
        if (Build.VERSION.SDK_INT < 16) {
			v.setBackgroundDrawable(null);
		} else {
			v.setBackground(null);
		}
        // These resets undo what an earlier item set on a recycled row. Each branch below shows
        // the poster again and sizes it as needed.
        v.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.vod_phone_asset_stars).setVisibility(View.GONE);
        v.findViewById(R.id.vod_phone_asset_poster).setLayoutParams(mPosterParams);

		// The row's title colour starts from the adapter-wide value and may be replaced by this
		// item's own category branding.
		int currTitleColor = titleColor; 
		try {
	        // A root of either the VOD or the recommendations tree gets a compact row with a
	        // square icon and no description. Its background and icon come from the item's
	        // branding, otherwise transparent and the default category icon.
	        if (io.getType() == ItvObjectType.CATEGORY && ItvFusionApp.getInstance(VodDataManager.class).isRootCategory(io)
			|| io.getType() == ItvObjectType.RECOMMENDATION && ItvFusionApp.getInstance(RecommendationsDataManager.class).isRootCategory(io)) {
				v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				v.findViewById(R.id.vod_phone_asset_poster).setLayoutParams(mCategoryIconParams);

	            BrandingDataManager.VodCategoryBranding catBranding = branding.getBrandingForCategory(io);
	            if (catBranding != null) {
					if (catBranding.hasBackgroundColor()) {
						v.setBackgroundColor(catBranding.getBackgroundColor());
					} else {
	                    v.setBackgroundColor(Color.TRANSPARENT);
	                }
					if (catBranding.hasIcon()) {
						((ImageView)v.findViewById(R.id.vod_phone_asset_poster)).setImageBitmap(catBranding.getIcon());
	                    v.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.VISIBLE);
	                } else {
	                    v.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.VISIBLE);
	                    ((ImageView)v.findViewById(R.id.vod_phone_asset_poster)).setImageResource(R.drawable.vod_category_icon);
	                }
					if (catBranding.hasTitleTextColor()) {
						currTitleColor = catBranding.getTitleTextColor();
					}
				} else {
	                v.setBackgroundColor(Color.TRANSPARENT);
	                v.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.VISIBLE);
	                ((ImageView)v.findViewById(R.id.vod_phone_asset_poster)).setImageResource(R.drawable.vod_category_icon);
				}
				v.findViewById(R.id.vod_phone_asset_description).setVisibility(View.GONE);
			} else {
	        	// The identity check runs only once the recommendations manager exists. The poster
	        	// is made visible, but its image is not set in this branch.
	        	if (ItvFusionApp.isInstantiated(RecommendationsDataManager.class) && io == ItvFusionApp.getInstance(RecommendationsDataManager.class).getVodRecommendationsRoot()) {
	        		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
					v.findViewById(R.id.vod_phone_asset_poster).setLayoutParams(mCategoryIconParams);
	                v.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.VISIBLE);
					v.findViewById(R.id.vod_phone_asset_description).setVisibility(View.GONE);
	        	} else {
					// Ordinary row: the description is shown, and the tint and poster depend on
					// the item's state.
					v.findViewById(R.id.vod_phone_asset_description).setVisibility(View.VISIBLE);
					((TextView)v.findViewById(R.id.vod_phone_asset_description)).setText(io.getDescription());
					// The tint is visible only for an unplayable, unrestricted item. Unplayable
					// and restricted gives GONE, and any playable item gives GONE.
					v.findViewById(R.id.vod_phone_asset_tint).setVisibility(!io.isTechnicallyPlayable() ? (io.isRestricted() ? View.GONE : View.VISIBLE) : View.GONE);
	                // A category without a thumbnail drops its description and shows the default
	                // icon in the square slot.
	                if (io.getType() == ItvObjectType.CATEGORY && io.getThumbnail() == null) {
	                    v.findViewById(R.id.vod_phone_asset_description).setVisibility(View.GONE);
	                    v.findViewById(R.id.vod_phone_asset_poster).setLayoutParams(mCategoryIconParams);
	                    v.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.VISIBLE);
	                    ((ImageView)v.findViewById(R.id.vod_phone_asset_poster)).setImageResource(R.drawable.vod_category_icon);
	                } else {
						v.findViewById(R.id.vod_phone_asset_poster).setLayoutParams(mPosterParams);
						// VodDataManager is asked to put the DETAILS image, sized to the poster
						// dimensions in pixels, into the poster view.
						ItvFusionApp.getInstance(VodDataManager.class).putThumbnail(io, ImageUsage.DETAILS, getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_width), getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_height), (ImageView)v.findViewById(R.id.vod_phone_asset_poster));
					}
					if (!io.isNotAllowedForPlayback()){
					}
	        	}
	        }

	        // Colours still at -1 are skipped, so the layout defaults remain.
	        if (currTitleColor != -1)
	        	((TextView)v.findViewById(R.id.vod_phone_asset_title)).setTextColor(currTitleColor);
	        if (contentColor != -1)
	        	((TextView)v.findViewById(R.id.vod_phone_asset_description)).setTextColor(contentColor);
	        // The tag lets click handlers recover the item from the row view.
	        v.setTag(io);
		} catch (InstantiationException e) {}
        // If a data manager lookup threw InstantiationException, the row is returned partly
        // styled.
        return v;
	}

}
