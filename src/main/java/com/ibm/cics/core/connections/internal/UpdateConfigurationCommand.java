/*
 * Undoable command that swaps a provider's stored connection parameters. Execute and redo write
 * the new parameters through the writable provider, and undo writes the old ones back. Every step
 * goes through the same updateConnectionParameters call, so whatever that provider does on update
 * happens each time. For the writable provider, that is storing the parameters and saving them.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.IWritableConnectionProvider;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UpdateConfigurationCommand extends AbstractConfigurationOperation {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2012, 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$
	
	private ConnectionParameters oldConfiguration;
	private ConnectionParameters newConfiguration;
	private IWritableConnectionProvider connectionProvider;

	public UpdateConfigurationCommand(ConnectionParameters oldConfiguration, ConnectionParameters newConfiguration, IWritableConnectionProvider connectionProvider) {
		super("Update configuration"); //$NON-NLS-1$
		this.connectionProvider = connectionProvider;
		this.oldConfiguration = oldConfiguration;
		this.newConfiguration = newConfiguration;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		connectionProvider.updateConnectionParameters(newConfiguration);
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Redo repeats execute exactly, so redoing after an undo writes the new parameters again.
		return execute(monitor, info);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Undo restores the snapshot given at construction, not whatever the provider held just
		// before undo ran.
		connectionProvider.updateConnectionParameters(oldConfiguration);
		return Status.OK_STATUS;
	}

	@Override
	public String getConfigurationId() {
		// The id comes from the old parameters, so this expects oldConfiguration to be non-null.
		return oldConfiguration.getId();
	}

}
