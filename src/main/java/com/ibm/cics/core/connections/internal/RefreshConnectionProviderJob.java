/*
 * Runs a connection provider's refresh as a background Eclipse job, names the job from the
 * provider's description, and returns the provider's status as the job result.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.IConnectionProvider;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * A job which refreshes a provider in the background
 *
 */
public class RefreshConnectionProviderJob extends Job {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private final IConnectionProvider connectionProvider;
	
	public RefreshConnectionProviderJob(IConnectionProvider connectionProvider) {
		super(NLS.bind(Messages.ConnectionProviderRegistry_refreshing, connectionProvider.getDescription()));
		this.connectionProvider = connectionProvider;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// The monitor is passed straight through, so progress and cancellation depend on how the
		// provider's refresh uses it.
		return connectionProvider.refresh(monitor);
	}

}
