package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.IConnectionProvider;

/**
 * Able to provide a location
 *
 */
public interface ILocationConnectionProvider extends IConnectionProvider {
	
	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2013 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * @return the location of the connection provider.
	 */
	String getLocation();

}
