package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.ICredentialsManager;
import com.ibm.cics.eclipse.common.editor.TitleAreaDialogErrorStateManager;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/**
 * Superclass for dialogs for entering credentials in "Sign on" dialogs and the
 * credentials preference page. Handles the common fields like userID/password
 * and certificate store and provides methods to validate them.
 */
public abstract class AbstractCredentialDialog extends TitleAreaDialog {
	
	/**
	 * copyright statement
	 */
	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$


	/**
	 * Credential manager whose credentials can be manipulated by the dialog
	 */
	ICredentialsManager credentialsManager;
	
	/**
	 * Set when editing an existing {@link CredentialsConfiguration}
	 */
	CredentialsConfiguration credentialsConfiguration;
	
	/**
	 * Helps manage validation errors
	 */
	TitleAreaDialogErrorStateManager errorStateManager = new TitleAreaDialogErrorStateManager(this);
		/**
		 * Holds reference to the password UI controls.
		 */
	PasswordComposite passwordComposite;
	/**
	 * Holds reference to the username/password UI controls.
	 */
	UsernameAndPasswordComposite usernameAndPasswordComposite;
	/**
	 * Holds reference to the OTP UI controls.
	 */
	UsernameAndPasswordComposite oneTimePasswordComposite;
	/**
	 * Holds reference to the certificate UI controls. 
	 */
	CertificateComposite keystoreComposite;
	/**
	 * Holds reference to the smart card certificate UI controls.
	 */
	CertificateComposite smartcardComposite;
	
	/**
	 * Mode this dialog is being used in
	 */
	CredentialsMode credentialsMode;
	
