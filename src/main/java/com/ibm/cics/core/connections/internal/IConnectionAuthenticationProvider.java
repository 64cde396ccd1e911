package com.ibm.cics.core.connections.internal;

/**
 * A strategy for verifying the credentials of a connection.
 *
 */
public interface IConnectionAuthenticationProvider {
	
	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2011, 2017 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * Attempt to authenticate the given user id.
	 * @return whether authentication succeeded or failed.
	 * 
	 * @param userId The user Id of the user
	 */
	boolean authenticate(String userId);

}
