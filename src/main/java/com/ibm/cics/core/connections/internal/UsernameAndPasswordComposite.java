/*
 * Builds the password part of a credentials form on top of the shared credentials composite, and
 * keeps the user id, the generated credentials name and the password fields in step. The
 * constructor creates the password widgets only when password entry is allowed. Change-password
 * mode adds new and confirm fields and leaves out the save-password checkbox. Every accessor must
 * therefore cope with widgets that were never created, and the getters return empty values for
 * missing or disabled fields. Call addListeners after construction, because it wires only the
 * widgets that exist by then.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.eclipse.common.ui.TextInput;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Widget that displays username password
 */
public class UsernameAndPasswordComposite  extends AbstractCredentialsComposite {
	
	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2017, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$
	
	private Text passwordText;
	private Button savePasswordButton;
	private Text newPasswordOrPassPhrase;
	private Text confirmNewPasswordOrPassPhrase;
	
	/**
	 * Whether saving is allowed at all; setEnabled combines it with its flag so enabling the form
	 * never turns on a checkbox that should stay unusable.
	 */
	private boolean isPasswordSaveable;

	public UsernameAndPasswordComposite(Composite parent, CredentialsMode credentialsMode, boolean passwordSaveable, String hostName, boolean addCredentialsTextbox, boolean allowPasswordEntry) {
		super(parent, hostName, addCredentialsTextbox);
						
		isPasswordSaveable = passwordSaveable;

		// When this is false, no password widgets are built, so passwordText, savePasswordButton
		// and both new-password fields stay null.
		if (allowPasswordEntry) {
			createUserInterfaceForPassword(credentialsMode);
			
		}		
	}

	private void createUserInterfaceForPassword(CredentialsMode credentialsMode) {
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 20;
		data.widthHint = 250;
		
		// The empty label takes a leading cell so the password label and field fall into the same
		// columns as the other rows.
		new Label(this, SWT.NONE);

		Label passwordLabel = new Label(this, SWT.NONE);
		// In change-password mode the first field holds the current password, so it carries the
		// existing-password label.
		if (credentialsMode==CredentialsMode.CHANGE_PASSWORD) {
			passwordLabel.setText(Messages.PasswordComposite_existing_password);
		}
		else {
			passwordLabel.setText(Messages.PasswordComposite_password);
		}
		
		passwordText = new Text(this, SWT.BORDER | SWT.PASSWORD);
		TextInput.setAccessibleLabel(passwordText, passwordLabel);
	
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent=20;
		passwordText.setLayoutData(data);
		
		// The new and confirm rows sit between the existing-password row and the save-password
		// area.
		if (credentialsMode==CredentialsMode.CHANGE_PASSWORD) {
			createUserInterfaceForNewPassword();
		}

		new Label(this, SWT.NONE);
		// This nested three-column composite follows an empty leading label and spans two cells;
		// in change-password mode nothing is added to it.
		Composite passwordWarningComposite = new Composite(this, SWT.NONE);
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.horizontalSpan=2;
		passwordWarningComposite.setLayoutData(data);
		passwordWarningComposite.setLayout(new GridLayout(3, false));
		
		// Saving is offered only outside change-password mode, so savePasswordButton stays null in
		// that mode.
		if (credentialsMode!=CredentialsMode.CHANGE_PASSWORD) {
			savePasswordButton = new Button(passwordWarningComposite,SWT.CHECK);
			savePasswordButton.setSelection(false);
			savePasswordButton.setText(Messages.PasswordComposite_savePassword);
			data = new GridData(SWT.LEFT, SWT.NONE, false, false);
			data.horizontalSpan=2;
			savePasswordButton.setLayoutData(data);
			savePasswordButton.setVisible(true);

			// Warning
			Label savePasswordInfoIcon = new Label(passwordWarningComposite, SWT.NONE);
			savePasswordInfoIcon.setImage(ConnectionsImages.getImage("WARNING")); //$NON-NLS-1$
			savePasswordInfoIcon.setToolTipText(Messages.PasswordComposite_savePasswordDescription);
			data = new GridData(SWT.LEFT, SWT.CENTER, false, true);
			savePasswordInfoIcon.setLayoutData(data);
			
			// The checkbox always starts unticked, and it stays visible but greyed out when saving
			// is not allowed.
			savePasswordButton.setEnabled(isPasswordSaveable);		

		}
	}

	private void createUserInterfaceForNewPassword() {
		new Label(this, SWT.NONE);
		Label l = new Label(this, SWT.NONE);
		l.setText(Messages.PasswordDialog_New_Password);
		newPasswordOrPassPhrase = new Text(this, SWT.BORDER | SWT.PASSWORD);
		TextInput.setAccessibleLabel(newPasswordOrPassPhrase, l);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 20;
		data.widthHint = 250;
		data.horizontalSpan = 2;
		newPasswordOrPassPhrase.setLayoutData(data);
		
		new Label(this, SWT.NONE);		
		l = new Label(this, SWT.NONE);
		l.setText(Messages.PasswordDialog_New_Password_confirm);
		confirmNewPasswordOrPassPhrase = new Text(this, SWT.BORDER | SWT.PASSWORD);
		TextInput.setAccessibleLabel(confirmNewPasswordOrPassPhrase, l);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 20;
		data.widthHint = 250;
		data.horizontalSpan = 2;
		confirmNewPasswordOrPassPhrase.setLayoutData(data);
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (passwordText!=null) {
			passwordText.setEnabled(enabled);
		}
		if (savePasswordButton!=null) {
			// A true flag enables the checkbox only when saving is also allowed.
			savePasswordButton.setEnabled(enabled && isPasswordSaveable);
		}
		super.setEnabled(enabled);
	}
	
