/* Stand-in for com.ibm.cics.core.comm (not the real product code): listener of a connectable. */
package com.ibm.cics.core.comm;

/**
 * Told when a connectable's connection goes away or fails.
 */
public interface IConnectableListener {

	void disconnected();

	/**
	 * @param exception the problem, or null when the connection has recovered
	 */
	void exception(Exception exception);
}
