package com.vallenex.android.interfaces;

/**
 * Allows objects to be purchased.
 *
 */
public interface Purchasable {

	/**
	 * Free items need no purchase, so isPurchased is not relevant to them.
	 */
	public boolean isFree();
	
	/**
	 * Attempts to extract the 'price_for_display' property from an asset. May not be implemented in all overriding classes.
	 * 
	 * @return The price as a String
	 */
	public String getPriceString();
	
	/**
	 * Attempts to extract the 'price_for_display' property from an asset. May not be implemented in all overriding classes.
	 * 
	 * @return The price as a double
	 */
	public double getPrice();
	
	public boolean isPurchased();
	
	/**
	 * Due date of a rental, counted like the other timestamps in this package.
	 */
	public long getDueDate();
	
	/**
	 * Length of the rental period.
	 */
	public int getRentTime();

	/**
	 * Shares its signature with Playable.getPlayableId, so one object can implement both.
	 */
	int getPlayableId();
}
