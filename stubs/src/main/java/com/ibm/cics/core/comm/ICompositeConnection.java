/* Stand-in for com.ibm.cics.core.comm (not the real product code): a connection built on other connections. */
package com.ibm.cics.core.comm;

import java.util.Map;

/**
 * A connection that runs over other, already connected connections.
 */
public interface ICompositeConnection extends IConnection {

	/**
	 * @param configuration this connection's own configuration
	 * @param components the connected component connections, by connection profile id
	 */
	void setConfiguration(ConnectionConfiguration configuration, Map<String, IConnection> components);
}
