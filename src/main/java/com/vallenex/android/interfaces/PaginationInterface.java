package com.vallenex.android.interfaces;

import com.vallenex.android.ItvRootObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.throwables.EdgeCommException;

import org.json.JSONArray;

/**
 * 
 * Limitations for pagination in search
 *
 */
public interface PaginationInterface {
	
	/**
	 * 	 
	 * @param method Search method to request
	 * @param parent Parent object for this call
	 * @return next page of search results
	 * @throws EdgeCommException 
	 */
	JSONArray getNextSearchPage(String method,ItvRootObject parent) throws EdgeCommException;
	/**
	 * Resets the paging state before a new search starts, using pageData.
	 */
	boolean resetPagingForSearch(ItvRootObject pageData);
	/**
	 * Builds the query suffix that requests limit items per page.
	 */
	String getPagingPostfix(Integer limit); 
	/**
	 * Number of items requested per search page.
	 */
	int REQUEST_PAGE_SIZE = 50;
	/**
	 * Only these object types take part in search paging.
	 */
	ItvObjectType[] SEARCHABLE_TYPES = new ItvObjectType[]{ItvObjectType.VOD,
            ItvObjectType.LIVE_TV,ItvObjectType.RECORDING};
	/**
	 * type is an Integer, so it may be null.
	 */
	public String getSearchPostfix(final String query ,final Integer type);
}
