package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.internal.ConnectionCredentialsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Undoable operation that gives a set of connections the same login details. Undo links each
 * connection back to the login details it had before, or to none.
 */
public class UpdateCredentialsOperation extends AbstractOperation {

	private final List<String> connectionIds = new ArrayList<String>();
	private final CredentialsConfiguration credentials;
	private final ConnectionCredentialsManager connectionCredentialsManager;

	/**
	 * Connection id to the id of the login details it had before the last execute; a null value
	 * means it had none. Filled by execute, read by undo.
	 */
	private final Map<String, String> previousCredentialsIds = new LinkedHashMap<String, String>();

	/**
	 * @param profiles the connections to change
	 * @param credentials the login details to give them
	 * @param connectionCredentialsManager the manager that keeps the links
	 */
	public UpdateCredentialsOperation(Collection<ConnectionProfile> profiles, CredentialsConfiguration credentials,
			ConnectionCredentialsManager connectionCredentialsManager) {
		super(Messages.UpdateCredentialsOperation_changeCredentials);
		// Only the ids are kept: the profiles are snapshots that the connection manager replaces
		// when their links change.
		for (ConnectionProfile profile : profiles) {
			connectionIds.add(profile.getId());
		}
		this.credentials = credentials;
		this.connectionCredentialsManager = connectionCredentialsManager;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// The earlier links are read from the manager at the time of execution, so a redo after an
		// undo records them again.
		previousCredentialsIds.clear();
		for (String connectionId : connectionIds) {
			CredentialsConfiguration previous = connectionCredentialsManager.getCredentials(connectionId);
			previousCredentialsIds.put(connectionId, previous != null ? previous.getID() : null);
		}
		for (String connectionId : connectionIds) {
			connectionCredentialsManager.associate(connectionId, credentials.getID());
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return execute(monitor, info);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		for (Map.Entry<String, String> previous : previousCredentialsIds.entrySet()) {
			connectionCredentialsManager.associate(previous.getKey(), previous.getValue());
		}
		return Status.OK_STATUS;
	}

}
