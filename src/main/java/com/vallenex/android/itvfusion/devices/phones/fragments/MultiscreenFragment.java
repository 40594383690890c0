/*
 * Shows a list of screen devices and lets the user pick one as the companion device. onCreateView
 * inflates the layout, applies the branding background, sets the size-controller image from the
 * fullscreen state and passes the layout to presentView. getContentView builds the ListView and
 * its ItvScreenAdapter. It also registers this fragment with StbManager so that screens added or
 * removed later are applied to that same adapter. A row click stores the row's tag as the
 * companion device and then dismisses the fragment.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.ItvScreenAdapter;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class MultiscreenFragment extends ItvFragment<ItvScreenDevice> implements AdapterView.OnItemClickListener, OnItvScreenChangeListener {
    
    private static final String TAG = MultiscreenFragment.class.getSimpleName();
    
    private ListView mseList;
	private ItvScreenAdapter mAdapter;

	@Override
	public Bundle saveSettings() {
		// No settings are kept for this screen, so callers always receive null.
		return null;
	}
	
	@Override
	public void restoreState(Bundle settings) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final FragmentLayout multiscreenFragment = (FragmentLayout) inflater.inflate(R.layout.remote_fragment, container, false);
        
        try {
            // Only a value other than -1 is applied. With -1 the inflated layout keeps its own
            // background.
            int background = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
            if (background != -1) {
                multiscreenFragment.setBackgroundColor(background);
            }
        } catch (java.lang.InstantiationException e) {
            // If the branding manager cannot be obtained, the error is only logged and the view is
            // still built and presented.
            ItvLog.e(TAG, e.toString());
        }
        try {
			// The image shows whether the fragment is currently fullscreen. If the fragment is
			// detached, the inflated default image stays.
			if (isFullscreen()) {
				((ImageView) multiscreenFragment.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
			}
			else {
				((ImageView) multiscreenFragment.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
			}
		} catch (FragmentDetachedException e) {
			ItvLog.e(TAG, e.getMessage());
		}
		
		presentView(multiscreenFragment);
		return multiscreenFragment;
	}

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Turns on the up arrow in the action bar. When the fragment is detached this is
            // skipped and only logged.
            getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.MULTISCREEN;
	}
    
    @Override
    public Bundle saveState() {
        return null;
    }
    
    @Override
    public View getContentView(ViewGroup root) throws java.lang.InstantiationException {
    	mseList = new ListView(getActivity());
    	mseList.setOnItemClickListener(this);


		List<ItvScreenDevice> mseDevices;
		try {
			// The main activity's device list is preferred. When the fragment is detached, the
			// list handed in as the parent list is used instead.
			mseDevices = getMainActivity().getMseDevices();
		} catch (FragmentDetachedException e) {
			mseDevices = getParentList();
		}
    	mAdapter = new ItvScreenAdapter(getActivity(), R.layout.itv_screen, mseDevices);
        mseList.setAdapter(mAdapter);
		// Without a StbManager instance no listener is registered, so the list stays as first
		// loaded and later screen changes are not shown.
		if(StbManager.getInstance()!=null){
			StbManager.getInstance().setOnItvScreenChangeListener(this);
		}

    	return mseList;
    }
    
    @Override
    public View getTitleView(ViewGroup root) throws Fragment.InstantiationException {
    	return null;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			// The tapped row's view tag is used as the chosen device. The fragment is dismissed
			// only after the device has been set, and a detached fragment ignores the click
			// silently.
			getMainActivity().setCompanionDevice((ItvScreenDevice)v.getTag());
			getMainActivity().dismissFragment();
		} catch (FragmentDetachedException f) {}
	}

	@Override
	public void itvScreenAdded(ItvScreenDevice itvScreen) {
		// Events that arrive before getContentView has created the adapter are dropped rather than
		// queued.
		if (mAdapter != null) {
			ItvLog.d(TAG, "adding " + itvScreen.toString());
			mAdapter.add(itvScreen);
		}
	}

	@Override
	public void itvScreenRemoved(ItvScreenDevice itvScreen) {
		if (mAdapter != null) {
			ItvLog.d(TAG, "removing " + itvScreen.toString());
			mAdapter.remove(itvScreen);
		}
	}

	@Override
	public void itvScreenListUpdated(ItvScreenDevice[] listArray) {
		try {
			// A full list update is forwarded to the main activity and is not applied to this
			// fragment's adapter.
			getMainActivity().onMultiscreenUpdate(listArray);
		} catch (FragmentDetachedException e) {
			e.printStackTrace();
		}
	}
}
