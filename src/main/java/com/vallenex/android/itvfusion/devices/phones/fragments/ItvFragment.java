package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for phone fragments: holds the parent object or list the content branches from, keeps the
 * action bar and fullscreen state in step with MainActivity, and rebuilds its content on refresh.
 */
public abstract class ItvFragment<T> extends Fragment {

    private static final String TAG = ItvFragment.class.getSimpleName();
	
	protected String actionBarTitle;
	protected String appTitle;
	private List<T> parentList;
	private T parentObject;
	/**
	 * Starts true, so a fragment shown for the first time forces fullscreen; afterwards it holds
	 * the mode recorded when the fragment was last hidden.
	 */
	private boolean fullscreen = true;
	
	private boolean addAnalyticsNavigationEvents = false;

    protected ItvFragment() {}
	
	/**
     * Creates new instance of the class of fragment passed as first parameter
     * @param _class - the class of fragment that must be instantiated
     * @param parentList - the list of parent objects (as passed to new fragment object via setRootList())
     * @return the new instance 
     */
	public final static <T> ItvFragment<T> newInstance(Class<? extends ItvFragment<T>> _class, List<T> parentList) {
		// Returns null when reflection fails, so callers must check the result.
		ItvFragment<T> instance = null;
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
	 * Creates new instance of the class of fragment passed as first parameter
	 * @param _class - the class of fragment that must be instantiated
	 * @param parent - the parent object (as passed to new fragment object via setRootObject())
	 * @return the new instance 
	 */
	public final static <T> ItvFragment<T> newInstance(Class<? extends ItvFragment<T>> _class, T parent) {
		ItvFragment<T> instance = null;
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
	
	private final static <T> ItvFragment<T> newInstance(Class<? extends ItvFragment<T>> _class) throws java.lang.InstantiationException, IllegalAccessException {
		// Needs a public no-argument constructor on the concrete subclass, otherwise an exception
		// is thrown and logged and null is returned.
		return _class.newInstance();
	}
	
	
	/**
	 * Sets the list of parent objects the fragment branches from and clears the single parent object.
	 * @param parentList the parent list the fragment must be set for
	 */
	protected final void setRootList(List<T> parentList) throws java.lang.InstantiationException {
		// Clearing the single parent keeps getParentObject null whenever the root was given as a
		// list.
		parentObject = null;
		this.parentList = parentList;
	}

	/**
	 * Sets a single object as the root for the list of child objects to be displayed by the fragment.
	 * The parent list becomes a one-element list holding this object.
	 * @param parentObject the object that will be "branched" on selection of some child object
	 */
	protected final void setRootObject(T parentObject) throws java.lang.InstantiationException {
		ArrayList<T> list = new ArrayList<T>(1); list.add(parentObject);
		setRootList(list);
		// Must come after setRootList, which would otherwise null out the parent object again.
		this.parentObject = parentObject;
	}
	
	public List<T> getParentList() {
		return parentList;
	}
	
	public T getParentObject() {
		return parentObject;
	}
	
	/**
	 * Sets the new title to be displayed in action bar.
	 * Use <b>null</b> to show default main title
	 * @param newActionBarTitle the action bar title to set
	 * @return self
	 */
	public ItvFragment<T> setActionBarTitle(String newActionBarTitle) {
		actionBarTitle = newActionBarTitle;
		try {
			if (actionBarTitle != null)
				getMainActivity().getActionBar().setTitle(actionBarTitle);
			else
				getMainActivity().getActionBar().setTitle(R.string.app_name);
		} catch (FragmentDetachedException e) {
			ItvLog.w(TAG, e.toString());
		}
		return this;
	}
	
	/**
	 * Sets whether the fragment reports navigation events to analytics when destroyed.
	 * @param newEnabledStatus true to report navigation events
	 * @return self
	 */
	public ItvFragment<T> setAnalyticsNavigationEnabled(boolean newEnabledStatus) {
		addAnalyticsNavigationEvents = newEnabledStatus;
		return this;
	}
	
	public void startPlaybackOf(CommonInfo playableObj) throws FragmentDetachedException {
		getMainActivity().startPlaybackOf(playableObj, false);
	}
	
	public void startPlaybackOf(CommonInfo playableObj, boolean force) throws FragmentDetachedException {
		getMainActivity().startPlaybackOf(playableObj, false, force);
	}

	public void startPlaybackOf(CommonInfo playableObj, int playtime) throws FragmentDetachedException {
		getMainActivity().startPlaybackOf(playableObj, false, true, playtime);
	}
	
	public void notifyPlaybackChanged(CommonInfo playableObj) {
		refresh();
	}
	
	public void setPlayableObject(CommonInfo playableOBject) {
		refresh();
	}
	
	public void notifyLayoutChanged(boolean fullscreen) {
		// Each lookup can fail while the view is detached or has no controller, and the method
		// then quietly does nothing.
		View v = getView();
		if (v == null)
			return;
		else {
			LinearLayout fragmentController = (LinearLayout)getView().findViewById(R.id.fragment_controller);
			if (fragmentController == null)
				return;
			else {
				// The fullscreen toggle is assumed to be the first child of the fragment
				// controller.
				ImageView iv = (ImageView)fragmentController.getChildAt(0);
				if (iv == null)
					return;
				else {
					if (!fullscreen)
						iv.setImageResource(R.drawable.btn_fullscreen_up);
					else
						iv.setImageResource(R.drawable.btn_fullscreen_dn);
				}
			}
		}
	}
	
	public void notifyShrinkStarted() {};
	public void notifyExpandStarted() {};
	
	public boolean isAnalyticsNavigationEnabled() {
		return addAnalyticsNavigationEvents;
	}
	
	/**
	 * Throws NullPointerException if called before the view exists, and ClassCastException if the
	 * root is not a FragmentLayout.
	 */
	public void setSizeChangedListener(SizeChangedListener sizeChangedListener) {
		((FragmentLayout)getView()).setSizeChangedListener(sizeChangedListener);
	}
	
	public void switchSize() throws FragmentDetachedException {
		getMainActivity().switchFragmentSize();
	}
	
	/**
	 * Any call that needs the activity goes through here so a detached fragment gives a checked
	 * exception rather than a null.
	 */
	public MainActivity getMainActivity() throws FragmentDetachedException {
		if (getActivity() == null) {
			throw new FragmentDetachedException("Fragment is detached!");
		} else {
			return (MainActivity)getActivity();
		}
	}
	
	public boolean isFullscreen() throws FragmentDetachedException {
		return getMainActivity().isFragmentFullscreen();
	}
	
	public void setNavigationUpEnabled(String upTitle) throws FragmentDetachedException {
		getMainActivity().setNavigationUpEnabled(upTitle);
	}
	
	public void setNavigationUpDisabled() throws FragmentDetachedException {
		getMainActivity().setNavigationUpDisabled();
	}
	
	public abstract void restoreState(Bundle icicle);
	public abstract Bundle saveSettings();
	
	public Bundle saveState() {return saveSettings();}
	
	@Override
	public void onPause() {
		ItvLog.d(TAG, getClass().getSimpleName() + " pausing");
		super.onPause();
		// The current fullscreen mode is recorded before saving so that onFragmentShown can
		// restore it later.
		onFragmentHidden();
		saveState();
	}
	
	@Override
	public void onStart() {
		ItvLog.d(TAG, getClass().getSimpleName() + " starting");
		super.onStart();
		try {
			onFragmentShown();
		} catch (FragmentDetachedException e) {
			ItvLog.w(TAG, e.toString());
		}
	}
	
	@Override
	public void onDestroy() {
		ItvLog.d(TAG, getClass().getSimpleName() + " destroyed");
		try {
			// This can only be reported while still attached; after detach it is only logged.
			getMainActivity().notifyFragmentDestroyed(getType(), isAnalyticsNavigationEnabled());
		} catch (FragmentDetachedException e) {
			ItvLog.e(TAG, e.getMessage());
		}
		super.onDestroy();
	}
	
	public void notifyPlayableUpdated() {
		refresh(); 
	}
	
	public void notifyParentalLockChanged() {
		refresh();
	}
	
	public void notifyDataChanged(AbsDataManager dataManager, ItvCommonObject updatedObject) {}
	
	protected void onCommError() throws FragmentDetachedException {
		if (getView() != null) {
			((FrameLayout)getView().findViewById(R.id.content)).removeAllViews();
			((FrameLayout)getView().findViewById(R.id.content)).addView(
					LayoutInflater.from(getMainActivity()).inflate(R.layout.comm_error, (FrameLayout)getView().findViewById(R.id.content), false));
		}
	}
	
	protected final void presentView(View view) {
		ViewGroup contentContainer = (ViewGroup)view.findViewById(R.id.content);
		ViewGroup titleContainer = (ViewGroup)view.findViewById(R.id.title);
		try {
			if (contentContainer != null && titleContainer != null) {
				// Both views are built before the old ones are removed, so if getContentView or
				// getTitleView throws, the current content stays in place.
				View contentView = getContentView(contentContainer);
				View titleView = getTitleView(titleContainer);
				contentContainer.removeAllViews();
				titleContainer.removeAllViews();
				contentContainer.addView(contentView);
				// A null title view hides the whole controller bar, including the fullscreen
				// toggle.
				if (titleView != null) {
					view.findViewById(R.id.fragment_controller).setVisibility(View.VISIBLE);
					titleContainer.addView(titleView);
				} else {
					view.findViewById(R.id.fragment_controller).setVisibility(View.GONE);
				}
			}
		} catch (java.lang.InstantiationException e) {}
	}
	
	protected void refresh() {
		View v = getView();
		if (v != null) {
			presentView(v);
		}
	}
	
	public final void postRefresh() {
		View v = getView();
		if (v != null) {
			// Deferred to the view's message queue so the rebuild runs after the current layout or
			// callback pass.
			v.post(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}
	
	protected boolean isHomeEnabled() { return true; }
	
	public void onFragmentShown() throws FragmentDetachedException {
		// Fullscreen mode is switched instantly only when it differs from the mode recorded for
		// this fragment.
		if (fullscreen && !isFullscreen()) {
			getMainActivity().setInstantFullscreen();
		} else if (!fullscreen && isFullscreen()) {
    		getMainActivity().setInstantHalfscreen();
    	}
		getMainActivity().getActionBar().setHomeButtonEnabled(isHomeEnabled());
		getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(isHomeEnabled());
		if (actionBarTitle != null)
			getMainActivity().getActionBar().setTitle(actionBarTitle);
		else
			getMainActivity().getActionBar().setTitle(R.string.app_name);
		refresh();
	}
	
	public void onFragmentHidden() {
		try {
			fullscreen = getMainActivity().isFragmentFullscreen();
		} catch (FragmentDetachedException e) {
			ItvLog.e(TAG, e.getMessage());
		}
	}
	
	protected abstract View getContentView(ViewGroup container) throws java.lang.InstantiationException;
	protected abstract View getTitleView(ViewGroup container) throws java.lang.InstantiationException;
	public abstract ItvFragmentType getType();
	
}
