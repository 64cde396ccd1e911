/* Stand-in for com.ibm.cics.core.comm (not the real product code): the user cancelled the sign-on. */
package com.ibm.cics.core.comm;

/**
 * The user cancelled the connect, for example at the sign-on prompt.
 */
public class ConnectionCancelledException extends ConnectionException {

	private static final long serialVersionUID = 1L;

	public ConnectionCancelledException() {
		super();
	}

	public ConnectionCancelledException(String message) {
		super(message);
	}
}
