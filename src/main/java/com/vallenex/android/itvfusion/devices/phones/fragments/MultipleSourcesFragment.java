/*
 * Shows the sources or episodes of a video item in an expandable list on phones. getContentView
 * starts a GetDetailedInfo task for the parent object. A season result turns its episodes into
 * groups and at once fetches the first episode, while a movie, show or episode result builds
 * groups from its own sources. Clicking an episode group fetches that episode, and its result
 * collapses all groups and expands the one whose sources were just filled, all through the shared
 * mAdapter.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.MultipleEpisodesAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;

public class MultipleSourcesFragment extends ItvFragment<CommonInfo> implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener { 
	private static final String TAG = MultipleSourcesFragment.class.getSimpleName();
	/**
	 * Built by the first task result and null until then, which refresh checks for; onGroupClick
	 * and the episode branch of onPostExecute use it unchecked, relying on the season result
	 * having built it first.
	 */
	private MultipleEpisodesAdapter mAdapter = null;
	
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        RelativeLayout mainFragment = (RelativeLayout)inflater.inflate(R.layout.main_fragment, container, false);
    	try { 
    		BrandingDataManager branding = ItvFusionApp.getInstance(BrandingDataManager.class);
    		int background = branding.getBackground();
			if (background != -1){
				mainFragment.setBackgroundColor(background);
			}
		} catch (java.lang.InstantiationException e) { 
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
		return ItvFragmentType.SOURCES;
	}

	@Override protected View getContentView(ViewGroup parent) throws InstantiationException {
		// The list is returned empty and filled once the task finishes.
		View content = LayoutInflater.from(getActivity()).inflate(R.layout.multiple_sources_content, parent, false);
		new GetDetailedInfo(getActivity(), (ExpandableListView)content.findViewById(R.id.sources_list)).exec(getParentObject());
		return content;
	}
	
	@Override protected View getTitleView(ViewGroup parent) throws InstantiationException {
		return null;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Reads the clicked item from the row view's tag and opens its details.
		CommonInfo itvObject = (CommonInfo) v.getTag();
		try { getMainActivity().presentNewFragment(ItvFragment.newInstance(DetailsFragment.class, itvObject).setActionBarTitle(itvObject.getTitle())); }
		catch (FragmentDetachedException e){ ItvLog.w(TAG, e.toString());}
		return true;
	}

	/**
	 * Returning true consumes the click, so the list never toggles a group itself: an episode
	 * group opens only when its details load, TV_SCHEDULE opens details, and other types do
	 * nothing.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		CommonInfo itvObject = (CommonInfo) v.getTag();
		switch (itvObject.getType()){
		case EPISODE:
			// Clicking an already expanded episode does nothing and leaves it open; otherwise the
			// group is marked loading and its details fetched.
			if (!parent.isGroupExpanded(groupPosition)){
				mAdapter.setLoading(groupPosition);
				new GetDetailedInfo(v.getContext(), parent).exec(itvObject);
			}
			break;
		case TV_SCHEDULE:
			try { getMainActivity().presentNewFragment(ItvFragment.newInstance(DetailsFragment.class, itvObject).setActionBarTitle(itvObject.getTitle())); }
			catch (FragmentDetachedException e){ ItvLog.w(TAG, e.toString());}
			break;
		}
		return true;
	}
	
	@Override protected void refresh(){
		if (mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fetches full details for one item in the background and fills the list from them. A failed
	 * fetch returns null, which onPostExecute treats like cancellation: it clears its references
	 * and changes nothing on screen.
	 */
	private class GetDetailedInfo extends ParallelTask<CommonInfo, Void, VideoDetails> {
		ExpandableListView list;
		Context context;
		
		public GetDetailedInfo(Context context, ExpandableListView list){
			ItvLog.d(TAG, "creating new get task");
			this.list = list;
			this.context = context;
		}
		
		@Override protected void onPreExecute(){ }
		
		@Override
		protected VideoDetails doInBackground(CommonInfo... params) {
			CommonInfo itvObject = params[0];
			ItvLog.d(TAG, "executing task for itvObject");
			try {
				// The item's type picks the data manager; the cast expects that manager to return
				// VideoDetails.
				return (VideoDetails) itvObject.getType().getDefaultDataManager().get(itvObject);
			} catch (java.lang.InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			} catch (EdgeCommException e) {
				ItvLog.w(TAG, e.toString());
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			}
			return null;
		}
		
		@Override protected void onPostExecute(VideoDetails result) {
			if (isCancelled() || list == null || result == null){
				// Clearing list and context drops the task's hold on the view and the context.
				list = null;
				context = null;
			} else {
				switch (result.getType()){
				case SEASON:
					CommonInfo[] episodes = (CommonInfo[]) ((TvSeason) result).getEpisodes();
					mAdapter = new MultipleEpisodesAdapter(context, episodes);
					list.setAdapter(mAdapter);
					list.setOnGroupClickListener(MultipleSourcesFragment.this);
					list.setOnChildClickListener(MultipleSourcesFragment.this);
					list.setGroupIndicator(null);
					list.setChildIndicator(null);
					// Preloads the first episode so its sources show without a click; an empty
					// season just shows no groups.
					if (episodes.length > 0) {
						mAdapter.setLoading(0);
						new GetDetailedInfo(context, list).exec(episodes[0]);
					}
					break;
				case MOVIE:
				case SHOW:
				case EPISODE:
					// An episode result under a season parent updates the existing adapter in
					// place: all groups collapse, setSources fills the sources and returns a group
					// index, and only a non-negative index is expanded, so at most one episode is
					// open.
					if (getParentObject().getType() == ItvObjectType.SEASON){
						int count = mAdapter.getGroupCount();
						for (int i = 0; i < count; i++) list.collapseGroup(i);
						TvEpisode episode = (TvEpisode) result;
						int episodeIndex = mAdapter.setSources(episode);
						if (episodeIndex >= 0){
							ItvLog.d(TAG, "found episode index " + episodeIndex);
							list.expandGroup(episodeIndex, true);
						}
					} else {
						// Otherwise the parent is the item itself, and its sources become the
						// groups.
						mAdapter = new MultipleEpisodesAdapter(context, ((MultipleSources) result).getSources());
						list.setAdapter(mAdapter);
						list.setOnGroupClickListener(MultipleSourcesFragment.this);
						list.setOnChildClickListener(MultipleSourcesFragment.this);
						list.setGroupIndicator(null);
						list.setChildIndicator(null);						
					}
				}
			}
			super.onPostExecute(result);
		}
	}
}
