/* Stand-in for com.ibm.cics.core.comm (not the real product code): a connectable holding several connections. */
package com.ibm.cics.core.comm;

/**
 * A connectable that can hold several connections, one of them current.
 */
public interface IMultiConnectable extends IConnectable {

	/**
	 * Closes a connection that this connectable holds but that need not be the current one.
	 *
	 * @param connectionID the connection profile id
	 */
	void disconnect(String connectionID) throws ConnectionException;

	/**
	 * @return after the current connection was closed, another connection it still holds, or null
	 */
	IConnection getPreviousConnection();
}
