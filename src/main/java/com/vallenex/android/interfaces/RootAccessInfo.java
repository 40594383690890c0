package com.vallenex.android.interfaces;

/**
 * Access paths that a root object (e.g. Live TV or VOD) gives for its content.
 *
 */
public interface RootAccessInfo {
	/**
	 * @return path for retrieving bulk info of the items
	 */
	String getItemBulk();

	/**
	 * @return path for retrieving the list in bulk
	 */
	String getListBulk();

	/**
	 * @return path for searching in this root
	 */
	String getSearch();

	/**
	 * @return true if this root can be searched
	 */
	boolean isSearchable();
}
