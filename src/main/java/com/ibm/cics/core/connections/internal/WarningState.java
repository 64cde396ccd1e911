/*
 * Connected state for a connection that is up but carries a problem, and it keeps the exception
 * that caused the warning. It shows the warning icon and builds its menu text from that exception
 * and the profile name.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.IConnection;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsImages;

import org.eclipse.swt.graphics.Image;

public class WarningState extends ConnectedState {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$
	
	private Exception exception;

	public WarningState(IConnection aConnection, Exception exception, ConnectionProfile configuration) {
		super(aConnection, configuration);
		this.exception = exception;
	}

	@Override
	public Image getImage() {
		return ConnectionsImages.getImage("CONNECTION_WARNING"); //$NON-NLS-1$
	}

	@Override
	public String getMenuMessage() {
		// The text is rebuilt on every call from the stored exception and the current profile
		// name, so a renamed profile shows in the next menu.
		return ConnectionExceptionMessageHelper.getMessage(exception, getConnectionProfile().getName());
	}

	@Override
	public String toString() {
		return "WARNING"; //$NON-NLS-1$
	}
	
}
