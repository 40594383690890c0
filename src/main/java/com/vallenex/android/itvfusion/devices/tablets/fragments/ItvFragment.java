/*
 * Base class for tablet fragments that show one or more content items. The factory methods create
 * a subclass by reflection, store its parent items, and map each item to a session root (live TV,
 * VOD or DVR), which sets the scope for search. Playback, resizing and detail previews go to the
 * hosting MainActivity through getMainActivity, which throws FragmentDetachedException when the
 * fragment has no activity. The options menu adds a search view when the search manager reports
 * that any root is searchable. Submitting a query runs a Search task, then either opens a search
 * fragment over the same roots or redraws this one if it already is the search fragment.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.views.FragmentLayout;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public abstract class ItvFragment extends Fragment {

	private static final String TAG = ItvFragment.class.getSimpleName();
	
	/**
	 * Set only by setRootObject. setRootList clears it, so a fragment built from a list never
	 * keeps an older single parent.
	 */
	private CommonInfo parentObject = null;
	private List<? extends CommonInfo> parentList;
	/**
	 * Distinct session roots derived from parentList, used as the search scope by the menu and by
	 * Search.
	 */
	private List<ItvRootObject> rootList;
	private SearchView searchView;
	
	protected ItvFragment() {
	}

	/**
	 * Logs and returns null when reflective creation fails, so callers must check the result. An
	 * InstantiationException from setRootList is caught the same way, but the already created
	 * instance is still returned.
	 */
	public static final ItvFragment newInstance(Class<? extends ItvFragment> _class, List<? extends CommonInfo> parentList) {
		ItvFragment instance = null;
		try {			
			instance = newInstance(_class);
			instance.setRootList(parentList);
		} catch (java.lang.InstantiationException e) {
			ItvLog.e(TAG, "creation of " + _class.getSimpleName() + " failed. " + e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(TAG, "creation of " + _class.getSimpleName() + " failed. " + e.toString());
		}
		return instance;
	}
	
	/**
	 * Same as the list factory, but the single parent is wrapped in a one-element list and also
	 * kept as parentObject.
	 */
	public static final ItvFragment newInstance(Class<? extends ItvFragment> _class, CommonInfo parent) {
		ItvFragment instance = null;
		try {
			instance = newInstance(_class);
			instance.setRootObject(parent);
		} catch (java.lang.InstantiationException e) {
			ItvLog.e(TAG, "creation of " + _class.getSimpleName() + " failed. " + e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(TAG, "creation of " + _class.getSimpleName() + " failed. " + e.toString());
		}
		return instance;
	}
	
	private static final ItvFragment newInstance(Class<? extends ItvFragment> _class) throws java.lang.InstantiationException, IllegalAccessException {
		// Class.newInstance needs a no-argument constructor that is accessible from here;
		// otherwise IllegalAccessException or InstantiationException reaches the factories.
		return _class.newInstance();
	}
	
	protected final void setRootList(List<? extends CommonInfo> parentList) throws java.lang.InstantiationException {
		parentObject = null;
		this.parentList = parentList;
		initRootList();
	}
	
	protected final void setRootObject(CommonInfo parent) throws java.lang.InstantiationException {
		// The order matters: setRootList resets parentObject to null, so parentObject can only be
		// assigned after it.
		setRootList(new ItvList<CommonInfo>(new CommonInfo[]{parent}));
		parentObject = parent;
	}

	public List<? extends CommonInfo> getParentList() {
		return parentList;
	}

	public CommonInfo getParentObject() {
		// Falls back to the list when it holds exactly one item. For example, a list of one movie
		// returns that movie, while a list of two items with no parentObject returns null.
		return parentObject != null ? parentObject : (parentList != null && parentList.size() == 1) ? parentList.get(0) : null;
	}

	/**
	 * parentList must be non-null here, because the loop iterates it directly.
	 */
	private void initRootList() throws java.lang.InstantiationException {
		rootList = new ItvList<ItvRootObject>();
		SessionDataManager session = ItvFusionApp.getInstance(SessionDataManager.class);

		for (CommonInfo parent : parentList) {
			// Example: items [MOVIE, EPISODE, CATEGORY] yield [LIVE_TV root, VOD root]; the
			// contains checks stop the second TV-type item from adding the LIVE_TV root again.
			// Types not listed add nothing.
			switch (parent.getType()) {

			case LIVE_CHANNEL:
				// A live channel is its own root, so the item is cast and added as is. This branch
				// has no duplicate check.
				rootList.add((ItvRootObject) parent);
				break;
			case TV_CHANNEL:
			case MOVIE:
			case SHOW:
			case EPISODE:
			case SEASON:
			case LIVE_TV:
			case TV_SCHEDULE:
				// Roots the session does not return (null) are skipped, so rootList can end up
				// empty.
				ItvRootObject tvRoot = session.getRootObject(ItvObjectType.LIVE_TV);
				if (tvRoot != null && !rootList.contains(tvRoot))
					rootList.add(tvRoot);
				break;
			case ASSET:
			case VOD:
			case RECOMMENDATION:
			case TRAILER:
			case CATEGORY:
			case BUNDLE:
				ItvRootObject vodRoot = session.getRootObject(ItvObjectType.VOD);
				if(vodRoot != null && !rootList.contains(vodRoot))
					rootList.add(vodRoot);
				break;
			case DVR:
			case RECORDING:
				ItvRootObject recRoot = session.getRootObject(ItvObjectType.DVR);
				if(recRoot != null && !rootList.contains(recRoot))
					rootList.add(recRoot);
				break;
					

			}
		}
	}
	
	/**
	 * Clears the screen device first, then starts playback without forcing it.
	 */
	public final void startPlaybackOf(CommonInfo clickedObject) throws FragmentDetachedException {
		
		getMainActivity().setItvScreenDevice(null);
		getMainActivity().startPlaybackOf((ItvCommonObject) clickedObject, false);
	}
	
	public final void startPlaybackOf(ItvCommonObject itvObject, boolean forcePlayback) throws FragmentDetachedException {
		
		getMainActivity().setItvScreenDevice(null);
		// The second argument is always false here; only forcePlayback comes from the caller.
		getMainActivity().startPlaybackOf(itvObject, false, forcePlayback);
	}
	
	public void notifyPlaybackChanged(CommonInfo objectBeingPlayed) {
		return;
	}
	
	public abstract void refresh();

	public void notifyLayoutChanged(boolean fullscreen) {

		ImageView zoom = null;
		if (!fullscreen) {
			
			// Assumes the view exists and that the first child of fragment_controller is the zoom
			// ImageView; the icon shows the state the button switches to.
			zoom = (ImageView) ((LinearLayout) getView().findViewById(R.id.fragment_controller)).getChildAt(0);
			zoom.setImageResource(R.drawable.btn_fullscreen_up);
		
		}else {
			zoom = (ImageView) ((LinearLayout) getView().findViewById(R.id.fragment_controller)).getChildAt(0);
			zoom.setImageResource(R.drawable.btn_fullscreen_dn);
		}

	}
	
	public void setSizeChangedListener(SizeChangedListener sizeChangedListener)
	{
		((FragmentLayout)getView()).setSizeChangedListener(sizeChangedListener);
	}
	
	public final void postRefresh() {
		View view = getView();
		if(view != null) {
			// Posting runs refresh later on the view's message queue. When there is no view, the
			// refresh is dropped without notice.
			view.post(new Runnable() {
				public void run() {
					refresh();
				}
			});
		}
	}
	
	public void switchSize() throws FragmentDetachedException {
		
		getMainActivity().switchFragmentSize();
	}

	public MainActivity getMainActivity() throws FragmentDetachedException {
		
		// Every activity call in this class goes through here, so callers must handle a detached
		// fragment.
		if(getActivity() == null) {
			throw new FragmentDetachedException("Fragment is detached!");
		}

		return ((MainActivity) getActivity());
	}
	
	public abstract ItvFragmentType getType();
	
	protected abstract View getContentView(ViewGroup content) throws java.lang.InstantiationException;
	
	protected abstract View getTitleView(ViewGroup title) throws java.lang.InstantiationException;

	public boolean isFullscreen() throws FragmentDetachedException {
		
		return getMainActivity().isFragmentFullscreen();
	}

	public void notifyDataChanged(AbsDataManager manager, ItvCommonObject root) {
		return;
	}
	
	public abstract Bundle saveSettings();
	
	public abstract void restoreState(Bundle fragmentSettings);
	
	public Bundle saveState() {
		// By default the saved state is the same as the settings bundle.
		return saveSettings();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// parentList may be null or empty for a fragment built outside the factory methods, or
		// from an empty list; the log line then shows null here and in onPause and onStop.
		ItvLog.d(TAG, getClass().getSimpleName() + " instance " + this.toString() + " on " + (parentList != null && !parentList.isEmpty() ? parentList.get(0).getTitle() : null) + " resuming...");
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		ItvLog.d(TAG, getClass().getSimpleName() + " instance " + this.toString() + " on " + (parentList != null && !parentList.isEmpty() ? parentList.get(0).getTitle() : null) + " pausing...");
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		ItvLog.d(TAG, getClass().getSimpleName() + " instance " + this.toString() + " on " + (parentList != null && !parentList.isEmpty() ? parentList.get(0).getTitle() : null) + " stopping...");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The menu is left untouched until the edge manager exists.
		if(!ItvFusionApp.isInstantiated(ItvEdgeManager.class)) return;
		
		try {		
			// Removing the item first prevents a duplicate search entry when the menu is rebuilt.
			menu.removeItem(R.id.menu_search);
			
			// Creates the search manager on first use so that the searchability check below can
			// run.
			if (!ItvFusionApp.isInstantiated(SearchDataManager.class)) SearchDataManager.instantiate((ItvFusionApp) getActivity().getApplication());
			if (ItvFusionApp.getInstance(SearchDataManager.class).isAnySearchable(rootList)) {
				ItvLog.d(TAG, "ADDING SEARCH MENU");
				inflater.inflate(R.menu.search_menu_addon, menu);
	
	        	searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
	        	searchView.setIconifiedByDefault(true);

				searchView.setMaxWidth(200);
	
				searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					public void onFocusChange(View v, boolean hasFocus) {
						ItvLog.d(TAG, "onFocusChange called, hasFocus: " + hasFocus);
					}
				});
				
				searchView.setOnCloseListener(new SearchView.OnCloseListener() {
					
					public boolean onClose() {
						ItvLog.d(TAG, "onClose called");
						InputMethodManager imm = (InputMethodManager) searchView.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
						// The listener is removed while iconifying because setIconified(true)
						// triggers the close listener again, which would re-enter this method. It
						// is reattached afterwards.
						searchView.setOnCloseListener(null);
						searchView.setIconified(true);
						searchView.setOnCloseListener(this);
						return true;
					}
				});
				
				searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
					
					public void onFocusChange(View v, boolean hasFocus) {
						ItvLog.d(TAG, "onQueryTextFocusChange called, hasFocus: " + hasFocus);
						try {
							// Losing focus hides the keyboard. Gaining focus while expanded
							// forwards the search item to the activity and switches to fullscreen
							// if the fragment is not already fullscreen.
							if(!hasFocus && searchView.getContext() != null) {
								InputMethodManager imm = (InputMethodManager) searchView.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
							} else {
									//call the way we get here from the root menu
									if (!searchView.isIconified()) {
									getMainActivity().onOptionsItemSelected(menu.findItem(R.id.menu_search));
									if(!isFullscreen()) switchSize();
									} 
							}
						} catch (FragmentDetachedException e) {
							ItvLog.e(TAG, e.getMessage());
						}
					}
				});
				
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					
					public boolean onQueryTextSubmit(String text) {
						// exec starts the search without waiting for it, so the analytics and
						// keyboard steps below run before results arrive.
						new Search().exec(text);
						try {
							MainActivity mainActivity = getMainActivity();
							mainActivity.getAnalyticsListener().onSearch(mainActivity.getRootFragmentType().ordinal(), text);
							InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
							searchView.clearFocus();
							// Making the view unfocusable stops it from regaining focus right away
							// and reopening the keyboard.
							searchView.setFocusable(false);
						} catch (FragmentDetachedException e) {
							ItvLog.e(TAG, e.getMessage());
						}
						return true;
					}
					
					public boolean onQueryTextChange(String newText) {
						// Returning true handles each keystroke with no action, so searching
						// happens only on submit.
						return true;
					}
				});
				
			}
			super.onCreateOptionsMenu(menu, inflater);
		} catch (java.lang.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
	}
	
	/**
	 * Runs a search over rootList: shows a progress dialog, searches in doInBackground, then
	 * presents the results.
	 */
	public class Search extends ParallelTask<String, Void, Void> {
			
		ProgressDialog searching = null;
		SearchDataManager manager = null;
		
		@Override
		protected void onPreExecute() {
			
			try {
				// The two false arguments make the dialog determinate and not cancelable by the
				// user. It is skipped if the fragment is detached.
				searching = ProgressDialog.show(getMainActivity().getContextWrapper(), getString(R.string.search_footer), getString(R.string.purchase_dialog_message), false, false);
			} catch (FragmentDetachedException e) {
				ItvLog.w(TAG, e.toString());
			}
			try {
				manager = ItvFusionApp.getInstance(SearchDataManager.class);
			} catch (java.lang.InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
		
		@Override
		protected Void doInBackground(String... query) {
			
			try {
				// query[0] is the text passed to exec; results are kept by the manager rather than
				// returned.
				manager.search(query[0], rootList);
			} catch (java.lang.InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			if(searching != null) searching.dismiss();
			// A null manager means the lookup in onPreExecute failed, so no results are presented.
			if(manager != null) {
				try {
					if(getType() != ItvFragmentType.SEARCH) {
						
						// Any other fragment type opens a new search fragment with the same roots
						// as its parent list.
						getMainActivity().presentFragment(newInstance(SearchFragment.class, rootList), true);
					} else {
						
						View layout = getView();
						if(layout != null) {
							
							// The fragment is already the search fragment, so it rebuilds its own
							// content and title views in place.
							presentView(layout);
						} else {
							
							ItvLog.e(TAG, "search completed, but the search fragment returned null view!");
						}
					}
				} catch (FragmentDetachedException e) {
					ItvLog.w(TAG, e.toString());
				}
			}
		}
	}
	
	protected void previewDetails(CommonInfo itvObject) throws FragmentDetachedException {
		
		getMainActivity().previewDetails(itvObject);
	}
	
	public void notifyParentalLockChanged() {
		postRefresh();
	}

	/**
	 * Both new views are built before the containers are cleared. If either builder throws, the
	 * old views stay on screen.
	 */
	protected final void presentView(View layout) {

		ViewGroup content = (ViewGroup) layout.findViewById(R.id.content);
		ViewGroup title = (ViewGroup) layout.findViewById(R.id.title);
		if(content != null && title != null)
		{
			try {
				View contentView = getContentView(content);
				View titleView = getTitleView(title);

				content.removeAllViews();
				title.removeAllViews();

				content.addView(contentView);
				// The title view's own layout params are reused, so its sizing comes from the
				// subclass.
				title.addView(titleView, titleView.getLayoutParams());
			}catch(java.lang.InstantiationException e){}
		}
		
	}

}
