/*
 * Connection state for an established connection, holding the live connection and its profile. The
 * name, ID and message come from the profile. The status image shows whether the connection is
 * secure, and a fixed overlay marks it as connected.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.IConnection;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.IConnectionState;

import java.text.MessageFormat;

import org.eclipse.swt.graphics.Image;

/**
 * A state class to signal that a {@link IConnection} has been made.
 * 
 */
public class ConnectedState implements IConnectionState {
	
	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2011, 2015 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * The typed {@link IConnection}
	 */
	private IConnection connection;
	/**
	 * The configuration for this connection
	 */
	private ConnectionProfile configuration;

	/**
	 * Only the connection is checked for null here; the name, ID and message methods all read the
	 * profile.
	 */
	protected ConnectedState(final IConnection aConnection, final ConnectionProfile aConfiguration) {
		if (aConnection == null) {
			throw new NullPointerException("ConnectedState(IConnection)");
		}
		connection = aConnection;
		configuration = aConfiguration;
	}

	@Override
	public String getName() {
		return configuration.getName();
	}

	@Override
	public String getMessage() {
		// Inserts the profile description into the connected-message text.
		return MessageFormat.format(Messages.IZE0100I_connected, configuration.getDescription());
	}

	@Override
	public Image getImage() {
		// A secure connection gets its own image; every other connection gets the plain active
		// image.
		if (connection.isSecure())
		{
			return ConnectionsImages.getImage("ACTIVE_SECURE_CONNECTION"); //$NON-NLS-1$
		}
		return ConnectionsImages.getImage("ACTIVE_CONNECTION"); //$NON-NLS-1$
	}

	@Override
	public String getMenuMessage() {
		// The menu shows the same text as the status message.
		return getMessage();
	}

	@Override
	public String toString() {
		return "CONNECTED";
	}

	/**
	 * @return Returns the connection.
	 */
	public IConnection getConnection() {
		return connection;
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
		return ConnectionsImages.getImage("CONNECTED_OVERLAY"); //$NON-NLS-1$
	}
}
