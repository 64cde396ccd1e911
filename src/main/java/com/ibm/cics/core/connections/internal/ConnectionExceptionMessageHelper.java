package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.EnhancedConnectionException;

import java.net.UnknownHostException;
import java.text.MessageFormat;

/**
 * Builds the text shown to the user for a connection failure.
 */
public class ConnectionExceptionMessageHelper {

	/**
	 * An {@link EnhancedConnectionException} already carries the user's text and is returned as
	 * it is. Otherwise, as in ConnectionService.enhanceExceptionMessage, the direct cause is used
	 * when there is one: an unknown host gives IZE0104E (host, connection name), a failure with a
	 * message gives IZE0106E (message, connection name), and anything else, including a missing
	 * exception, gives IZE0105E (exception class name, connection name).
	 * 
	 * @param ex the failure, may be <code>null</code>
	 * @param connectionName the name of the connection that failed
	 * @return the message, never <code>null</code>
	 */
	public static String getMessage(Exception ex, String connectionName) {
		if (ex instanceof EnhancedConnectionException && StringUtil.hasContent(ex.getMessage())) {
			return ex.getMessage();
		}
		Throwable cause = ex;
		if (ex != null && ex.getCause() != null) {
			cause = ex.getCause();
		}
		if (cause instanceof UnknownHostException) {
			return MessageFormat.format(Messages.ConnectionExceptionMessageHelper_IZE0104E_failedUnknownHost, cause.getMessage(), connectionName);
		}
		if (cause != null && StringUtil.hasContent(cause.getMessage())) {
			return MessageFormat.format(Messages.ConnectionExceptionMessageHelper_IZE0106E_failedWithError, cause.getMessage(), connectionName);
		}
		String exceptionName = cause != null ? cause.getClass().getName() : ""; //$NON-NLS-1$
		return MessageFormat.format(Messages.ConnectionExceptionMessageHelper_IZE0105E_failedWithException, exceptionName, connectionName);
	}
}
