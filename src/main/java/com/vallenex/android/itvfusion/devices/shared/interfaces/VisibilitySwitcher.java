package com.vallenex.android.itvfusion.devices.shared.interfaces;

/**
 * A view that an overlay shows and hides along with itself.
 */
public interface VisibilitySwitcher {

	/**
	 * Called alongside the overlay's own show and hide.
	 */
	void show();

	void hide();

}
