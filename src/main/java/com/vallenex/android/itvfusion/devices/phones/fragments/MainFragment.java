/*
 * Builds the phone home screen: a background, a banner area and up to three tiles (live TV,
 * on-demand, recordings), each shown only when the session allows that service and its data is
 * present. getContentView decides which tiles stay visible, wires them to one shared click
 * listener, and hands the matching root objects to the activity as search providers. The banner is
 * driven by PromoHandler, which cycles through promoted images by posting messages to itself.
 * getContentView creates and starts it, and saveState stops it and drops the reference. Branding
 * colours and icons replace the layout defaults wherever the branding data supplies them.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.recommendations.PromoDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;

import java.util.List;

public class MainFragment extends ItvFragment<ItvRootObject> {
	private static final String TAG = MainFragment.class.getSimpleName();
    /**
     * Set in getContentView only when promos exist, and cleared by saveState, so saveState checks
     * for null before stopping it.
     */
    private PromoHandler promoHandler;
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        
        RelativeLayout mainFragment = (RelativeLayout)inflater.inflate(R.layout.main_fragment, parent, false);
        try { 
			// A value of -1 is skipped, so the layout's own background stays.
			int background = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
			if (background != -1){
				mainFragment.setBackgroundColor(background);
			}
		} catch (java.lang.InstantiationException e) { 
			// If the branding manager can't be obtained, the screen still builds without a custom
			// background and the failure is only logged.
			ItvLog.w(TAG, e.toString());
		}
        
        presentView(mainFragment);
        return mainFragment;
    }
    
    @Override
	public Bundle saveSettings() {
		return null;
	}

	@Override
	public void restoreState(Bundle savedState) {
	}

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.MAIN;
	}

    /**
     * Stops the promo rotation and discards the handler. The returned bundle carries nothing, so a
     * later getContentView builds a new handler that starts again from the first promo.
     */
    @Override public Bundle saveState(){
        if (promoHandler != null){
            promoHandler.stop();
        }
        promoHandler = null;
        return new Bundle();
    }

    @Override public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
        
        View mainContentView = LayoutInflater.from(getActivity()).inflate(R.layout.main_content, parent, false);
        
        // Promos take priority over the branded logo; with neither, the promo ImageView keeps
        // whatever the layout defines.
        if(PromoDataManager.isInstantiated() && PromoDataManager.getInstance().getPromoted().length > 0) {
            promoHandler = new PromoHandler((ImageView) mainContentView.findViewById(R.id.main_content_promo), PromoDataManager.getInstance().getPromoted());
            promoHandler.start();
        }else if (ItvFusionApp.getInstance(BrandingDataManager.class).getMainScreenLogo() != null){
            
            ((ImageView) mainContentView.findViewById(R.id.main_content_promo)).setImageBitmap(ItvFusionApp.getInstance(BrandingDataManager.class).getMainScreenLogo());
        }
        // Collects the root objects of each service whose tile stays visible; they become the
        // activity's search providers below.
        List<ItvRootObject> searchables = new ItvList<ItvRootObject>();
        ItvRootObject liveTvRoot = ItvFusionApp.getInstance(ItvEdgeManager.class).getRoot(ItvObjectType.LIVE_TV);
        ItvRootObject vodRoot = ItvFusionApp.getInstance(ItvEdgeManager.class).getRoot(ItvObjectType.VOD);
        
        // The live TV tile needs four things: the session grants live TV, the parent list holds
        // the live TV root, the EPG manager exists, and the lineup has at least one channel.
        // Otherwise the tile is set to GONE so it takes no space. When shown, both the live TV
        // root and the live channels root are offered for search.
        if(SessionDataManager.getInstance().hasLiveTv() && getParentList().contains(liveTvRoot) && ItvFusionApp.isInstantiated(EpgDataManager.class) &&
        		ItvFusionApp.getInstance(EpgDataManager.class).getChannelLineup().length != 0) {
            mainContentView.findViewById(R.id.main_content_live_tv).setOnClickListener(clickListener);
            searchables.add(liveTvRoot);
            searchables.add(EpgDataManager.LIVE_CHANNELS_ROOT);
        }else {
            mainContentView.findViewById(R.id.main_content_live_tv).setVisibility(View.GONE);
        }
		
        // Same rule for on-demand: session permission, the VOD root in the parent list, and at
        // least one root category.
        if(SessionDataManager.getInstance().hasVod() && getParentList().contains(vodRoot) && ItvFusionApp.isInstantiated(VodDataManager.class) && 
        		ItvFusionApp.getInstance(VodDataManager.class).getAllRootCategories().length != 0) {
            mainContentView.findViewById(R.id.main_content_vod).setOnClickListener(clickListener);
            searchables.add(vodRoot);
        }else {
            mainContentView.findViewById(R.id.main_content_vod).setVisibility(View.GONE);
        }

        // Recordings need only session permission and an existing recordings manager; neither the
        // parent list nor the amount of data is checked here.
        if(SessionDataManager.getInstance().hasRS() && ItvFusionApp.isInstantiated(RecordingsDataManager.class)) {
            mainContentView.findViewById(R.id.main_content_dvr).setOnClickListener(clickListener);
            searchables.add(ItvFusionApp.getInstance(RecordingsDataManager.class).getRoot());
        }else {
            mainContentView.findViewById(R.id.main_content_dvr).setVisibility(View.GONE);
        }

        if(searchables.size() > 0) {
        	// Sorts by the listed types, then keeps only objects whose isSearchable returns true;
        	// an empty list skips both steps and is passed on empty.
        	searchables = ListUtils.sortListByType(searchables, ItvObjectType.VOD, ItvObjectType.LIVE_TV, ItvObjectType.LIVE_CHANNEL, ItvObjectType.DVR);

            searchables = ListUtils.filter(searchables, new ListUtils.F1<Boolean, ItvRootObject>() {
				@Override public Boolean apply(ItvRootObject arg) {
					return arg.isSearchable();
				}
			});
        }
        // When the fragment is detached there is no activity to register with, so the exception is
        // ignored and the view is still returned.
        try{
            getMainActivity().setSearchProviders(searchables);
        } catch (FragmentDetachedException e){}
        
		BrandingDataManager branding = ItvFusionApp.getInstance(BrandingDataManager.class);
		int brandingTitleTextColor = branding.getTitleTextColor();
		// As with the background, -1 is skipped; a set colour goes to all three tile titles,
		// including tiles hidden above.
		if (brandingTitleTextColor != -1){
			((TextView) mainContentView.findViewById(R.id.main_content_live_tv_title)).setTextColor(brandingTitleTextColor);
			((TextView) mainContentView.findViewById(R.id.main_content_vod_title)).setTextColor(brandingTitleTextColor);
			((TextView) mainContentView.findViewById(R.id.main_content_dvr_title)).setTextColor(brandingTitleTextColor);
		}

		// Each icon keeps the layout's image when branding gives none.
		if (branding.getLiveTvIcon() != null){
			((ImageView) mainContentView.findViewById(R.id.main_content_live_tv_thumb)).setImageBitmap(branding.getLiveTvIcon());
		}
		if (branding.getVodIcon() != null){
			((ImageView) mainContentView.findViewById(R.id.main_content_vod_thumb)).setImageBitmap(branding.getVodIcon());
		}
		if (branding.getRecordingsIcon() != null){
			((ImageView) mainContentView.findViewById(R.id.main_content_dvr_thumb)).setImageBitmap(branding.getRecordingsIcon());
		}
        
        return mainContentView;
    }

    @Override public View getTitleView(ViewGroup parent) throws InstantiationException {
        
        return null;
    }

    @Override protected boolean isHomeEnabled(){ return false; }

    /**
     * One listener serves all three tiles and picks the target by view id; only tiles left visible
     * by getContentView get it. Each branch opens a new fragment rooted at the matching data
     * manager's root and titled from a string resource.
     */
    private View.OnClickListener clickListener = new View.OnClickListener(){
        @Override public void onClick(View v){
            try{
                switch(v.getId()){
                    case R.id.main_content_live_tv:
                    	try {
                    		// Live TV and on-demand report a tab entry to analytics before
                    		// navigating; the recordings branch does not.
                    		getMainActivity().getAnalyticsListener().onTabEnter(ItvFragmentType.LIVE_TV.ordinal());
	                        getMainActivity().presentNewFragment(newInstance(
	                                LiveTvFragment.class, ItvFusionApp.getInstance(EpgDataManager.class).getRoot())
	                                .setActionBarTitle(getString(R.string.guide))
									.setAnalyticsNavigationEnabled(true), ItvFragmentType.LIVE_TV.name());
                        } catch (java.lang.InstantiationException e) {
                			// A missing data manager only logs a warning, and the click then does
                			// nothing.
                			ItvLog.w(TAG, e.toString());
                		}
                        break;
                    case R.id.main_content_vod:
                    	try {
                    		getMainActivity().getAnalyticsListener().onTabEnter(ItvFragmentType.VOD.ordinal());
	                        getMainActivity().presentNewFragment(newInstance(
	                                VodPhoneFragment.class, ItvFusionApp.getInstance(VodDataManager.class).getRoot())
	                                .setActionBarTitle(getString(R.string.on_demand))
									.setAnalyticsNavigationEnabled(true), ItvFragmentType.VOD.name());
                    	} catch (java.lang.InstantiationException e) {
	            			ItvLog.w(TAG, e.toString());
	            		}
                        break;
                    case R.id.main_content_dvr:
                    	try {
	                        getMainActivity().presentNewFragment(newInstance(
	                                RecordingsCategoriesFragment.class, ItvFusionApp.getInstance(RecordingsDataManager.class).getRoot())
	                                .setActionBarTitle(getString(R.string.recordings))
									.setAnalyticsNavigationEnabled(true), ItvFragmentType.VOD.name());
                    	} catch (java.lang.InstantiationException e) {
                    		ItvLog.w(TAG, e.toString());
                    	}
                        break;
                }
            }catch(FragmentDetachedException e){
                // getMainActivity fails once the fragment is detached; the click is then dropped
                // with a debug log.
                ItvLog.d(TAG, e.getMessage());
            }
        }
    };

    /**
     * Rotates promoted images in the banner through its own message queue. Each cycle has two
     * steps: a message carrying a Promoted asks the image manager to load that URL, handing it a
     * reply message from this handler; a message carrying a Bitmap or a null object then shows an
     * image and queues the next Promoted after a delay. Being static, it keeps no reference to the
     * fragment, only to the ImageView.
     */
    private static class PromoHandler extends Handler{

        private ImageView mPromoView;
        private PromoDataManager.Promoted[] mPromos;
        /**
         * Index of the next promo to queue, kept within 0 to length-1 by wrapping.
         */
        private int mIndex;
        /**
         * Cleared by stop; while false every message is ignored, including replies that arrive
         * after stopping.
         */
        private boolean mActive;

        private PromoHandler(ImageView promoView, PromoDataManager.Promoted[] promos){
            mPromoView = promoView;
            mPromoView.setScaleType(ImageView.ScaleType.FIT_XY);
            mPromos = promos;
            mIndex = 0;
            mActive = false;
        }
        
        /**
         * An empty array starts nothing, so mActive stays false and nothing is posted. With three
         * promos, promo 0 is sent at once and mIndex moves to 1.
         */
        private void start(){
            if(mPromos.length > 0) {
            	mActive = true;
	            Message firstMessage = obtainMessage(0, mPromos[mIndex]); //first message has the url
	            mIndex = (mIndex + 1) % mPromos.length;
	            sendMessage(firstMessage);
            }
        }
        
        private void stop(){
        	ItvLog.d(TAG, "Stopping promo handler");
            mActive = false;
            // Every message this handler creates uses what 0, so this clears all pending ones; a
            // reply still held by the image manager is dropped by the mActive check when it comes
            // back.
            removeMessages(0);
        }
        
        @Override public void handleMessage(Message msg){
        	if(mActive) {
	            if(msg.obj instanceof PromoDataManager.Promoted){
	                PromoDataManager.Promoted thisPromo = (PromoDataManager.Promoted)msg.obj;
	                // The reply has what 0, arg1 0, arg2 1 and the URL as its object, and is
	                // passed to displayImage together with the view's current size.
	                Message loadImageMessage = obtainMessage(0, 0, 1, thisPromo.getUrl());
					try {
						ItvFusionApp.getInstance(ItvEdgeManager.class).getImageManager().displayImage(thisPromo.getUrl(), mPromoView.getWidth(), mPromoView.getHeight(), loadImageMessage);
					} catch (java.lang.InstantiationException e) {
	                     ItvLog.w(TAG, e.toString());
	                }
	            }else if(msg.obj instanceof Bitmap){
	                Bitmap promoImage = (Bitmap)msg.obj;
	                // The scale type is reset because the null branch switches it to CENTER for
	                // the logo.
	                mPromoView.setScaleType(ImageView.ScaleType.FIT_XY);
	                if(promoImage != null) {
	                    mPromoView.setImageBitmap(promoImage);
	                }

	                PromoDataManager.Promoted nextPromo = mPromos[mIndex];
	                Message nextPromoMessage = obtainMessage(0, nextPromo);
	                // The delay is the duration of the promo being queued, read from the same
	                // mPromos[mIndex] entry.
	                sendMessageDelayed(nextPromoMessage, mPromos[mIndex].getDuration());

	                // With three promos, after promo 0 shows this queues promo 1 and moves to 2,
	                // then queues 2 and wraps to 0, so the cycle repeats until stop.
	                if(++mIndex >= mPromos.length){
	                    mIndex = 0;
	                }
	            }else if(msg.obj == null){
	                try { 
						Bitmap brandedLogo = ItvFusionApp.getInstance(BrandingDataManager.class).getMainScreenLogo();
						mPromoView.setScaleType(ImageView.ScaleType.CENTER);
						if (brandedLogo != null){
							mPromoView.setImageBitmap(brandedLogo);
						}else {
							mPromoView.setImageResource(R.drawable.mm_logo);
						}
					} catch (java.lang.InstantiationException e) {
						ItvLog.w(TAG, e.toString());
					}
	                PromoDataManager.Promoted nextPromo = mPromos[mIndex];
	                Message nextPromoMessage = obtainMessage(0, nextPromo);
	                sendMessageDelayed(nextPromoMessage, mPromos[mIndex].getDuration());
	                if(++mIndex >= mPromos.length){
	                    mIndex = 0;
	                }
	            }
            }
        }
    }

}
