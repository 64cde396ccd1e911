/*
 * Abstract Eclipse UI plugin that gives access to the connection provider registry, connection
 * service, connection manager, credentials managers, active-category service and user-interface
 * service. Callers reach the running instance through the static getDefault, and the subclass it
 * delegates to supplies each accessor.
 */
package com.ibm.cics.core.connections;

import com.ibm.cics.core.connections.internal.InternalConnectionsPlugin;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class ConnectionsPlugin extends AbstractUIPlugin {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	/**
	 * ConnectionsImages passes this ID to AbstractUIPlugin.imageDescriptorFromPlugin, so its icon
	 * paths are resolved inside this bundle.
	 */
	public static final String PLUGIN_ID = "com.ibm.cics.core.connections"; //$NON-NLS-1$

	public abstract IConnectionProviderRegistry getConnectionProviderRegistry();

	public abstract IConnectionService getConnectionService();

	public abstract IConnectionManager getConnectionManager();

	public abstract ICredentialsManager getCredentialsManager();

	public abstract IActiveConnectionCategoryService getActiveConnectionCategoryService();

	public static ConnectionsPlugin getDefault() {
		// The static type is this abstract class, so callers depend only on the accessors declared
		// here.
		return InternalConnectionsPlugin.getDefault();
	}

	public abstract IConnectionUserInterfaceService getConnectionUserInterfaceService();

	public abstract IConnectionCredentialsManager getConnectionCredentialsManager();

}
