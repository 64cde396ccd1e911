/* Stand-in for com.ibm.cics.core.comm (not the real product code): one live connection to a host system. */
package com.ibm.cics.core.comm;

/**
 * A connection to a host system, made from a {@link ConnectionConfiguration}. Instances come from
 * {@link IConnectionDescriptor#createConnection()}, a new one for each connect.
 */
public interface IConnection {

	/**
	 * @return the configuration last set, or null
	 */
	ConnectionConfiguration getConfiguration();

	void setConfiguration(ConnectionConfiguration configuration);

	/**
	 * Opens the connection with the configuration set before; blocks until it is open.
	 *
	 * @throws AuthenticationException when the host refuses the credentials
	 * @throws ConnectionCancelledException when the user cancels
	 * @throws ConnectionException for any other failure
	 */
	void connect() throws ConnectionException;

	/**
	 * Closes the connection.
	 */
	void disconnect() throws ConnectionException;

	boolean isConnected();

	String getName();

	String getUserID();

	/**
	 * @return whether the connection is encrypted
	 */
	boolean isSecure();
}
