package com.ibm.cics.core.connections;

import java.util.Map;

/**
 * Both createConnectionParameters overloads add the new parameters to this provider as well as
 * returning them, so no separate update call is needed. clear removes every entry.
 */
public interface IWritableConnectionProvider extends IConnectionProvider {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor Ltd. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; //$NON-NLS-1$

	/**
	 * Remove all existing connection parameters.
	 */
	void clear();

	/**
	 * Remove the configuration with the given id.
	 *
	 * @param connectionId
	 *            The id of the connection parameters to remove
	 */
	void removeConfiguration(String connectionId);

	/**
	 * Update the given configuration.
	 *
	 * @param parameters
	 *            The new parameters
	 */
	void updateConnectionParameters(ConnectionParameters parameters);
	
	
	/**
	 * Used to create {@link ConnectionParameters}
	 *
	 * This method will add the created {@link ConnectionParameters} to this provider
	 * @param id
	 * @param name
	 * @param values
	 * @return the new {@link ConnectionParameters}
	 */
	ConnectionParameters createConnectionParameters(String id, String name,
			ConnectionParameters.AttributeValue... values);
	

	/**
	 * Used to create {@link ConnectionParameters}.
	 * 
	 * This method will add the created {@link ConnectionParameters} to this provider
	 * @param id
	 * @param name
	 * @param values
	 * @return the new {@link ConnectionParameters}
	 */
	ConnectionParameters createConnectionParameters(String id, String name, Map<String, String> values);

}
