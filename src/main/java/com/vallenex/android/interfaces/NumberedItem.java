package com.vallenex.android.interfaces;

public interface NumberedItem {

	/**
	 * 
	 * @return number of the episode
	 */
	public int getNumber();
	
	/**
	 * 
	 * @return the number as a string, padded with zeros if needed
	 */
	public String getNumberAsString(String prefix, int minChars);
	
}
