package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConnectionParameters;

import java.io.IOException;
import java.util.List;

/**
 * Strategy for loading connections.
 *
 */
public interface IConnectionDeserializer {
	
	/**
	 * Implementations return an empty list, not null, when nothing is found. Failures are reported
	 * through IOException.
	 */
	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2013 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * Load a set of {@link ConnectionParameters}.
	 * @return the {@link ConnectionParameters} that were loaded. If none were found then an empty list is returned.
	 * @throws IOException if loading fails
	 */
	public List<ConnectionParameters> load() throws IOException;


}
