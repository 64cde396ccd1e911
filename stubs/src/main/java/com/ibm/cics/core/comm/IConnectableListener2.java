/* Stand-in for com.ibm.cics.core.comm (not the real product code): listener told which connectable failed. */
package com.ibm.cics.core.comm;

/**
 * Told when a connectable's connection fails, with the connectable.
 */
public interface IConnectableListener2 {

	/**
	 * @param connectable the connectable whose connection failed
	 * @param exception the problem, or null when the connection has recovered
	 */
	void exception(IConnectable connectable, Exception exception);
}
