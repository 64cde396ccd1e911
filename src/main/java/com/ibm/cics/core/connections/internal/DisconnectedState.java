/*
 * Disconnected state of a connection profile, whose name and id come from that profile. It gives
 * the disconnected message for both normal and menu text. Its image depends on whether the profile
 * is marked secure, and it always adds a disconnected overlay.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConfigurationUtils;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.IConnectionState;

import org.eclipse.swt.graphics.Image;

/**
 * Represents the disconnected state of a {@link ConnectionProfile}
 *
 */
public class DisconnectedState implements IConnectionState {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2011, 2015 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$ 
	
	/**
	 * Supplies the name, id and secure hint that this state reports.
	 */
	private final ConnectionProfile configuration;

	/**
	 * Creates a new {@link IConnectionState}
	 * 
	 * @param configuration the configuration for this state.
	 */
	public DisconnectedState(ConnectionProfile configuration) { 
		this.configuration = configuration;
	}
	
	public String getName() {
		return configuration.getName();
	}

	public String getMessage() {
		return Messages.IZE0103I_disconnected;
	}
	
	public String getMenuMessage() {
		// Subclasses that override getMessage also change the menu text through this call.
		return getMessage();
	}

	public String toString() { 
		return "DISCONNECTED"; //$NON-NLS-1$
	}

	public Image getImage() {
		// A secure hint on the profile picks the secure variant of the inactive image; any other
		// profile gets the plain one.
		if(ConfigurationUtils.isSecureHint(configuration)) {
			return ConnectionsImages.getImage("IN_ACTIVE_SECURE_CONNECTION"); //$NON-NLS-1$
		}
		
		return ConnectionsImages.getImage("IN_ACTIVE_CONNECTION"); //$NON-NLS-1$
	}
	

	public Image getOverlayImage() {
		return ConnectionsImages.getImage("DISCONNECTED_OVERLAY"); //$NON-NLS-1$
	}

	public String getID() {
		return configuration.getId();
	}

	public ConnectionProfile getConnectionProfile() {
		return configuration;
	}

}
