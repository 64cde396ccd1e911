/* Stand-in for com.ibm.cics.core.comm (not the real product code): the host refused the credentials. */
package com.ibm.cics.core.comm;

/**
 * The host refused the user ID, password or certificate.
 */
public class AuthenticationException extends ConnectionException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}
}
