package com.ibm.cics.core.connections;

/**
 * Tracks the currently selected connection category and tells registered listeners when it
 * changes. Each listener is dropped with the matching remove call.
 */
public interface IActiveConnectionCategoryService {
	
	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	

	/**
	 * Add a listener for this event bus
	 * @param listener
	 */
	public abstract void addActiveConnectionCategoryListener(IActiveConnectionCategoryListener listener);
	
	/**
	 * Remove a listener for this event bus
	 * @param listener
	 */
	public abstract void removeActiveConnectionCategoryListener(IActiveConnectionCategoryListener listener);
	
	/**
	 * @return the currently selected connection category
	 */
	public abstract String getActiveConnectionCategory();
	
}
