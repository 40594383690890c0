package com.vallenex.android.itvfusion.devices.shared.interfaces;

/**
 * Told when a fragment's root layout changes size.
 */
public interface SizeChangedListener {

	/**
	 * Arguments follow View.onSizeChanged: the new width and height come first, then the old ones.
	 */
	void onSizeChanged(int w, int h, int oldw, int oldh);

}
