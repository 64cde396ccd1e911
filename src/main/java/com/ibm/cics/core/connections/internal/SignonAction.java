/*
 * Starts an asynchronous connection for the connection profile held by the active connection
 * category, and traces entry and exit. It reads the active category from one service, looks up
 * that category's state in the connection service, and connects by the profile's id.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.IConnectionState;

import org.eclipse.jface.action.IAction;

/**
 * Action to make a connection
 *
 */
public class SignonAction extends AbstractSignonSignoffAction {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	private static final Debug debug = new Debug(SignonAction.class);
	
	public SignonAction() {
		super();
	}

	@Override
	public void run(IAction action) {
		debug.enter("run", action); //$NON-NLS-1$
		ConnectionsPlugin connectionsPlugin = ConnectionsPlugin.getDefault();
		String activeConnectionCategory = connectionsPlugin.getActiveConnectionCategoryService().getActiveConnectionCategory();
		IConnectionState state = connectionsPlugin.getConnectionService().getConnectionState(activeConnectionCategory);
		ConnectionProfile configuration = state.getConnectionProfile();
		// With no profile in the category's state, nothing is connected and the action only traces
		// its exit.
		if (configuration != null) {
			connectionsPlugin.getConnectionService().connectAsync(configuration.getId());
		}
		debug.exit("run"); //$NON-NLS-1$
	}
	
	/**
	 * Returns false, the opposite of the sign-off action.
	 */
	@Override
	boolean enabledWhenConnected() {
		return false;
	}
}
