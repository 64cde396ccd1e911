/*
 * Single-method callback told the new active connection category name, registered and removed
 * through the add and remove methods of IActiveConnectionCategoryService.
 */
package com.ibm.cics.core.connections;

public interface IActiveConnectionCategoryListener {
	
	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	/**
	 * Inform listeners that the active connection category has changed
	 */
	public abstract void currentConnectionCategory(String category);
}
