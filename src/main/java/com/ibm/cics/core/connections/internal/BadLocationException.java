package com.ibm.cics.core.connections.internal;

/**
 * Thrown when the location of a connection source, a file path or an http(s) URL, cannot be
 * used.
 */
public class BadLocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadLocationException(String message) {
		super(message);
	}

	public BadLocationException(Throwable cause) {
		super(cause);
	}
}
