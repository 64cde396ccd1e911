package com.ibm.cics.core.connections;

import com.ibm.cics.core.comm.ConnectionConfiguration;
import com.ibm.cics.core.comm.IConnectionDescriptor;

import java.util.Collection;
import java.util.Map;

/**
 * getConfigurationsMap returns an array of maps, each keyed by connection ID. Java forbids
 * creating a generic array directly, so implementations need an unchecked cast to build one.
 */
public interface IConnectionsInfoProvider {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor Ltd. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; //$NON-NLS-1$

	/**
	 * @return all known descriptors
	 */
	Collection<IConnectionDescriptor> getDescriptors();

	/**
	 * @return the descriptor for the current connection
	 */
	IConnectionDescriptor getCurrentDescriptor();

	/**
	 * @return array of maps from id to connection configuration
	 */
	Map<String, ConnectionConfiguration>[] getConfigurationsMap();

}
