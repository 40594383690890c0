package com.vallenex.android.interfaces;

import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ItvObjectType;

/**
 * 
 * Objects that can be restricted by parental control
 *
 */
public interface ParentalyRestricted {
    /**
     * Retrieves the response object that was returned by the Backoffice on the parental check request
     * if this object supports it.<br>
     * Otherwise null is returned
     *
     * @return The response object, or null if one doesn't exist
     */
    ParentalControlManager.Response getParentalResponseObject();

	/**
	 * True for adult content, independent of the parental check response.
	 */
	boolean isAdult();
	
	/**
	 * Combines the parental control state into a single check on whether access is blocked.
	 */
	boolean isRestricted();
	
	/**
	 * The rating data used by parental control checks.
	 */
	ParentalControlManager.AssetParentalData getRatingData();

    /**
     * Also declared in CommonInfo, which keeps one getType signature across both hierarchies.
     */
    ItvObjectType getType();
}
