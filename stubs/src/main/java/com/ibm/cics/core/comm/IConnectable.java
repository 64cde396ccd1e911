/* Stand-in for com.ibm.cics.core.comm (not the real product code): the holder of a category's current connection. */
package com.ibm.cics.core.comm;

/**
 * Holds the current {@link IConnection} of one connection category and reports asynchronous
 * problems with it to its listeners.
 */
public interface IConnectable {

	/**
	 * @return the connection last set, or null
	 */
	IConnection getConnection();

	void setConnection(IConnection connection);

	boolean isConnected();

	/**
	 * Closes the current connection but keeps it set.
	 */
	void disconnect() throws ConnectionException;

	void addListener(IConnectableListener listener);
}
