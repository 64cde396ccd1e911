package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.IDFactory;
import com.ibm.cics.common.util.LabelUtil;
import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.connections.ConfigurationUtils;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ICredentialsManager;
import com.ibm.cics.core.connections.internal.PasswordComposite.CredentialType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The password dialog for attaching credentials to a connection.
 * This dialog can operate in three modes:
 * 
 * createFirstCredential mode: No usable credentials exist.  The user must specify new credentials, and
 * the resulting credentials are attached to the connection configuration.
 * 
 * createOrSelectCredential mode: Credentials exist, but not for the connection configuration that's been
 * selected.  The user can choose to create a new credential, or select from one of the existing credentials.
 * 
 * authenticateCredential mode: Credentials are attached to the connection configuration.  The user
 * can authenticate these credentials.
 *
 */
public class PasswordDialog extends AbstractCredentialDialog {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2011, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	//the selected configuration
	private ConnectionProfile config;

	private ConnectionManager connectionManager;
	
	/** 
	 * Does the selected connection configuration support certificate logons?
	 */
	private boolean supportsCertificateAuth;
	
	/** 
	 * Does the selected connection configuration support MFA logons?
	 */
	private boolean supportsMfaAuth;
	
	/**
	 * The mode is fixed here from the credentials left after filtering out the kinds this
	 * connection cannot use. createDialogArea and okPressed both branch on it.
	 */
	public PasswordDialog(Shell parentShell, String configurationId, ICredentialsManager credentialsManager, ConnectionManager connectionManager) {
		super(parentShell);
		this.credentialsManager = credentialsManager;
		this.config = connectionManager.getConnectionProfile(configurationId);
		this.connectionManager = connectionManager;
		
		// Certificate logon needs the descriptor capability and the ATTEMPT_SECURE attribute set
		// to "true". A missing attribute parses as false.
		this.supportsCertificateAuth = config.getConnectionDescriptor().isCertificateAuth() && Boolean.parseBoolean(config.getAttribute("ATTEMPT_SECURE")); //$NON-NLS-1$
		this.supportsMfaAuth = config.getConnectionDescriptor().isMFAAuth();
		
		// Matching entries are removed from this collection below, so the manager must return a
		// modifiable collection.
		Collection<CredentialsConfiguration> credentialList = credentialsManager.getAllCredentials();
		if (!supportsCertificateAuth){
				removeCertificateCredentials(credentialList);
		}
		if (!supportsMfaAuth){
			removeMfaCredentials(credentialList);
	    }
		this.credentialsConfiguration = config.getCredentials();
		
		// Only usable credentials count here. If every stored credential was filtered out, the
		// user must still create a first one.
		if (credentialList.isEmpty()) {
			credentialsMode = CredentialsMode.CREATE_FIRST_CREDENTIAL;
		}
		else {
			if (credentialsConfiguration == null) {
				credentialsMode = CredentialsMode.CREATE_OR_SELECT_CREDENTIAL;				
			}
			else {
				credentialsMode = CredentialsMode.AUTHENTICATE_CREDENTIAL;
				//Certificate credentials are not offered when authenticating
				//the credentials already attached to the configuration.
				supportsCertificateAuth = false;
			}
		}
	}

	/**
	 * Remove certificate credentials from the list of valid credentials
	 * @param configs
	 */
	private void removeCertificateCredentials(
			Collection<CredentialsConfiguration> configs) {
		// Matches are collected first and removed afterwards, so the collection is not changed
		// while it is being iterated.
		List<CredentialsConfiguration> toRemove = new ArrayList<>();
		for (CredentialsConfiguration credentialsConfiguration : configs) {
			// Any credential holding a certificate is dropped, whatever kind created it.
			if (credentialsConfiguration.getCertificate() != null) { 
				toRemove.add(credentialsConfiguration);
			}
		}
		configs.removeAll(toRemove);
	}
	
