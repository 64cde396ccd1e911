/* Stand-in for com.ibm.cics.core.comm.internal (not the real product code): finds the network cause of a connection failure. */
package com.ibm.cics.core.comm.internal;

import java.net.SocketException;

import javax.net.ssl.SSLException;

import com.ibm.cics.core.comm.ConnectionException;

/**
 * Helpers for connection failures.
 */
public final class ConnectionExceptionUtils {

	private ConnectionExceptionUtils() {
	}

	/**
	 * An {@link SSLException} in the causes means a plain connection reached a TLS port; a
	 * {@link SocketException} means a TLS connection reached a plain port.
	 *
	 * @return the first SSLException or SocketException in the cause chain of the failure, or null
	 */
	public static Exception getPossibleSSLException(ConnectionException exception) {
		Throwable cause = exception.getCause();
		while (cause != null) {
			if (cause instanceof SSLException || cause instanceof SocketException) {
				return (Exception) cause;
			}
			if (cause.getCause() == cause) {
				break;
			}
			cause = cause.getCause();
		}
		return null;
	}
}
