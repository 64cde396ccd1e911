package com.ibm.cics.core.connections;

import com.ibm.cics.core.comm.IConnectionDescriptor;

/**
 * A connection factory provider is called to initiate the creation of the user interface for editing or creating a new connection.
 *
 */
public interface IConnectionFactoryProvider extends IConnectionProvider {
	
	/**
	 * Used to create a new connection instance from the supplied descriptor
	 */
	public void createConnection(IConnectionDescriptor connectionDescriptor);
	
	/**
	 * Used to open the edit dialog for a ConnectionProfile. 
	 */
	public void editConnection(ConnectionProfile profile);
	
}