	/**
	 * Remove OTP credentials from the list of valid credentials
	 * @param configs
	 */
	private void removeMfaCredentials(Collection<CredentialsConfiguration> configs) {
		// This follows the same collect-then-remove pattern as the certificate filter.
		List<CredentialsConfiguration> toRemove = new ArrayList<>();
		for (CredentialsConfiguration credentialsConfiguration : configs) {
			if (credentialsConfiguration.isOneTimePassword()) { 
				toRemove.add(credentialsConfiguration);
			}
		}
		configs.removeAll(toRemove);		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite c = (Composite)super.createDialogArea(parent);
		
		//Create the password composite.  This dialog contains no extra fields,
		//so the password composite can be put in an empty composite that fills the screen.
		Composite childArea = new Composite(c, SWT.NONE);
		childArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginRight = 20;
		gridLayout.marginLeft = 20;
		childArea.setLayout(gridLayout);
		
		// The list is fetched and filtered again instead of reusing the constructor's list. In
		// authenticate mode supportsCertificateAuth has already been cleared, so certificate
		// credentials are dropped here even when the connection supports them.
		Collection<CredentialsConfiguration> credentialList = credentialsManager.getAllCredentials();
		if (!supportsCertificateAuth){
			removeCertificateCredentials(credentialList);
		}
		if (!supportsMfaAuth){
			removeMfaCredentials(credentialList);
		}
						
		// The composite reads the mode and the capability flags, so they must be settled before
		// this call. The component fields below are only valid after it.
		passwordComposite    = new PasswordComposite(childArea, true, credentialsManager.isPasswordSaveable(), credentialsMode, credentialList, supportsCertificateAuth, supportsMfaAuth, credentialsConfiguration,errorStateManager);
		usernameAndPasswordComposite = passwordComposite.getUsernameAndPasswordComposite();
		oneTimePasswordComposite     = passwordComposite.getOneTimePasswordComposite();
		keystoreComposite       = passwordComposite.getKeystoreComposite();
		smartcardComposite      = passwordComposite.getSmartcardComposite();
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		passwordComposite.setLayoutData(data);
		// The credential is flagged as default when its name equals the name generated from this
		// connection's name and IDFactory.getUserid8().
		if (credentialsMode == CredentialsMode.AUTHENTICATE_CREDENTIAL && config.getCredentials()!=null) {
			passwordComposite.getCurrentCredentialsComposite().setCredentialsIsDefaultValue(ConnectionUtils.generateName(config.getName(), IDFactory.getUserid8()).equals(credentialsConfiguration.getName()));
		}
		passwordComposite.setHostName(ConfigurationUtils.getHost(config));
		passwordComposite.setConnectionDescription(config.getName());
		// With no credential attached, the save-password option starts cleared and no user ID or
		// password is filled in.
		usernameAndPasswordComposite.setSavePassword(credentialsConfiguration!=null?credentialsConfiguration.isSavePassword():false);
		String userID = credentialsConfiguration!=null?credentialsConfiguration.getUserID():null;
		if (StringUtil.hasContent(userID)) {
		   passwordComposite.getCurrentCredentialsComposite().setUserID(userID);
		}
		passwordComposite.setCredentials(config.getCredentials());
		//Use the password (if any) from the previous credentials
		if (credentialsConfiguration != null && credentialsConfiguration.getPasswordAsCharArray()!= null) {
			usernameAndPasswordComposite.setPassword(credentialsConfiguration.getPasswordAsCharArray());	
		}		
		
		// This cast assumes the composite lays itself out with a GridLayout. Any other layout
		// throws ClassCastException here.
		GridLayout layout = (GridLayout)passwordComposite.getLayout();
		layout.marginTop = 10;
		layout.marginBottom = 10;
		layout.marginRight = 10;
		layout.marginLeft = 10;		

		passwordComposite.setInitialFocus();
		passwordComposite.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Every text change re-validates the dialog. A null event validates with no source
				// widget.
				validate(e == null ? null : e.widget);
			}
		});
		
		addSelectionListener();
		
		return c;
		
	}
	
	PasswordComposite getPasswordComposite() {
		return passwordComposite;
	}
	
	@Override
	protected void okPressed() {
	
		// The credential is built or updated for the current mode and saved before super.okPressed
		// closes the dialog.
		if (credentialsMode == CredentialsMode.CREATE_FIRST_CREDENTIAL) {
			// Any type other than password, one-time password or keystore falls through to the
			// smartcard branch.
			if (passwordComposite.getCredentialType() == CredentialType.PASSWORD) {
				credentialsConfiguration = CredentialsConfiguration.createCredentialsConfigurationWithNewId(
					usernameAndPasswordComposite.getCredentialsName(), 
					usernameAndPasswordComposite.getUserID(), 
					usernameAndPasswordComposite.getPasswordAsCharArray(), 
					usernameAndPasswordComposite.isSavePassword());
			}
			else if (passwordComposite.getCredentialType() == CredentialType.ONETIMEPASSWORD){
				// A one-time password credential is built from name and user ID only, and no
				// password is stored with it.
				credentialsConfiguration = CredentialsConfiguration.createOneTimePasswordCredential(
						oneTimePasswordComposite.getCredentialsName(),
						oneTimePasswordComposite.getUserID());
			}
			else if (passwordComposite.getCredentialType() == CredentialType.KEYSTORE) {
				credentialsConfiguration = CredentialsConfiguration.createCredentialsConfigurationWithNewId(
						keystoreComposite.getCredentialsName(), 
						keystoreComposite.getUserID(),
						keystoreComposite.getCertificate());
			}
			else {
				credentialsConfiguration = CredentialsConfiguration.createCredentialsConfigurationWithNewId(
						smartcardComposite.getCredentialsName(), 
						smartcardComposite.getUserID(),
						smartcardComposite.getCertificate());
			}
			//save the new credentials to the manager		
			confirmCredentials(credentialsConfiguration, true);
		}
		else if (credentialsMode == CredentialsMode.AUTHENTICATE_CREDENTIAL) {
			//Since the user ID is shared by all mechanisms we can set it at the beginning
			credentialsConfiguration.setUserID(passwordComposite.getCurrentCredentialsComposite().getUserID());
			// In this mode, keystore and smartcard types change only the user ID.
			if (passwordComposite.getCredentialType() == CredentialType.PASSWORD) {
				credentialsConfiguration.setPassword(usernameAndPasswordComposite.getPasswordAsCharArray());
				credentialsConfiguration.setSavePassword(usernameAndPasswordComposite.isSavePassword());
				credentialsConfiguration.setOneTimePassword(passwordComposite.getCredentialType() == CredentialType.ONETIMEPASSWORD);
			}
			else if (passwordComposite.getCredentialType() == CredentialType.ONETIMEPASSWORD){
				credentialsConfiguration.setPassword(oneTimePasswordComposite.getPasswordAsCharArray());     
			}
			confirmCredentials(credentialsConfiguration, true);
		}
		else if (credentialsMode == CredentialsMode.CREATE_OR_SELECT_CREDENTIAL) {
			// Selecting an existing credential skips the manager update and only associates it
			// with the connection.
			if (passwordComposite.shouldCreateNewCredentials()) {
				//credentials must be created
				if (passwordComposite.getCredentialType() == CredentialType.PASSWORD) {
					credentialsConfiguration = CredentialsConfiguration.createCredentialsConfigurationWithNewId(
						usernameAndPasswordComposite.getCredentialsName(), 
						usernameAndPasswordComposite.getUserID(), 
						usernameAndPasswordComposite.getPasswordAsCharArray(), 
						usernameAndPasswordComposite.isSavePassword());
				
				}
				else if (passwordComposite.getCredentialType() == CredentialType.ONETIMEPASSWORD){
				    credentialsConfiguration = CredentialsConfiguration.createOneTimePasswordCredential(
							oneTimePasswordComposite.getCredentialsName(),
							oneTimePasswordComposite.getUserID());
				}
				else if (passwordComposite.getCredentialType() == CredentialType.KEYSTORE) {
					credentialsConfiguration = CredentialsConfiguration.createCredentialsConfigurationWithNewId(
							keystoreComposite.getCredentialsName(), 
							keystoreComposite.getUserID(),
							keystoreComposite.getCertificate());
				}
				else {
					credentialsConfiguration = CredentialsConfiguration.createCredentialsConfigurationWithNewId(
							smartcardComposite.getCredentialsName(), 
							smartcardComposite.getUserID(),
							smartcardComposite.getCertificate());
				}
				//save the new credentials to the manager				
				confirmCredentials(credentialsConfiguration, true);
			}
			else {
				//save the previously-created credentials to the configuration
				credentialsConfiguration = passwordComposite.getCredentialsConfiguration();
				confirmCredentials(credentialsConfiguration, false);
			}
		}
		
		super.okPressed();
	}

	/**
	 * @param configuration
	 * @param auth  
	 *            whether to update the credential in the credentials manager before associating
	 *            it with the connection configuration
	 */
	private void confirmCredentials(CredentialsConfiguration configuration, boolean auth) {
		// The manager is updated before the credential is linked, so the connection is never
		// associated with a credential the manager has not been given.
		if (auth) {
		  credentialsManager.update(credentialsConfiguration, true);
		}

		// Association happens when the connection has no credential yet, or when its credential
		// was filtered out and a first one was created. In authenticate mode only the update
		// takes effect.
		if (config.getCredentials() == null || credentialsMode == CredentialsMode.CREATE_FIRST_CREDENTIAL) {
			connectionManager.getConnectionCredentialsManager().associate(config.getId(),configuration.getID());
		}
	}
	
	@Override
	String getHelpContextId() {
		return "com.ibm.cics.explorer.password_dialog"; //$NON-NLS-1$
	}

	@Override
	String getShellText() {
		return Messages.PasswordDialog_signon;
	}
	
	@Override
	String getTitle() {
		// A missing descriptor or credential leaves that part of the title empty instead of
		// failing.
		String descriptorName = config.getConnectionDescriptor()!=null ? config.getConnectionDescriptor().getName() : "";
		String configurationName = credentialsConfiguration!=null? credentialsConfiguration.getName():"";
		
		return LabelUtil.appendColon(descriptorName)+ " " + configurationName; //$NON-NLS-1$
	}
	
	@Override
	String getTitleMessage() {
		return config.getName();
	}
}
