package com.vallenex.android.interfaces;

/**
 * Behavior for genres
 *
 */
public interface Genre {

	/**
	 * @return Genre of the object, or an empty String
	 */
	String getGenre();

	/**
	 * 
	 * @param g new genre
	 */
	void setGenre(String g);
}