	@Override
	public void addListeners(ModifyListener controlModifyListener) {
		super.addListeners(controlModifyListener);
		// While the credentials name still holds its generated default, each user-id edit
		// regenerates that name from the host name and user id, so the name follows what is typed.
		getUserIdText().addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				if (credentialsIsDefaultValue && getCredentialsText()!=null) {
					getCredentialsText().setText(ConnectionUtils.generateName(getHostName(), getUserID()));
				}
			}

		});
		
		
		if (getCredentialsText()!=null) {
			// Each name edit, including the one the user-id listener makes, is compared
			// case-insensitively with the generated name. The listener's own edit matches, so the
			// flag stays set. Once the user types a different name, the flag is cleared and
			// user-id edits stop overwriting the name.
			getCredentialsText().addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					if (credentialsIsDefaultValue) {
						String generatedName = ConnectionUtils.generateName(getHostName(), getUserID());
						if (!generatedName.toLowerCase().equals(getCredentialsName().toLowerCase())) {
							credentialsIsDefaultValue = false;
						}
					}
				}

			});
		}
		
		// The caller's listener is attached only to the password fields that exist, on top of
		// whatever the superclass wires.
		if (passwordText!=null) {
			passwordText.addModifyListener(controlModifyListener);				
		}
		
		if (newPasswordOrPassPhrase!=null) {
			newPasswordOrPassPhrase.addModifyListener(controlModifyListener);
		}
		if (confirmNewPasswordOrPassPhrase!=null) {
			confirmNewPasswordOrPassPhrase.addModifyListener(controlModifyListener);
		}
	}
	
	public void setSavePassword(boolean savePassword) {
		if (savePasswordButton!=null) {
			savePasswordButton.setSelection(savePassword);
		}
	}

	public boolean isSavePassword() {
		return savePasswordButton!=null?savePasswordButton.getSelection():false;
	}
	
	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		if (savePasswordButton!=null) {
			savePasswordButton.setEnabled(editable);						
		}
		
		if (passwordText!=null) {
			passwordText.setEditable(editable);
		}
	}

	public void setPassword(String password) {
		// The call is ignored when the field is missing or disabled, and the getters then report
		// an empty password.
		if (passwordText!=null && passwordText.isEnabled()) {
			passwordText.setText(password);
		}
	}

	public void setPassword(char[] password) {
		if (passwordText!=null && passwordText.isEnabled()) {
			passwordText.setTextChars(password);
		}
	}
	
	public String getPassword() {
		if (passwordText!=null && passwordText.isEnabled()) {
			return passwordText.getText();
		}
		return ""; //$NON-NLS-1$
	}

	public char[] getPasswordAsCharArray() {
		if (passwordText!=null && passwordText.isEnabled()) {
			// Unlike getPassword, the char-array form trims surrounding whitespace, so " pw "
			// comes back as the two characters p and w.
			return passwordText.getText().trim().toCharArray();
		}
		return new char[] {};
	}

	public Text getPasswordText() {
		return passwordText;
	}
	
	public String getNewPassword() {
		if (newPasswordOrPassPhrase!=null && newPasswordOrPassPhrase.isEnabled()) {
			return newPasswordOrPassPhrase.getText();
		}
		return ""; //$NON-NLS-1$
	}

	public char[] getNewPasswordAsCharArray() {
		if (newPasswordOrPassPhrase!=null && newPasswordOrPassPhrase.isEnabled()) {
			return newPasswordOrPassPhrase.getText().trim().toCharArray();
		}
		return new char[] {};
	}

	public Text getNewPasswordText() {
		return newPasswordOrPassPhrase;
	}
	
	public String getConfirmPassword() {
		// Call this only in change-password mode; in any other mode the confirm field was never
		// created.
		return confirmNewPasswordOrPassPhrase.getText();
	}

	public char[] getConfirmPasswordAsCharArray() {
		return confirmNewPasswordOrPassPhrase.getText().trim().toCharArray();
	}

	public Text getConfirmPasswordText() {
		return confirmNewPasswordOrPassPhrase;
	}
	
	public Button getSavePasswordButton() {
		return savePasswordButton;
	}

	public void setPasswordTextFocus() {
		if (passwordText!=null) {
			passwordText.setFocus();
		}
	}
	public void selectAllPassword() {
		if (passwordText!=null) {
			passwordText.selectAll();
		}
	}
	
	@Override
	public void dispose() {
		// Each password widget this class owns is disposed before the superclass disposes the
		// rest.
		if (passwordText!=null) {
			passwordText.dispose();
		}
		if (savePasswordButton!=null) {
			savePasswordButton.dispose();
		}
		if (newPasswordOrPassPhrase!=null) {
			newPasswordOrPassPhrase.dispose();
		}
		if (confirmNewPasswordOrPassPhrase!=null) {
			confirmNewPasswordOrPassPhrase.dispose();
		}
		super.dispose();
	}
	
	@Override
	public String getTitleMessage() {
		return Messages.CredentialsDialog_specfy_host_msg;
	}
	
}
