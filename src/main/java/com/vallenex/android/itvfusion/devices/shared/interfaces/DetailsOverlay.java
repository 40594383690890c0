package com.vallenex.android.itvfusion.devices.shared.interfaces;

import com.vallenex.android.interfaces.VideoDetails;

/**
 * Shows a video's details and can be cleared.
 */
public interface DetailsOverlay {

	// clears the details container
	void clear();
	
	// method to receive the detailed information for the asset
	void onDetailsUpdated(VideoDetails detailsData);
	
}
