package com.vallenex.android.interfaces;

import java.util.ArrayList;

/**
 * A recording item with children
 *
 */
public interface UIRecItem extends RecItem {

	/**
	 * 
	 * @param child Child program
	 */
    void addChild(UIRecItem child);

	/**
	 * 
	 * @return true if there is at least one unvalidated child
	 */
	boolean hasChildren();

	/**
	 * 
	 * @return list of all children
	 */
    ArrayList<UIRecItem> getRecChildren();

	/**
	 * 
	 * @return true if the item is scheduled at current moment
	 */
	boolean isCurrentTask();

	/**
	 * True for the parent task that groups child recordings.
	 */
	boolean isMasterTask();

	/**
	 * True when the item is treated as a single recording even though it belongs to a series.
	 */
	boolean isForcedToSingle();

	/**
	 * True when this task is the master of the given item.
	 */
	boolean isMasterFor(RecItem item);

	/**
	 * For a grouped item, restriction may depend on its children.
	 */
	@Override
	boolean isRestricted();
	
}
