package com.ibm.cics.core.connections;

import com.ibm.cics.core.comm.IConnectionDescriptor;

import java.util.List;
import java.util.Map;

/**
 * 
 * Connection manager is a central repository for the connections that are
 * available on a system.
 *
 */
public interface IConnectionManager {
	
	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * @return the credentials manager associated with this connection manager.
	 * @deprecated
	 */
	@Deprecated
	public ICredentialsManager getCredentialsManager();
    
	/**
	 * @return A list the connection profiles which have been created on this system
	 */
	public List<ConnectionProfile> getConnectionProfiles();
    
	/**
	 * @param descriptorId 
	 * @return A list of the connection profiles which have been created on the system for the given descriptor id
	 */
	public List<ConnectionProfile> getConnectionProfiles(String descriptorId);
	
	/**
	 * Returns a map of all descriptors and their associated connection profiles
	 */
	public Map<IConnectionDescriptor, List<ConnectionProfile>> getConnectionProfilesByDescriptor();
	
	/**
	 * @param name
	 * @return the {@link ConnectionProfile} with this unique name
	 */
	public ConnectionProfile getConnectionProfile(String name);

	/**
	 * Profiles are looked up by unique name, by descriptor id, or grouped by descriptor; this
	 * registers a listener for changes to them.
	 */
	public void addListener(ConnectionManagerListener listener);

}
