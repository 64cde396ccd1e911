package com.ibm.cics.core.connections;

import com.ibm.cics.core.comm.CredentialsConfiguration;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Each method here opens UI. requireConnection returns false when the operation cannot proceed, so
 * callers must check it before going on. createConnectionConfiguration takes varargs IDs and may
 * be called with none. In displayChangePasswordDialog the given runnable performs the actual
 * password change.
 */
public interface IConnectionUserInterfaceService {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor Ltd. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; //$NON-NLS-1$

	/**
	 * Show UI allowing to edit a connection
	 *
	 * @param connectionId
	 *            connection to edit
	 */
	void editConnectionParameters(String connectionId);

	/**
	 * Show UI allowing to create connection
	 *
	 * @param connectionIds
	 * @return created connection configuration
	 */
	ConnectionParameters createConnectionConfiguration(String... connectionIds) ;

	/**
	 * Show UI allowing to edit a category
	 *
	 * @param connectionCategory
	 */
	void editConnectionCategory(String connectionCategory);

	/**
	 * Show UI allowing to manage connections
	 */
	void manageConnections();

	/**
	 * Show UI allowing to edit the given credentials configuration
	 */
	void editCredentialsConfiguration(CredentialsConfiguration credentialsConfiguration);

	/**
	 * Show UI allowing to create a credentials configuration
	 */
	void createCredentialsConfiguration();

	/**
	 * Create a widget showing the connection choice
	 *
	 * @param parent
	 * @param preferencesId
	 * @param includePreferences
	 */
	Control createConnectionWidget(Composite parent, String preferencesId, boolean includePreferences);

	/**
	 * Displays a change password UI to allow users to change passwords.
	 *
	 * @param connectionId
	 *            The relevant connection ID
	 * @param context
	 *            The runnable in which the actual password change operation will occur
	 */
	void displayChangePasswordDialog(String connectionId, IRunnableWithProgress context);

	/**
	 * Requires a connection for an operation
	 *
	 * @param connectionId
	 * @param operation
	 *            The operation for which the connection is required
	 * @return <code>true</code> if the operation can proceed, <code>false</code> if the operation
	 *         cannot proceed
	 */
	boolean requireConnection(String connectionId, String operation);
}
