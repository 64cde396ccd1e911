package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ICredentialsManager;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Connection authentication provider
 *
 */
public class PasswordDialogAuthenticationProvider implements IConnectionAuthenticationProvider {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * The credentials manager. 
	 */
	private final ICredentialsManager credentialsManager;
	private ConnectionManager connectionManager;
	
	public PasswordDialogAuthenticationProvider(ICredentialsManager credentialsManager, ConnectionManager connectionManager) {
		this.credentialsManager = credentialsManager;
		this.connectionManager = connectionManager;
	}

	/**
	 * Returns true when no prompt is needed or the user confirms a prompt. At most two dialogs are
	 * shown, and the second one's result is returned without checking again.
	 */
	@Override
	public boolean authenticate(final String configurationId) {
		
		if (requiresPasswordDialog(configurationId)) {
			if (showPasswordDialog(configurationId)) {
				if (requiresPasswordDialog(configurationId)) {
					//still not authenticated after the dialog, so prompt once more
					return showPasswordDialog(configurationId);	
				}
				return true;	
			}
			else {
				//cancel button pressed, authentication failed
				return false;
			}
		}
		else {
			// no action required to authenticate
			return true;
		}
	}

	private boolean showPasswordDialog(final String configurationId) {
		// The one-element array lets the runnable hand back its result, because an anonymous class
		// can only read effectively final locals.
		final boolean dialogNotCancelled[] = new boolean[1];
		//the dialog must be opened on the UI thread, waiting for it to close
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {	
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				Shell shell = window != null ? window.getShell() : null;
				PasswordDialog passwordDialog = new PasswordDialog(shell, configurationId, credentialsManager, connectionManager);
				passwordDialog.open();
				if (passwordDialog.getReturnCode() == Window.OK) {
					dialogNotCancelled[0] = true;
				}		
			}
		});
		return dialogNotCancelled[0];
	}

	/**
	 * Returns true if a password dialog is required to access this region and it
	 * is not blank authenticated (with an empty user ID) 
	 * 
	 * @param configId
	 * 	the connection ID
	 * 
	 * @return
	 *  true if a password dialog is required
	 */
	private boolean requiresPasswordDialog(final String configId) {
		
		// These checks run in order and the first match ends the search. If none applies, a prompt
		// is required.
		if (isBlankAuthenticated(configId)) {
			// if we're blank authenticated we can access the region without a password dialog
			return false;
		}
		else if (isAlreadyAuthenticated(configId)) {
			// if we're already authenticated in this session we can access the region without a password dialog
			return false;
		}
		else if (isCertificateCredential(configId)) {
			// Certificate credentials need no password prompt.
			return false;
		}
		else {
			// a password is required in all other cases
			return true;
		}
		
	}

	/**
	 * Returns true if the connection is already authenticated in this session
	 */
	private boolean isAlreadyAuthenticated(String configurationId) {
		ConnectionProfile config = connectionManager.getConnectionProfile(configurationId);
		// An unknown profile or one without credentials counts as not authenticated.
		if ((config != null) && (config.getCredentials() != null) && credentialsManager.isAuthenticatedInthisSession(config.getCredentials().getID())) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * Returns true if the credentials are a certificate
	 */
	private boolean isCertificateCredential(String configurationId) {
		ConnectionProfile config = connectionManager.getConnectionProfile(configurationId);
		if ((config != null) && (config.getCredentials() != null) && config.getCredentials().isCertificateCredential()) {
			return true;
		}
		
		return false;		
	}
	
	/**
	 * Returns true if the connection is already blank authenticated
	 */
	private boolean isBlankAuthenticated(String configurationId) {
		ConnectionProfile config = connectionManager.getConnectionProfile(configurationId);
		// A blank user ID is only accepted for connection types that do not use credentials. In
		// that case, no credential or an empty user ID counts as blank authenticated.
		boolean allowBlankUserID = !ConnectionUtils.connectionTypeUsesCredentials(config.getConnectionDescriptor());
		
		if (allowBlankUserID) {
			String userID = config.getCredentials() != null ? config.getCredentials().getUserID() : null;
			if (StringUtil.isEmpty(userID)) {
				return true;
			}
		}
		
		return false;
	}
	
}
