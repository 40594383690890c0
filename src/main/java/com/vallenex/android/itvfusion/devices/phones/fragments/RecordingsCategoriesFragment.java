/*
 * Offers four sort choices for recordings and then opens a RecordingsFragment sorted by the chosen
 * one. onCreateView inflates the screen, applies the branding background, wires the size button to
 * switchSize and sets its image from the fullscreen state. getContentView inflates the four sort
 * rows with this fragment as their shared click listener and tints their labels with the branding
 * title colour. onClick writes the chosen sort type into the shared ItvRecordingsRoot parent
 * object and passes that same object to the new fragment, which reads the sort type from it when
 * its view is created.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.remotescheduler.ItvRecordingsRoot;
import com.vallenex.android.utils.ItvLog;

public class RecordingsCategoriesFragment extends ItvFragment<ItvRecordingsRoot> implements View.OnClickListener {

    private static final String TAG = RecordingsCategoriesFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final FragmentLayout recordingsFragment = (FragmentLayout) inflater.inflate(R.layout.recordings_categories, container, false);
        try {
            int background = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
            if (background != -1) {
                recordingsFragment.setBackgroundColor(background);
            }
            // This line sits inside the branding try block. If the branding manager throws, the
            // size button gets no click listener at all, not just no background.
            recordingsFragment.findViewById(R.id.recordings_size_controller).setOnClickListener(sizeChangeClickListener);
        } catch (java.lang.InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        }
        try {
            // Picks the image that shows the current fullscreen state. A detached fragment keeps
            // the inflated image and the failure is only logged.
            if (isFullscreen()) {
                ((ImageView) recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            }
            else {
                ((ImageView) recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
        
        presentView(recordingsFragment);
        
        return recordingsFragment;
    }
    
    @Override
    public void onStart() {
        super.onStart();
		try {
			// Shows the up arrow in the action bar. A detached fragment only logs.
			getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (FragmentDetachedException e) {
			ItvLog.e(TAG, e.toString());
		}
    }

    @Override
	public Bundle saveSettings() {
		return null;
	}

    @Override
    public void restoreState(Bundle settings) {}

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.RECORDINGS;
    }

	@Override
	public View getContentView(ViewGroup root) throws java.lang.InstantiationException {
		// All four sort rows share this fragment as their listener, and onClick tells them apart
		// by view id.
		View ret = LayoutInflater.from(getActivity()).inflate(R.layout.recordings_categories_content, root, false);
		ret.findViewById(R.id.recordings_sort_title).setOnClickListener(this);
		ret.findViewById(R.id.recordings_sort_date).setOnClickListener(this);
		ret.findViewById(R.id.recordings_sort_channel).setOnClickListener(this);
        ret.findViewById(R.id.recordings_sort_device).setOnClickListener(this);
        
        // Unlike onCreateView, this call is not caught, so an InstantiationException from the
        // branding manager leaves getContentView through its throws clause.
        int titleColor = ItvFusionApp.getInstance(BrandingDataManager.class).getTitleTextColor();
        // The labels are tinted only when the title colour is not -1. Otherwise they keep the
        // colours from the layout.
        if (titleColor != -1) {
            ((TextView)ret.findViewById(R.id.recordings_sort_title_text)).setTextColor(titleColor);
            ((TextView)ret.findViewById(R.id.recordings_sort_date_text)).setTextColor(titleColor);
            ((TextView)ret.findViewById(R.id.recordings_sort_channel_text)).setTextColor(titleColor);
            ((TextView)ret.findViewById(R.id.recordings_sort_device_text)).setTextColor(titleColor);
        }
        
		return ret;
	}

    @Override
    public Bundle saveState() {
        // Returns an empty Bundle rather than null, unlike saveSettings.
        return new Bundle();
    }

	@Override
	public View getTitleView(ViewGroup root) {
		return null;
	}

	@Override
	public void onClick(View v) {
		// An id outside the four cases leaves the parent's previous sort type unchanged, but the
		// code below still opens the recordings list.
		switch (v.getId()) {
        case R.id.recordings_sort_title:
            // The sort type is stored on the shared parent object, not in this fragment, because
            // RecordingsFragment reads it from that object in its own onCreateView.
            getParentObject().setSortType(ItvRecordingsRoot.SortCategories.TITLE);
            break;
        case R.id.recordings_sort_date:
            getParentObject().setSortType(ItvRecordingsRoot.SortCategories.DATE);
            break;
        case R.id.recordings_sort_channel:
            getParentObject().setSortType(ItvRecordingsRoot.SortCategories.CHANNEL);
            break;
        case R.id.recordings_sort_device:
            getParentObject().setSortType(ItvRecordingsRoot.SortCategories.DEVICE);
            break;
        }
		
        try {
            // The same parent object is handed to the new fragment, and the sort type's string is
            // passed as the second argument of presentNewFragment. A detached fragment only logs a
            // warning and does not navigate.
            getMainActivity().presentNewFragment(ItvFragment.newInstance(RecordingsFragment.class, getParentObject()).setActionBarTitle(getString(R.string.recordings)), getParentObject().getSortType().toString());
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
	}

    /**
     * Kept as a field so onCreateView can attach it to the size button. A detached fragment only
     * logs instead of switching size.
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
}
