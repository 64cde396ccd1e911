/*
 * Supplies connection parameters to the abstract provider base by asking a deserializer to load
 * them, and records how the latest load went as a status. Each call to getUpdatedConfigurations
 * replaces that status, so getStatus reflects only the most recent attempt.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.connections.AbstractConnectionProvider;
import com.ibm.cics.core.connections.ConnectionParameters;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Connection provider which uses a deserializer to load the connections
 *
 */
public abstract class ReadableConnectionProvider extends AbstractConnectionProvider {
	
	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private IConnectionDeserializer deserializer;
	
	/**
	 * Starts as OK so that a provider that has not yet loaded reports no error.
	 */
	private IStatus status = Status.OK_STATUS;
	
	/**
	 * Constructor
	 * @param id the id
	 * @param deserializer the deserializer the connections are loaded from
	 * @param connectionRegistry the connection registry
	 */
	public ReadableConnectionProvider(String id, IConnectionDeserializer deserializer, ConnectionRegistry connectionRegistry) {
		super(id,connectionRegistry);
		this.deserializer = deserializer;
	}

	@Override
	protected List<ConnectionParameters> getUpdatedConfigurations(IProgressMonitor monitor){
		try {
			List<ConnectionParameters> list = deserializer.load();
			status = Status.OK_STATUS;
			return list;
		} catch (IOException ex) {
			status = new Status(IStatus.ERROR, "com.ibm.cics.core.connections", ex.getMessage(), ex); //$NON-NLS-1$
			return Collections.emptyList();
		}

	}

	@Override
	public IStatus getStatus() {
		return status;
	}

	
}
