/*
 * Supplies the rows of a navigation drop-down from a list of icon-and-title items. The closed
 * spinner and its open list share one row layout, built in getItemView. The list given to the
 * constructor is held and read directly, not copied.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;

import java.util.ArrayList;

/**
 * Adapter of the action bar's list navigation; each row shows the item's icon and title.
 */
public class TitleNavigationAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SpinnerNavItem> spinnerNavItem;

	public TitleNavigationAdapter(Context context, ArrayList<SpinnerNavItem> spinnerNavItem) {
		this.context = context;
		this.spinnerNavItem = spinnerNavItem;
	}

	@Override
	public int getCount() {
		return spinnerNavItem.size();
	}

	@Override
	public SpinnerNavItem getItem(int position) {
		return spinnerNavItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids change if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent);
	}

	private View getItemView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and a new one is inflated only when none is offered.
		if (convertView == null) {
			// The parent is passed with attachToRoot false, so the row gets layout params from the
			// parent without being added to it.
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_title_navigation, parent, false);
		}
		// The icon and title are resource ids, set directly on the row's views.
		SpinnerNavItem item = getItem(position);
		((ImageView) convertView.findViewById(R.id.imgIcon)).setImageResource(item.getIcon());
		((TextView) convertView.findViewById(R.id.txtTitle)).setText(item.getTitle());
		return convertView;
	}
}
