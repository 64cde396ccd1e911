package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConnectionParameters;

import java.io.IOException;
import java.util.List;

/**
 * Strategy for serializing {@link ConnectionParameters}.
 *
 */
public interface IConnectionSerializer {
	
	/**
	 * Implementations report failure by throwing IOException, not through a return value.
	 */
	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2013 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * Saves the given connections using the strategy implemented by this class.
	 * 
	 * @param connections The {@link ConnectionParameters} to save
	 * @throws IOException if saving fails
	 */
	void save(List<ConnectionParameters> connections) throws IOException;
	
	
}