	/**
	 * Standard constructor
	 * 
	 * @param parentShell parent shell to open dialog on
	 */
	public AbstractCredentialDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		super.createDialogArea(parent);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, getHelpContextId());

		getShell().setText(getShellText());
		setTitleImage(ConnectionsImages.getImage("PASSWORD_WIZ_BAN")); //$NON-NLS-1$
		setTitle(getTitle());
		setMessage(getTitleMessage());

		return parent;
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.TrayDialog#createButtonBar(Composite)
	 */
	protected Control createButtonBar(Composite parent) {
		// Initial validation waits until the button bar exists, because validate enables and
		// disables the OK button through getButton, and that button does not exist before this.
		Control c = super.createButtonBar(parent);
		// we need to manually trigger initial validation
		this.validate(null);
		return c;
	}

	protected boolean isResizable() {
		return true;
	}
	
	/**
	 * Validate and provide feedback for the overall dialog.
	 * 
	 * @param widgetEventOriginatedFrom the widget that triggered the event
	 */
	protected void validate(Widget widgetEventOriginatedFrom) {
		
		// Each pass starts from a clean state: errors cleared, OK enabled and the default title
		// message shown. When shouldValidate is false, this state is left as it is.
		errorStateManager.clearErrors();
		getButton(IDialogConstants.OK_ID).setEnabled(true);
		
		setMessage(getTitleMessage());
		
		if (shouldValidate()) {
			boolean error = false;
			
			// Only the certificate types can report an error here. The password branch just
			// switches the title message between a warning and the default.
			switch (passwordComposite.getCredentialType()) {
				case PASSWORD:
					validatePassword();
					break;
				case KEYSTORE:
					error = keystoreComposite.validateCertificate(errorStateManager, widgetEventOriginatedFrom);
					break;
				case SMARTCARD:
					error = smartcardComposite.validateCertificate(errorStateManager, widgetEventOriginatedFrom);
					break;
				default:
					break;
			}
			
			// validate the credentials composite.
			// The password composite abstracts this away.
			passwordComposite.getCredentialType();
			// The || short-circuits, so once a check has failed the later checks are not run and
			// their fields get no error marker in this pass.
			error = error || validateUserId();
			error = error || validateCredentialsName();
			// OK stays enabled only when no check failed.
			getButton(IDialogConstants.OK_ID).setEnabled(!error);
		}
	}

	/**
	 * Decide whether to validate the dialog.
	 * 
	 * @return true if validation should run, false otherwise
	 */
	private boolean shouldValidate() {
		
		// Only a PasswordDialog may skip validation. It validates when authenticating, when
		// creating the first credential, or when the user chose to create new credentials;
		// otherwise OK stays enabled.
		if (this instanceof PasswordDialog) {
			
			if (credentialsMode == CredentialsMode.AUTHENTICATE_CREDENTIAL || credentialsMode == CredentialsMode.CREATE_FIRST_CREDENTIAL || passwordComposite.shouldCreateNewCredentials()) {
				return true;
			}
			return false;
		}
		// The preference page should always validate
		return true;
	}

	/**
	 * Validate the credentials name.
	 * 
	 * @return true if an error has been encountered
	 */
	private boolean validateCredentialsName() {
		boolean error = false;
		// Skipped when the composite was built without a credentials-name field, whose control
		// getter then returns null.
		if (passwordComposite.getCurrentCredentialsComposite().getCredentialsText() != null) {
			if (StringUtil.isEmpty(passwordComposite.getCurrentCredentialsComposite().getCredentialsName())) {
				errorStateManager.recordSevereError(Messages.CredentialsPreferencePage_invalidName, passwordComposite.getCurrentCredentialsComposite().getCredentialsText());
				error = true;
			} else if (isDuplicateInList(passwordComposite.getCurrentCredentialsComposite().getCredentialsName())) {
				errorStateManager.recordSevereError(Messages.CredentialsPreferencePage_duplicateName, passwordComposite.getCurrentCredentialsComposite().getCredentialsText());
				error = true;
			}
		}
		return error;
	}
	
	/**
	 * Validate that the user has provided a user ID.
	 * 
	 * @return true if an error has been encountered
	 */
	private boolean validateUserId() {
		boolean error = false;
		// getUserID trims, so a user ID of only spaces counts as empty.
		if (StringUtil.isEmpty(passwordComposite.getCurrentCredentialsComposite().getUserID())) {
			errorStateManager.recordSevereError(Messages.CredentialsDialog_mandatoryUserID, passwordComposite.getCurrentCredentialsComposite().getUserIdText());
			error = true;
		}
		return error;
	}
	
	/**
	 * Validation for the password composite sub-component
	 */
	private void validatePassword() {
		// Saving the password only raises a warning in the title area; it never disables OK.
		if (usernameAndPasswordComposite.getSavePasswordButton().getSelection()) {
			setMessage(Messages.PasswordComposite_savePasswordDescription, IMessageProvider.WARNING);
		} else {
			setMessage(getTitleMessage());
		}
	}

	/**
	 * Check if a new credentials name would be duplicate in the current list.
	 * 
	 * @param newName name to check
	 * @return true if the name is in the list already, false otherwise
	 */
	boolean isDuplicateInList(String newName) {
		// A match with the configuration being edited (same ID) is not a duplicate, so renaming to
		// its own name is allowed. With nothing being edited, any match is a duplicate. The
		// comparison is case-sensitive.
		for (CredentialsConfiguration config : credentialsManager.getAllCredentials()) {
			if (newName.equals(config.getName())) {
				if (credentialsConfiguration != null) {
					if (!credentialsConfiguration.getID().equals(config.getID())) {
						return true;
					}
				} else {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Add a listener to the password composite so we validate on a save password change.
	 */
	protected void addSelectionListener() {
		// Toggling save-password only updates the title message; it does not re-run full
		// validation or change the OK button. Default selection is ignored.
		usernameAndPasswordComposite.getSavePasswordButton().addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				validatePassword();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	/**
	 * @return the context id for this dialog
	 */
	abstract String getHelpContextId();
	
	/**
	 * @return the text of the shell
	 */
	abstract String getShellText();
	
	/**
	 * @return the title of the dialog to use
	 */
	abstract String getTitle();

	/**
	 * @return the message to show in the title area
	 */
	abstract String getTitleMessage();


}
