/*
 * Binds a list of ItvScreenDevice objects to rows inflated from the layout given to the
 * constructor, showing each device's name and icon. The device that the hosting MainActivity
 * reports as its companion gets its highlighted icon instead.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class ItvScreenAdapter extends ArrayAdapter<ItvScreenDevice> {
	
	private static final String TAG = ItvScreenAdapter.class.getSimpleName();

	private int resId;

	public ItvScreenAdapter(Context context, int resource, List<ItvScreenDevice> objects) {
		super(context, resource, objects);
		resId = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItvScreenDevice itvDevice = getItem(position);
		
		ItvLog.d(TAG, "Getting view for " + itvDevice.getName());
		
		View itvScreen = convertView;
		if(null == itvScreen) {
			LayoutInflater lInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row is inflated without a parent. Recycled rows are reused as they are and fully
			// rebound below.
			itvScreen = lInflater.inflate(resId, null);
		}
		
		// The adapter's context must be a MainActivity, or this cast throws ClassCastException.
		ItvScreenDevice companion = ((MainActivity) getContext()).getCompanionDevice();
		
		if(itvDevice.equals(companion) ) {
			ItvLog.d(TAG, "it's companion");
			((ImageView)itvScreen.findViewById(R.id.itv_screen_icon)).setImageResource(itvDevice.getHighlightedIconRes());
		} else {
			((ImageView)itvScreen.findViewById(R.id.itv_screen_icon)).setImageResource(itvDevice.getIconRes());
		}
		((TextView) itvScreen.findViewById(R.id.itv_screen_name)).setText(itvDevice.getName());
		// The device is stored on the row so that code receiving the row can read which device it
		// shows.
		itvScreen.setTag(itvDevice);
		
		return itvScreen;
	}
	
	/**
	 * Copies the current items into a new array in adapter order; an empty adapter gives a
	 * zero-length array.
	 */
	public ItvScreenDevice[] getAllDevices() {
		int count = getCount();
		ItvScreenDevice[] result = new ItvScreenDevice[count];
		for(int i = 0; i < count; ++i) {
			result[i] = getItem(i);
		}
		return result;
	}
}
