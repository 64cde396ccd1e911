package com.ibm.cics.core.connections;

/**
 * setConnectionCategory affects only operations made after it, so call it before showState when
 * the category matters.
 */
public interface IConnectionStateViewer {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor Ltd. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; //$NON-NLS-1$

	/**
	 * Open a state viewer on the specified connection state
	 *
	 * @param connectionState
	 *            The state to view
	 */
	public void showState(IConnectionState connectionState);

	/**
	 * Directs the viewer to use the specified connection category in any subsequent operations that
	 * require it.
	 *
	 * @param connectionCategoryID
	 *            ID of the connection category
	 */
	public void setConnectionCategory(String connectionCategoryID);

}
