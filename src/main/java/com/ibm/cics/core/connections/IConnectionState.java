package com.ibm.cics.core.connections;

import org.eclipse.swt.graphics.Image;

/**
 * State of one connection as shown in the UI. Both image getters return SWT Image objects, and
 * getConnectionProfile links the state back to its profile.
 */
public interface IConnectionState {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor Ltd. 2011, 2015 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; //$NON-NLS-1$

	/**
	 * @return ID associated with the state.
	 */
	String getID();

	/**
	 * @return name of the state in question
	 */
	String getName();

	/**
	 * @return message associated with the state.
	 */
	String getMessage();

	/**
	 * Retrieve the main image associated with this state.
	 *
	 * @return state image.
	 */
	Image getImage();

	/**
	 * Image to be placed as an overlay.
	 *
	 * @return the overlay image
	 */
	Image getOverlayImage();


	/**
	 * Message to be displayed on a menu.
	 *
	 * @return menu message.
	 */
	String getMenuMessage();

	/**
	 * Retrieve the connection profile object associated
	 *
	 * @return connection profile object
	 */
	ConnectionProfile getConnectionProfile();
}
