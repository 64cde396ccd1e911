/* Stand-in for com.ibm.cics.core.comm (not the real product code): a listener refused a disconnect. */
package com.ibm.cics.core.comm;

/**
 * A disconnect was refused.
 */
public class DisconnectVetoedException extends ConnectionException {

	private static final long serialVersionUID = 1L;

	public DisconnectVetoedException(String message) {
		super(message);
	}
}
