package com.ibm.cics.core.connections.internal;

import com.ibm.cics.eclipse.common.Activator;
import com.ibm.cics.eclipse.common.ui.TextInput;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Superclass for different types of credential composites.
 * Responsible for displaying the text associated with the credential.
 */
public abstract class AbstractCredentialsComposite extends Composite {
	
	/**
	 * copyright statement
	 */
	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$
	
	/**
	 * Text field holding the name of a {@link CredentialsConfiguration}.
	 */
	private Text credentialsText;
	
	/**
	 * Text field to hold the user ID.
	 */
	private Text userIDText;
	
	/**
	 * Name of the host for this credentials composite.
	 */
	private String hostName;
	
	/**
	 * Records whether the credentials are a generated default value
	 */
	boolean credentialsIsDefaultValue = true;

	/**
	 * Creates a new AbstractCredentialsComposite.
	 * 
	 * @param parent parent composite
	 * @param hostName name of the host
	 * @param addCredentialsTextbox whether this composite should contain a credentials field
	 */
	public AbstractCredentialsComposite(Composite parent, String hostName, boolean addCredentialsTextbox) {
		super(parent, SWT.NONE);
		this.hostName = hostName;
		// Three columns per row. Without a credentials field, the user ID row fills them as filler
		// label, label, text.
		GridLayout gridLayout = new GridLayout(3, false);
		setLayout(gridLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
		// The vertical indent separates this composite from the controls above it.
		data.verticalIndent = 20;
		setLayoutData(data);
		
		// When this is false, credentialsText stays null, and every member that touches it must
		// check for that.
		if (addCredentialsTextbox) {
			addCredentialsTextbox();
		}
		addUsernameTextbox();
	}
	
	/**
	 * Add a textbox to the composite which contains the credentials text.
	 */
	private void addCredentialsTextbox() {
		Label label = new Label(this, SWT.NONE);
		label.setText(Messages.PasswordComposite_credentialsLabel);
		
		credentialsText = new Text(this, SWT.BORDER);
		TextInput.setAccessibleLabel(credentialsText, label);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 20;
		data.widthHint = 250;
		credentialsText.setLayoutData(data);
	}
	
	/**
	 * Add the textbox to the screen that holds the user ID.
	 */
	private void addUsernameTextbox() {
		// empty filler label for the first grid column
		new Label(this, SWT.NONE);
		Label label = new Label(this, SWT.NONE);
		label.setText(Messages.PasswordComposite_userId);
		userIDText = new Text(this, SWT.BORDER);
		TextInput.setAccessibleLabel(userIDText, label);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 20;
		data.widthHint = 250;
		userIDText.setLayoutData(data);
		
		// Only certificate composites mark the user ID as required with an info decoration. It is
		// stored under "INFO_DECORATION" so other code can fetch it with getData.
		if (this instanceof CertificateComposite) {
			ControlDecoration controlDecoration = new ControlDecoration(userIDText, SWT.CENTER | SWT.LEFT);
			controlDecoration.setImage(Activator.getImage("INFO_OVERLAY")); //$NON-NLS-1$
			controlDecoration.setDescriptionText(Messages.AbstractCredentialsComposite_userIdIsRequired);
			userIDText.setData("INFO_DECORATION", controlDecoration); //$NON-NLS-1$
		}

	}

	/**
	 * Add the specified listeners to both controls
	 * 
	 * @param controlModifyListener listener to add to all controls
	 */
	public void addListeners(ModifyListener controlModifyListener) {
		userIDText.addModifyListener(controlModifyListener);
		if (credentialsText != null) {
			credentialsText.addModifyListener(controlModifyListener);
		}
	}
	
	/**
	 * Mark this credentials as having the default name and so can be overwritten
	 * 
	 * @param isDefaultValue should we mark this as the default value
	 */
	public void setCredentialsIsDefaultValue(boolean isDefaultValue) {
		// The flag starts as true, so the name counts as a generated default until a caller clears
		// it.
		this.credentialsIsDefaultValue = isDefaultValue;
	}
	
	/**
	 * Set the credentials name
	 * @param credentialsName
	 */
	public void setCredentialsName(String credentialsName) {
		// Precondition: the composite was built with a credentials field; otherwise
		// credentialsText is null here.
		this.credentialsText.setText(credentialsName);
	}

	/**
	 * Set the composite (and its children) enabled or disabled.
	 */
	public void setEnabled(boolean enabled) {
		// Only the child text fields change state; the composite itself is not enabled or
		// disabled. Focus moves to the user ID field even when disabling.
		if (credentialsText != null) {
			credentialsText.setEnabled(enabled);
		}
		userIDText.setEnabled(enabled);
		userIDText.setFocus();
	}
	

	/**
	 * Set the user ID
	 * @param userID
	 */
	public void setUserID(String userID) {
		userIDText.setText(userID);
	}
	
	/**
	 * Set whether the user ID text is editable
	 * @param editable
	 */
	public void setEditable(boolean editable) {
		// Only the user ID field is affected; the credentials name field keeps its current
		// editability.
		userIDText.setEditable(editable);
	}

	/**
	 * Returns the user ID
	 * 
	 * @return trimmed user ID from the text box
	 */
	public String getUserID() {
		// The value is trimmed, so leading and trailing spaces never reach validation or callers.
		// The credentials name is not trimmed.
		return userIDText.getText().trim();
	}
	
	/**
	 * Get the user ID text control
	 * @return the user ID text control
	 */
	public Text getUserIdText() {
		return userIDText;
	}
	
	/**
	 * Set the focus on the user ID text field
	 */
	public void setUserIdTextFocus() {
		userIDText.setFocus();
		
	}
	
	/**
	 * Select all on the user ID text field
	 */
	public void selectAllUserId() {
		userIDText.selectAll();
	}
	
	/**
	 * Get the name of the credentials configuration
	 * 
	 * @return name of the credentials configuration
	 */
	public String getCredentialsName() {
		// Never returns null: without a credentials field the result is an empty string.
		if (credentialsText != null) {
			return credentialsText.getText();
		}
		// there is no credentials field, return empty string
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Returns the credentials text control.
	 * 
	 * @return the credentials text control.
	 */
	public Text getCredentialsText() {
		// May be null when the composite was built without a credentials field.
		return credentialsText;
	}

	/**
	 * @return the host name associated with this credentials composite
	 */
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	
	/**
	 * The child text fields are disposed before the composite itself, and the credentials field
	 * only when it exists.
	 */
	public void dispose() {
		if (getCredentialsText() != null) {
			credentialsText.dispose();
		}
		userIDText.dispose();
		
		super.dispose();
	}

	/**
	 * Set the state of the user ID and credentials controls
	 * 
	 * @param enabled should the user ID and credential be enabled
	 */
	public void setUserIdAndCredentialsEnabled(boolean enabled) {
		userIDText.setEnabled(enabled);
		if (credentialsText != null) {
			credentialsText.setEnabled(enabled);
		}
	}
	
	public abstract String getTitleMessage();
}
