/*
 * Shows a dialog for creating a new credential or editing an existing one, built around a
 * PasswordComposite that holds one sub-composite per credential type: user name and password,
 * one-time password, keystore and smartcard. The mode chosen in the constructor decides two
 * things. It sets whether createDialogArea fills the fields from the edited configuration or from
 * the initial create details. It also sets whether okPressed writes back into that configuration
 * or builds a new one. Either way the result is handed to the credentials manager's update. The
 * sub-composite backgrounds follow the Eclipse theme preference, using colours held in static
 * fields.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.connections.ConnectionsPlugin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that creates or edits credentials
 */
public class CredentialsDialog extends AbstractCredentialDialog {
	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2012, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Prefill values for create mode, set by setInitialCreateDetails and read only in
	 * createDialogArea, so they take effect only if set before the dialog area is built.
	 */
	private String initialCredentialsNameForCreate;
	private String initialUserNameForCreate;
	private static final String THEME_ID = "themeid"; //$NON-NLS-1$
	private static final String DEFAULT_THEME_ID = "DEFAULT"; //$NON-NLS-1$
	private static final String ECLIPSE_THEME_PLUGIN_ID = "org.eclipse.e4.ui.css.swt.theme"; //$NON-NLS-1$

	/**
	 * Created lazily by updateBackgroundColor on first use and then reused by every instance of
	 * the dialog; bgColorDark is picked when the theme ID contains "dark".
	 */
	private static Color bgColor = null;
	private static Color bgColorDark = null;
	private static final RGB bgColorRGB = new RGB(240,240,240);
	private static final RGB bgColorDarkRGB = new RGB(81,88,86);
		
	/**
	 * Creates a dialog that asks a user for a credentials
	 * @param parentShell the parent shell
	 * @param credentialsMode the mode the dialog operates in
	 */
	public CredentialsDialog(Shell parentShell, CredentialsMode credentialsMode) {
		super(parentShell);
		this.credentialsMode = credentialsMode;
		// The manager comes from ConnectionsPlugin.getDefault(), so each dialog works against the
		// same credentials store the plugin uses.
		this.credentialsManager = ConnectionsPlugin.getDefault().getCredentialsManager();
	}
	
