/*
 * An undoable operation that adds a connection configuration. execute asks the provider to create
 * parameters from the name, type id and attributes, and keeps the result. undo removes that
 * configuration by its id, and redo runs execute again. undo and getConfigurationId read the
 * stored configuration, so execute must run first.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.IWritableConnectionProvider;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AddConfigurationOperation  extends AbstractConfigurationOperation {

	private String name;
	private String connectionTypeId;
	private ConnectionParameters.AttributeValue[] attributes;
	private IWritableConnectionProvider connectionProvider;
	
	private ConnectionParameters configuration;
	
	public AddConfigurationOperation(String name, String connectionTypeId, ConnectionParameters.AttributeValue[] attributes,
			IWritableConnectionProvider connectionProvider) {
		super("Add connection"); //$NON-NLS-1$
		this.name = name;
		this.connectionTypeId = connectionTypeId;
		this.attributes = attributes;
		this.connectionProvider = connectionProvider;
	}
	
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {		
		// The created parameters are kept so that undo and getConfigurationId can use their id.
		configuration = connectionProvider.createConnectionParameters(name, connectionTypeId, attributes);
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {		
		// Creates the configuration afresh and replaces the stored one, so a later undo removes
		// the newly created configuration.
		return execute(monitor, info);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {		
		connectionProvider.removeConfiguration(configuration.getId());
		return Status.OK_STATUS;
	}

	@Override
	public String getConfigurationId() {
		// configuration is null until execute has run, so calling this earlier throws a
		// NullPointerException.
		return configuration.getId();
	}

}
