/*
 * Shows a resizable title-area dialog that changes the password of one credentials configuration.
 * The caller sets the configuration and a change runnable before opening, because createDialogArea
 * reads the configuration when it builds the fields. Each edit re-runs validateData, which enables
 * OK only when the old, new and confirm fields are non-empty and new matches confirm. When OK is
 * pressed, the runnable runs in a modal context behind a progress monitor while the fields are
 * locked. If it succeeds, the new password is saved through the credentials manager and the dialog
 * closes; if it fails, the error is shown and the dialog stays open.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.ICredentialsManager;
import com.ibm.cics.eclipse.common.editor.TitleAreaDialogErrorStateManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ChangePasswordDialog extends TitleAreaDialog {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2012, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * Help context attached to the dialog area in createDialogArea.
	 */
	private static final String CHANGE_PASSWORD_DIALOG_HELP_CTX_ID = "com.ibm.cics.core.ui.changepassworddetails_dialog"; //$NON-NLS-1$


	/**
	 * the configuration
	 */
	private CredentialsConfiguration credentialsConfiguration;
	
	/**
	 * the credentials manager
	 */
	private ICredentialsManager credentialsManager = ConnectionsPlugin.getDefault().getCredentialsManager();
	/**
	 * error state manager
	 */
	private TitleAreaDialogErrorStateManager errorStateManager = new TitleAreaDialogErrorStateManager(this);

	/**
	 * composite 
	 */
	PasswordComposite passwordComposite;
	
	/**
	 * username and password composite
	 */
	UsernameAndPasswordComposite usernameAndPasswordComposite;
	
	/**
	 * a runnable for changing the password (done in ok)
	 */
	private IRunnableWithProgress runnable;
	
	/**
	 * a progress monitor part
	 */
	private ProgressMonitorPart progressMonitorPart;

	/**
	 * a flag to indicate if this was cancelled
	 */
	private boolean cancelled;

	/**
	 * A {@code TitleAreaDialog} for changing the password of a credentials configuration.
	 * @param parentShell the parent shell
	 */
	public ChangePasswordDialog(Shell parentShell) {
		super(parentShell);
	}
	
	protected boolean isResizable() {
		return true;
	}
	
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ConnectionsImages.getImage("PASSWORD_WIZ_BAN")); //$NON-NLS-1$
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, CHANGE_PASSWORD_DIALOG_HELP_CTX_ID);
		getShell().setText(Messages.ChangePasswordDialog_title);
		setTitle(Messages.ChangePasswordDialog_title);

		// The dialog area returned by the superclass gets a one-column child composite with
		// 20-pixel side margins, which holds the password fields and the progress monitor.
		Composite c = (Composite)super.createDialogArea(parent);		

		Composite childArea = new Composite(c, SWT.NONE);
		GridData data = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL );

		childArea.setLayoutData(data);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginRight = 20;
		gridLayout.marginLeft = 20;
		childArea.setLayout(gridLayout);
		
		// Builds the fields in change-password mode from every credential the manager knows, and
		// offers saving only if the manager says passwords are saveable.
		passwordComposite = new PasswordComposite(childArea, true, credentialsManager.isPasswordSaveable(), CredentialsMode.CHANGE_PASSWORD, credentialsManager.getAllCredentials(), false, false, null, errorStateManager);
		usernameAndPasswordComposite = passwordComposite.getUsernameAndPasswordComposite();
		// The user ID and credentials choice are locked, so only the password fields can be
		// edited.
		usernameAndPasswordComposite.setUserIdAndCredentialsEnabled(false);
		//populate the fields with the credentials configuration info
		if(credentialsConfiguration != null) {
			// With no configuration set, the fields start empty; otherwise the name, user ID and
			// stored password are filled in as the current values.
			passwordComposite.getCurrentCredentialsComposite().setCredentialsName(credentialsConfiguration.getName());
			passwordComposite.getCurrentCredentialsComposite().setUserID(credentialsConfiguration.getUserID());
			usernameAndPasswordComposite.setPassword(credentialsConfiguration.getPasswordAsCharArray());
			passwordComposite.setInitialFocus();
		}
		
		// Added after the fields are filled, so filling them in does not trigger validation.
		passwordComposite.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				validateData();
			}
		});
		
		// Stays hidden until okPressed runs the change runnable.
		progressMonitorPart = new ProgressMonitorPart(childArea, null);
		progressMonitorPart.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		progressMonitorPart.setVisible(false);
		
		setMessage(Messages.ChangePasswordDialog_message);
		
		return c;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// OK starts disabled and is enabled only by validateData, so a dialog nobody has edited
		// cannot be confirmed.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}


	/**
	 * Checks run in a fixed order, and the first failure records one error against its field and
	 * returns. For example, with old "a", new "abc" and confirm "abd", the first three checks pass
	 * and the mismatch error marks both the new and the confirm fields.
	 */
	private void validateData() {
		
		char[] oldPassword = usernameAndPasswordComposite.getPasswordAsCharArray();
		if (StringUtil.isEmpty(oldPassword)) {
			errorStateManager.recordSevereError(Messages.Password_mandatory, usernameAndPasswordComposite.getPasswordText());
			return;
		}
		
		char[] newPassword = usernameAndPasswordComposite.getNewPasswordAsCharArray();
		if (StringUtil.isEmpty(newPassword)) {
			errorStateManager.recordSevereError(Messages.Password_new_mandatory, usernameAndPasswordComposite.getNewPasswordText());
			return;
		}
		
		char[] newConfirmedPassword = usernameAndPasswordComposite.getConfirmPasswordAsCharArray();
		if (StringUtil.isEmpty(newConfirmedPassword)) {
			errorStateManager.recordSevereError(Messages.Passowrd_new_confirm_mandatory, usernameAndPasswordComposite.getConfirmPasswordText());
			return;
		}
		
		// Arrays.equals compares the characters of the two arrays, not the array references.
		if (!Arrays.equals(newPassword, newConfirmedPassword)){
			errorStateManager.recordSevereError(Messages.Passowrd_new_confirm_mismatch, 
					new Control[] { usernameAndPasswordComposite.getConfirmPasswordText(),
					usernameAndPasswordComposite.getNewPasswordText() });
			return;
		}
		
		errorStateManager.clearErrors();
		// The button bar is created after the dialog area, so OK may not exist yet when a modify
		// event arrives.
		if (getButton(IDialogConstants.OK_ID) != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(StringUtil.isEmpty(getErrorMessage()));
		}
	}
	
	@Override
	protected void okPressed() {
		if (runnable != null) {
			try {
				// Read before the fields are disabled: a disabled field reads as empty.
				char[] newPassword = usernameAndPasswordComposite.getNewPasswordAsCharArray();
				// Pressing Cancel now cancels the running monitor instead of closing the dialog at
				// once.
				progressMonitorPart.attachToCancelComponent(getButton(IDialogConstants.CANCEL_ID));
				progressMonitorPart.setVisible(true);
				setControlsEnabled(false);
				// Reset so that a failure on an earlier OK does not stop this attempt from closing
				// the dialog.
				cancelled = false;
				// With fork set to true, the runnable runs on another thread while the UI keeps
				// processing events, and this call returns only when it finishes. A failure
				// arrives as InvocationTargetException and a cancellation as InterruptedException.
				ModalContext.run(runnable, true, progressMonitorPart, getShell().getDisplay());
				// Reached only when the runnable finished without throwing, so the stored password
				// changes only after a successful change.
				credentialsConfiguration.setSavePassword(true);
				credentialsConfiguration.setPassword(newPassword);
				credentialsManager.update(credentialsConfiguration, true);
			} catch (InvocationTargetException e) {
				// The fields and OK are enabled again so the user can retry, and cancelled stops
				// the dialog from closing.
				setErrorMessage(e.getLocalizedMessage());
				setControlsEnabled(true);
				cancelled = true;
			} catch (InterruptedException e) {
				setErrorMessage(e.getLocalizedMessage());
				setControlsEnabled(true);
				cancelled = true;

			}
		}
		// If no runnable was set, nothing is saved and the dialog simply closes.
		if(!cancelled) {
			super.okPressed();
		}
	}
	
	protected void cancelPressed() {
		super.cancelPressed();
	}
	
	/**
	 * Locks or unlocks the three password fields and OK. Unlocking enables OK without
	 * revalidating.
	 */
	private void setControlsEnabled(boolean controlsEnabled) {
		usernameAndPasswordComposite.getConfirmPasswordText().setEnabled(controlsEnabled);
		usernameAndPasswordComposite.getNewPasswordText().setEnabled(controlsEnabled);
		usernameAndPasswordComposite.getPasswordText().setEnabled(controlsEnabled);
		getButton(IDialogConstants.OK_ID).setEnabled(controlsEnabled);
	}

	/**
	 * sets the credentials configuration used in this dialog
	 * @param credentialsConfiguration the credentialsConfiguration
	 */
	public void setCredentialsConfiguration(CredentialsConfiguration credentialsConfiguration) {
		// Must be called before the dialog is opened, because createDialogArea reads it.
		this.credentialsConfiguration = credentialsConfiguration;
	}
	
	/**
	 * sets a runnable for changing the password, run with a progress monitor when OK is pressed
	 */
	public void setChangePasswordRunnable(IRunnableWithProgress aRunnable) {
		// Without a runnable, OK closes the dialog without changing or saving anything.
		this.runnable = aRunnable;
	}

}
