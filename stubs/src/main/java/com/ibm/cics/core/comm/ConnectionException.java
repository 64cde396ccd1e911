/* Stand-in for com.ibm.cics.core.comm (not the real product code): a failure to connect or disconnect. */
package com.ibm.cics.core.comm;

/**
 * A connection could not be made, used or closed.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException() {
		super();
	}

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