	/**
	 * Creates a dialog that will edit the specified credentials
	 * @param parentShell the parent shell
	 * @param credentialsConfiguration the credentials to edit
	 */
	public CredentialsDialog(Shell parentShell, CredentialsConfiguration credentialsConfiguration) {
		// Edit mode dereferences credentialsConfiguration in both createDialogArea and okPressed,
		// so edit mode relies on the configuration being set here.
		this(parentShell, CredentialsMode.EDIT_CREDENTIAL);
		this.credentialsConfiguration = credentialsConfiguration;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite c = (Composite) super.createDialogArea(parent);
		Composite childArea = new Composite(c, SWT.NONE);
		childArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Makes children of this area take their parent's background, so the colours set by
		// updateBackgroundColor show behind the labels and fields.
		childArea.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginRight = 20;
		gridLayout.marginLeft = 20;
		childArea.setLayout(gridLayout);
		// Hands over the manager's save capability, every existing credential, the mode, the
		// configuration (null in create mode) and the shared error state manager.
		passwordComposite = new PasswordComposite(childArea, true, credentialsManager.isPasswordSaveable(), credentialsMode, credentialsManager.getAllCredentials(), true, true, credentialsConfiguration, errorStateManager);
		
		usernameAndPasswordComposite = passwordComposite.getUsernameAndPasswordComposite();
		// Each sub-composite is coloured separately because each is a distinct page that can be
		// shown.
		updateBackgroundColor(usernameAndPasswordComposite);
		
		oneTimePasswordComposite = passwordComposite.getOneTimePasswordComposite();
		updateBackgroundColor(oneTimePasswordComposite);

		keystoreComposite = passwordComposite.getKeystoreComposite();
		updateBackgroundColor(keystoreComposite);

		smartcardComposite = passwordComposite.getSmartcardComposite();
		updateBackgroundColor(smartcardComposite);

		if (credentialsMode == CredentialsMode.EDIT_CREDENTIAL) {
			PasswordComposite.CredentialType initialCredentialType = passwordComposite.getCredentialType();

			// Only the composite for the current credential type gets the name and user ID; the
			// others are left as created.
			passwordComposite.getCurrentCredentialsComposite().setCredentialsName(credentialsConfiguration.getName());
			passwordComposite.getCurrentCredentialsComposite().setUserID(credentialsConfiguration.getUserID());

			if (initialCredentialType.equals(PasswordComposite.CredentialType.PASSWORD)) {
				// An empty stored password leaves the field as created instead of filling it with
				// nothing.
				if (StringUtil.hasContent(credentialsConfiguration.getPasswordAsCharArray())) {
					usernameAndPasswordComposite.setPassword(credentialsConfiguration.getPasswordAsCharArray());
				}
				// The save flag is pushed into the field only when the manager can save passwords;
				// otherwise the field keeps its default.
				if (credentialsManager.isPasswordSaveable()) {
					usernameAndPasswordComposite.setSavePassword(credentialsConfiguration.isSavePassword());
				}
			} else if (initialCredentialType.equals(PasswordComposite.CredentialType.ONETIMEPASSWORD)) {

			}
		} else {
			// All four sub-composites get the same values, so the prefill is already there
			// whichever credential type the user switches to.
			if (StringUtil.hasContent(initialUserNameForCreate)) {
				usernameAndPasswordComposite.setUserID(initialUserNameForCreate);
				oneTimePasswordComposite.setUserID(initialUserNameForCreate);
				keystoreComposite.setUserID(initialUserNameForCreate);
				smartcardComposite.setUserID(initialUserNameForCreate);
			}
			if (StringUtil.hasContent(initialCredentialsNameForCreate)) {
				usernameAndPasswordComposite.setCredentialsName(initialCredentialsNameForCreate);
				oneTimePasswordComposite.setCredentialsName(initialCredentialsNameForCreate);
				keystoreComposite.setCredentialsName(initialCredentialsNameForCreate);
				smartcardComposite.setCredentialsName(initialCredentialsNameForCreate);
			}
		}

		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		passwordComposite.setLayoutData(data);

		passwordComposite.setInitialFocus();
		passwordComposite.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Any text change revalidates the dialog; a null event is passed on as a null
				// widget.
				validate(e == null ? null : e.widget);
			}

		});

		addSelectionListener();

		return c;
	}

	@Override
	protected void okPressed() {

		if (credentialsMode == CredentialsMode.EDIT_CREDENTIAL) {
			// Edit mode mutates the configuration passed to the constructor, keeping its ID.
			credentialsConfiguration.setUserID(passwordComposite.getCurrentCredentialsComposite().getUserID());
			credentialsConfiguration.setName(passwordComposite.getCurrentCredentialsComposite().getCredentialsName());
			// Only the password type writes a password and save flag back; for other types just
			// the name and user ID change.
			if (passwordComposite.getCredentialType() == PasswordComposite.CredentialType.PASSWORD) {
				credentialsConfiguration.setPassword(usernameAndPasswordComposite.getPasswordAsCharArray());
				credentialsConfiguration.setSavePassword(usernameAndPasswordComposite.isSavePassword());
			} else if (passwordComposite.getCredentialType() == PasswordComposite.CredentialType.ONETIMEPASSWORD) {

			}
			// The ID is unchanged, so the manager sees an existing entry and raises a modified
			// event if the stored copy differs.
			credentialsManager.update(credentialsConfiguration);
		} else {

			CredentialsConfiguration newCredentialsConfiguration;
			// Each branch reads from the composite of the chosen type; the final else takes every
			// type other than the three tested and reads the smartcard composite.
			if (passwordComposite.getCredentialType() == PasswordComposite.CredentialType.PASSWORD) {
				newCredentialsConfiguration = CredentialsConfiguration.createCredentialsConfigurationWithNewId(usernameAndPasswordComposite.getCredentialsName(), usernameAndPasswordComposite.getUserID(), 
						usernameAndPasswordComposite.getPasswordAsCharArray(), usernameAndPasswordComposite.isSavePassword());
			} else if (passwordComposite.getCredentialType() == PasswordComposite.CredentialType.ONETIMEPASSWORD) {
				newCredentialsConfiguration = CredentialsConfiguration.createOneTimePasswordCredential(oneTimePasswordComposite.getCredentialsName(),
						oneTimePasswordComposite.getUserID());
			} else
				if (passwordComposite.getCredentialType() == PasswordComposite.CredentialType.KEYSTORE) {
				newCredentialsConfiguration = CredentialsConfiguration.createCredentialsConfigurationWithNewId(keystoreComposite.getCredentialsName(), keystoreComposite.getUserID(),
						keystoreComposite.getCertificate());
			} else {
				newCredentialsConfiguration = CredentialsConfiguration.createCredentialsConfigurationWithNewId(smartcardComposite.getCredentialsName(), smartcardComposite.getUserID(),
						smartcardComposite.getCertificate());
			}
			// A fresh ID means the manager finds no stored entry and raises an added event.
			credentialsManager.update(newCredentialsConfiguration);
		}

		// Called last, so the dialog closes only after update returns; an exception from update
		// propagates and skips the close.
		super.okPressed();
	}

	/**
	 * Set the details for a user name and credentials name in the case of a credentials create in
	 * cases where we already know the credentials name that will be used (as opposed to using the 'select existing' option)
	 * @param userName user name for the credentials to be created
	 * @param newCredentialsName credentials name to be used for the new credential
	 */
	public void setInitialCreateDetails(String userName, String newCredentialsName){
		initialUserNameForCreate = userName;
		initialCredentialsNameForCreate = newCredentialsName;
	}
	
	@Override
	String getHelpContextId() {
		return "com.ibm.cics.explorer.logindetails_dialog"; //$NON-NLS-1$
	}

	@Override
	String getShellText() {
		if (credentialsMode == CredentialsMode.EDIT_CREDENTIAL){
			return Messages.ConnectionDialog_Edit_Credential;
		} else {
			return Messages.CredentialsManager_newCredentials;
		}
	}

	@Override
	String getTitle() {
		if (credentialsMode == CredentialsMode.EDIT_CREDENTIAL) {
			return Messages.ConnectionDialog_Edit_Credential;
		}else {
			return Messages.CredentialsManager_newCredentials;	
		}
	}

	@Override
	String getTitleMessage() {
		// Returns an empty string while the dialog area has not yet been built.
		return passwordComposite != null ? passwordComposite.getTitleMessage(): "";
	}
	
	/**
	 * Get the current selected theme ID ("org.eclipse.e4.ui.css.swt.theme.themeid")
	 * @return the current theme ID, or "DEFAULT" if none is set
	 */
	public String getCurrentThemeID() {
		// Reads the instance-scope preferences of the Eclipse CSS theme bundle; with no themeid
		// key the default "DEFAULT" is returned, which is not treated as dark.
		IEclipsePreferences theme_prefs = InstanceScope.INSTANCE.getNode(ECLIPSE_THEME_PLUGIN_ID);
		return theme_prefs.get(THEME_ID, DEFAULT_THEME_ID);
	}
	
	/**
	 * Determine whether the specified theme string is some kind of 'dark' theme
	 * @param curThemeID theme ID string to be tested
	 * @return true if it seems to be a 'dark' theme, else false
	 */
	public boolean isCurrentlyDarkTheme(String curThemeID){
		// Look for the word 'dark' in the theme ID string
		if (curThemeID.toLowerCase().indexOf("dark")!=-1){
			return true;
		}
		return false;
	}
	
	private void updateBackgroundColor(Composite pageComposite){
		// Re-reads the theme preference on every call; for example an ID "my_Dark_theme"
		// lowercases to contain "dark" and selects the 81,88,86 colour, while "DEFAULT" selects
		// 240,240,240.
		if (isCurrentlyDarkTheme(getCurrentThemeID()) && (pageComposite.getShell() != null) && (pageComposite.getDisplay() != null)){
			if (bgColorDark == null){
				// Built with the display of the first composite that needs it and kept for every
				// later call.
				bgColorDark = new Color (pageComposite.getShell().getDisplay(), bgColorDarkRGB);
			}
			pageComposite.setBackground(bgColorDark);
		} else {
			if (bgColor == null){
				bgColor = new Color (pageComposite.getShell().getDisplay(), bgColorRGB);
			}
			pageComposite.setBackground(bgColor);
		}
	}
}
