/*
 * Supplies the credentials held by a CredentialsManager as a structured viewer's elements.
 * inputChanged stores the viewer's input as the manager, and getElements reads from that stored
 * manager, so the input has to be set first.
 */
package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.connections.internal.CredentialsManager;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CredentialsContentProvider implements IStructuredContentProvider {
	static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor " +
			"5655EX1 " +
			"(c) Copyright Sample Vendor 2012 All Rights Reserved. US Government Users " +
			"Restricted Rights - Use, duplication or disclosure restricted by GSA " +
			"ADP Schedule Contract with Sample Vendor";

	private CredentialsManager credentialsManager;

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Any input that is not a CredentialsManager, other than null, throws ClassCastException
		// here.
		this.credentialsManager = (CredentialsManager) newInput;
	}

	/**
	 * The argument is ignored in favour of the manager stored by inputChanged. With a null input
	 * that manager is null and this call throws.
	 */
	public Object[] getElements(Object inputElement) {
		return credentialsManager.getAllCredentials().toArray();
	}

}
