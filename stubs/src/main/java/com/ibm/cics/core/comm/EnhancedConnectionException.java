/* Stand-in for com.ibm.cics.core.comm (not the real product code): a connection failure with a message for the user. */
package com.ibm.cics.core.comm;

/**
 * A connection failure whose message is written for the user.
 */
public class EnhancedConnectionException extends ConnectionException {

	private static final long serialVersionUID = 1L;

	public EnhancedConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
