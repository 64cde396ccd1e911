package com.ibm.cics.core.connections.internal;

import org.eclipse.core.commands.operations.AbstractOperation;

/**
 * An operation that performs on a connection configuration
 */
public abstract class AbstractConfigurationOperation extends AbstractOperation {
	
	/**
	 * copyright statement
	 */
	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$

	/**
	 * The label goes to AbstractOperation unchanged. Subclasses must also report which
	 * configuration ID the operation targets.
	 */
	public AbstractConfigurationOperation(String label) {
		super(label);
	}
	
	/**
	 * @return the id of the configuration that this operation should be applied to
	 */
	public abstract String getConfigurationId();
}
