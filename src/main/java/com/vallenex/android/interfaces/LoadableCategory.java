package com.vallenex.android.interfaces;

import com.vallenex.android.ItvList;
import com.vallenex.android.throwables.EdgeCommException;

import java.io.IOException;

/**
 * 
 * Behavior for loadable content categories
 *
 */
public interface LoadableCategory{

	/**
	 * 
	 * @return All loaded child items - the behavior of this method will vary depending on the implementation and its limitations. 
	 * This may mean that this list will return all playables that are loaded, which may not be the whole category
	 */
	ItvList<? extends CommonInfo> getCategory(CommonInfo category, boolean sort);

    /**
     * Returns the direct and nested subcategories of the given category.
     */
    ItvList<CommonInfo> getAllSubCategories(CommonInfo category);

	/**
	 * Returns only the playable items of the category, sorted when sort is true.
	 */
	ItvList<? extends CommonInfo> getCategoryPlayables(CommonInfo category, boolean sort);

	/**
	 * @return true if no more items can be loaded for this category
	 */
	boolean isEndOfCategoryReached(CommonInfo category);

	/**
	 * @return true if this object has no parent category
	 */
	boolean isRootCategory(CommonInfo category);

	/**
	 * Loads the children of a category from the backend. Only after this can getCategory return
	 * them.
	 */
	void loadSubCategory(CommonInfo category) throws EdgeCommException, IOException, InstantiationException;

	/**
	 * This will load the additional items in the case of category being paginated
	 * @return additional playables loaded
	 */
	ItvList<CommonInfo> getNextPage(CommonInfo category) throws EdgeCommException, IOException, InstantiationException;
}
