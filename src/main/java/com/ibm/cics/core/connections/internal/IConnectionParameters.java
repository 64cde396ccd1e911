package com.ibm.cics.core.connections.internal;

import java.util.Map;

/**
 * A set of connection parameters used during serialisation.
 *
 */
public interface IConnectionParameters {
	
	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2013 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$
	
	public String getName();

	/**
	 * Returns the value for one attribute name from the parameter set.
	 */
	public String getAttribute(String attributeName);
	
	public Map<String, String> getAttributes();
}
