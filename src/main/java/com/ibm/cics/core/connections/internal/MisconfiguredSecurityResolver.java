/*
 * Decides what to do when a connection attempt fails and its cause, as found by
 * ConnectionExceptionUtils, is an SSLException or a SocketException, which suggests the client and
 * server disagree about SSL. Any other cause is handed back to the caller as unhandled. When the
 * connection's SSL setting is not yet confirmed and its provider can be written to, the user is
 * asked through AcceptSSLDialog. Otherwise, or if the dialog does not resolve it, a formatted
 * EnhancedConnectionException is thrown.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.ConnectionException;
import com.ibm.cics.core.comm.EnhancedConnectionException;
import com.ibm.cics.core.comm.internal.ConnectionExceptionUtils;
import com.ibm.cics.core.connections.ConfigurationUtils;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.IConnectionProvider;
import com.ibm.cics.core.connections.IWritableConnectionProvider;

import java.net.SocketException;
import java.text.MessageFormat;

import javax.net.ssl.SSLException;

public class MisconfiguredSecurityResolver {

	static final String COPYRIGHT =
			"Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2013" + //$NON-NLS-1$
					" All Rights Reserved. US Government Users Restricted Rights -" + //$NON-NLS-1$
					" Use, duplication or disclosure restricted by GSA ADP" + //$NON-NLS-1$
					" Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * Returns false when the cause is not SSL-related, so the caller keeps its own handling.
	 * Returns true when the dialog resolved it. Otherwise it throws, so it never returns false for
	 * an SSL-related cause.
	 */
	public boolean handleSecurityAmbiguity(ConnectionException connectionEx, ConnectionParameters configuration, IConnectionProvider connectionProvider) throws ConnectionException {

		// If this yields null, both instanceof checks below are false and the method returns
		// false.
		Exception securityEx = ConnectionExceptionUtils.getPossibleSSLException(connectionEx);
		if(!isMisconfiguredInsecure(securityEx) && !isMisconfiguredSecure(securityEx)) {
			return false;
		}

		if(canAutoResolve(configuration, connectionProvider, securityEx)) {
			return true;
		}

		// If we didn't auto-resolve, show a useful message to the user
		String msg = MessageFormat.format(Messages.SecurityException_SSLServer, ConfigurationUtils.isSecureHint(configuration), securityEx.getMessage());
		// The SSL message is nested as the first argument of the IZE0106E message, which also
		// names the connection.
		msg = MessageFormat.format(Messages.ConnectionExceptionMessageHelper_IZE0106E_failedWithError, msg, configuration.getName());
		throw new EnhancedConnectionException(msg,securityEx);
	}

	/**
	 * Determine if we can fix this situation by prompting the user on the SSL configuration of the connection
	 */
	private boolean canAutoResolve(ConnectionParameters configuration, IConnectionProvider connectionProvider, Exception securityEx) {
		// The checks short-circuit, so the cast runs only after the instanceof test passes and the
		// dialog is never shown once SSL is confirmed; the second argument is true when the cause
		// was a SocketException.
		if(unconfirmedSecurity(configuration) && isWritableProvider(connectionProvider) && AcceptSSLDialog.showSSLDialog(configuration, isMisconfiguredSecure(securityEx), (IWritableConnectionProvider) connectionProvider)) {
			return true;
		}
		return false;
	}

	private boolean isMisconfiguredInsecure(Exception ex) {
		return ex instanceof SSLException;
	}

	private boolean isMisconfiguredSecure(Exception ex) {
		return ex instanceof SocketException;
	}

	private boolean unconfirmedSecurity(ConnectionParameters config) {
		// A missing attribute parses as false, so a connection with no ssl_confirmed value counts
		// as unconfirmed.
		return !Boolean.parseBoolean(config.getAttribute("ssl_confirmed")); //$NON-NLS-1$
	}

	private boolean isWritableProvider(IConnectionProvider provider) {
		return provider instanceof IWritableConnectionProvider;
	}
}
