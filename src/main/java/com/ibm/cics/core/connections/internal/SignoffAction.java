/*
 * Signs off through the internal plugin's connection service when run, and logs entry, exit and
 * any failure through the debug tracer.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;

import org.eclipse.jface.action.IAction;

/**
 * Action to signoff the connection
 *
 */
public class SignoffAction extends AbstractSignonSignoffAction {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private static final Debug debug = new Debug(SignoffAction.class);

	/**
	 * Constructor method.
	 */
	public SignoffAction() {
		super();
	}

	@Override
	public void run(IAction action) {
		debug.enter("run", action); //$NON-NLS-1$
		
		try {
			InternalConnectionsPlugin.getDefault().getConnectionService().signOff();
		} catch (Exception ex) {
			debug.error("run", ex); //$NON-NLS-1$
		}
		
		debug.exit("run"); //$NON-NLS-1$
	}

	/**
	 * Returns true, the opposite of the sign-on action, which returns false here.
	 */
	@Override
	boolean enabledWhenConnected() {
		return true;
	}
}
