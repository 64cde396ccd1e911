/* Stand-in for com.ibm.cics.eclipse.common.ui (not the real product code): a Job whose work and cancel handling are subclass hooks. */
package com.ibm.cics.eclipse.common.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A {@link Job} that does its work in {@link #runSub(IProgressMonitor)} and is told of a cancel
 * request through {@link #cancelingSub()}.
 */
public abstract class JobWithCancelingSupport extends Job {

	public JobWithCancelingSupport(String name) {
		super(name);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return runSub(monitor);
	}

	@Override
	protected void canceling() {
		cancelingSub();
	}

	protected abstract IStatus runSub(IProgressMonitor monitor);

	/**
	 * Called, on the thread that cancels, when the job is canceled while it runs.
	 */
	protected abstract void cancelingSub();
}
