/*
 * Connection state shown while a connection is in progress. The name and message are the same
 * fixed connecting text, while the ID and profile come from the profile it was built with.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.IConnectionState;

import org.eclipse.swt.graphics.Image;

/**
 * A state class to signal that connection is in progress.
 * 
 */
public class ConnectingState implements IConnectionState {
	
	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2011, 2015 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	private ConnectionProfile configuration;
	
	public ConnectingState(ConnectionProfile configuration) {
		this.configuration = configuration;
	}
	
	@Override
	public String getName() {
		// Unlike the connected state, the name is the fixed connecting text, not the profile name.
		return Messages.ConnectingState_IZE0102IConnecting;
	}

	@Override
	public String getMessage() {
		return Messages.ConnectingState_IZE0102IConnecting;
	}

	@Override
	public Image getImage() {
		return ConnectionsImages.getImage("IN_PROGRESS_CONNECTION"); //$NON-NLS-1$
	}

	@Override
	public String getMenuMessage() {
		return getMessage();
	}

	@Override
	public String toString() {
		return "CONNECTING";
	}

	@Override
	public String getID() {
		// The state's ID is the profile's ID.
		return configuration.getId();
	}

	@Override
	public ConnectionProfile getConnectionProfile() {
		return configuration;
	}

	@Override
	public Image getOverlayImage() {
		return ConnectionsImages.getImage("CONNECTING_OVERLAY"); //$NON-NLS-1$
	}

}
