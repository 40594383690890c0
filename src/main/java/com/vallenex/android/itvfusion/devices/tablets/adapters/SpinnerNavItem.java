package com.vallenex.android.itvfusion.devices.tablets.adapters;

/**
 * An entry of the action bar's title drop-down: a string resource and a drawable resource.
 */
public class SpinnerNavItem {

	/**
	 * Both are resource ids, passed straight to setText and setImageResource.
	 */
	private final int title;
	private final int icon;

	public SpinnerNavItem(int title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public int getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}
}
