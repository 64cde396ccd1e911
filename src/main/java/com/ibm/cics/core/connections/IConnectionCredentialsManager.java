package com.ibm.cics.core.connections;

/**
 * Manages the association between the connection to be used and the set of credentials
 * which should be associated with those connections.
 */
public interface IConnectionCredentialsManager {
	
	/**
	 * One credential per connection: associate replaces any earlier credential for that connection
	 * rather than adding a second. One credential name may still serve many connections.
	 */
	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Associate the supplied connection with the supplied credential name.
	 * A later call to this method should replace the preceding association, if any,
	 * otherwise it should add the supplied value.
	 * @param connectionName the name of the connection which is to use the supplied credential
	 * @param credentialName the name of the credential which is to be used for the supplied connection
	 */
	public abstract void associate(String connectionName, String credentialName);
}
