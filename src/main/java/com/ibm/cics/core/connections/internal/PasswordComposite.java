/*
 * Builds an SWT panel in which a user picks an existing saved credential or enters a new one as a
 * username and password, a username with one-time password, a keystore certificate or a smartcard
 * certificate. The constructor adds mode-specific header widgets, then a credential-type combo,
 * then a StackLayout holding one child composite per credential type; choosing a type raises the
 * matching child to the top and records it as the current composite. Edits in any child, the type
 * combo and the radio buttons are all forwarded to listeners registered through addModifyListener.
 * Callers read the outcome through getCredentialsConfiguration, shouldCreateNewCredentials,
 * getCredentialType and the child composite getters.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.CertificateDetails;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.eclipse.common.editor.TitleAreaDialogErrorStateManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Composite that contains credentials related UI used in various dialogs for establishing connections and editing connection credentials.
 */
public class PasswordComposite extends Composite {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2011, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * The four credential kinds; the combo lists them in a different order (password, one-time
	 * password, keystore, smartcard), so positions are looked up with indexOf rather than ordinal.
	 */
	public enum CredentialType {
		PASSWORD, KEYSTORE, SMARTCARD, ONETIMEPASSWORD
	};

	private String hostName;
	private CredentialsMode credentialsMode;
	/**
	 * Created only in CREATE_OR_SELECT_CREDENTIAL mode; item i always names allCredentials.get(i),
	 * and the selection handlers rely on that index match.
	 */
	Combo credentialsCombo;
	private CredentialsConfiguration credentialsConfiguration;
	/**
	 * Holds its own copy of the caller's credentials in iteration order, so the combo's indexes
	 * stay aligned with it even if the caller's collection changes later.
	 */
	private List<CredentialsConfiguration> allCredentials = new ArrayList<CredentialsConfiguration>();
	/**
	 * Like the other radio button below, this is created only in CREATE_OR_SELECT_CREDENTIAL mode
	 * and stays null otherwise.
	 */
	Button createNewCredentialButton;
	Button useExistingCredentialButton;
	private String connectionDescription;
	/**
	 * Assigned only by createUserInterfaceForNoCredential; the first-credential header uses a
	 * local label of the same name, so this stays null in every other mode.
	 */
	private Label credentialsInfoLabel;
	private String thisIsTheFirstTimeToConnectMsg;
	/**
	 * Receivers must accept a null event, because the type combo and the radio buttons notify them
	 * with modifyText(null).
	 */
	private List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>(1);
	private ComboViewer credentialTypeCombo;
	private Composite stackComposite;
	private StackLayout stackLayout;
	/**
	 * Stays null when no configuration is passed in, which leaves the username and password
	 * composite on top.
	 */
	private CredentialType initialCredentialType;
	private boolean canSwitchCredentialsMode;
	/**
	 * Always the same object as stackLayout.topControl; the type combo listener and the
	 * constructor update the two together.
	 */
	private AbstractCredentialsComposite currentCredentialsComposite;
	private UsernameAndPasswordComposite usernameAndPasswordComposite;
	private UsernameAndPasswordComposite oneTimePasswordComposite;
	private CertificateComposite keystoreComposite;
	private CertificateComposite smartcardComposite;
	private TitleAreaDialogErrorStateManager errorStateManager;
	private boolean supportsCertificateAuth;
	private boolean supportsMfaAuth;

	/**
	 * The steps run in a fixed order: the initial credential type and the switching flag are
	 * worked out first because createCredentialTypeCombo reads them, all four child composites
	 * must exist before addListeners wires them, and the mode-specific enabling at the end needs
	 * the radio buttons and combos already built.
	 */
	public PasswordComposite(Composite parent, boolean showUserID, boolean aPasswordSaveable, CredentialsMode mode,
			Collection<CredentialsConfiguration> allCredentials, boolean supportsCertificateAuth, boolean supportsMfaAuth,
			CredentialsConfiguration credentialsConfiguration, TitleAreaDialogErrorStateManager errorStateManager) {
		super(parent, SWT.NONE);
		this.credentialsMode = mode;
		this.supportsCertificateAuth = supportsCertificateAuth;
		this.supportsMfaAuth = supportsMfaAuth;
		// ArrayList.addAll throws NullPointerException on a null collection, so callers must pass
		// an empty collection when none exist.
		this.allCredentials.addAll(allCredentials);
		this.errorStateManager = errorStateManager;

		// Switching is allowed only in modes that create credentials and only when the server
		// accepts certificates; MFA support does not enter into it.
		this.canSwitchCredentialsMode = doesModeSupportSwitchingCredentialType() && supportsCertificateAuth;
		this.credentialsConfiguration = credentialsConfiguration;
		if (credentialsConfiguration != null) {
			if (credentialsConfiguration.isCertificateCredential() == false) {
				initialCredentialType = credentialsConfiguration.isOneTimePassword() ? CredentialType.ONETIMEPASSWORD : CredentialType.PASSWORD;
			} else {
				// A certificate credential must carry a certificate; its source string decides
				// between smartcard and keystore.
				if (credentialsConfiguration.getCertificate().getSource().equals("SOURCE_CARD")) { //$NON-NLS-1$
					initialCredentialType = CredentialType.SMARTCARD;
				} else {
					// Only other possibility is keystore
					initialCredentialType = CredentialType.KEYSTORE;
				}
			}
		}

		GridLayout gridLayout = new GridLayout(3, false);
		setLayout(gridLayout);
		// The two creation modes each add their own header rows above the shared credential area;
		// edit, change-password and authenticate modes add none.
		if (mode == CredentialsMode.CREATE_FIRST_CREDENTIAL) {
			createUserInterfaceForFirstCredential();
		} else if (mode == CredentialsMode.CREATE_OR_SELECT_CREDENTIAL) {
			createUserInterfaceForNoCredential();
		}

		Composite createNewCredentialComposite = new Composite(this, SWT.NONE);
		GridData layout = new GridData(GridData.FILL, GridData.FILL, true, true);
		layout.horizontalSpan = 3;
		createNewCredentialComposite.setLayout(new GridLayout(3, false));
		createNewCredentialComposite.setLayoutData(layout);
		
		createCredentialTypeCombo(createNewCredentialComposite, aPasswordSaveable, mode == CredentialsMode.CREATE_OR_SELECT_CREDENTIAL);

		stackComposite = new Composite(createNewCredentialComposite, SWT.NONE);
		stackLayout = new StackLayout();
		stackComposite.setLayout(stackLayout);
		/* 
		 * The credential composites are added to the stack.
		 * These UI elements will be shown / hidden via the stackLayout.
		 */
		GridData stackData = new GridData(GridData.FILL, GridData.FILL, true, true);
		// Fixed pixel hint so the stacked composites keep one width whichever type is on top.
		stackData.widthHint = 550;
		stackData.verticalIndent = 10;
		// Indents the stack under the create-new radio button, matching the indent the type combo
		// gets in the same mode.
		if (mode == CredentialsMode.CREATE_OR_SELECT_CREDENTIAL) {
			stackData.horizontalIndent = 20;
		}
		stackComposite.setLayoutData(stackData);

		// The credentials-name textbox is left out only in AUTHENTICATE_CREDENTIAL mode.
		boolean addCredentialsTextbox = mode != CredentialsMode.AUTHENTICATE_CREDENTIAL;
		usernameAndPasswordComposite = new UsernameAndPasswordComposite(stackComposite, mode,
				aPasswordSaveable, hostName, addCredentialsTextbox, true);

		// The one-time password composite is never password-saveable, since it passes false where
		// the regular one passes aPasswordSaveable.
		oneTimePasswordComposite = new UsernameAndPasswordComposite(stackComposite, mode,
				false, hostName, addCredentialsTextbox, mode == CredentialsMode.AUTHENTICATE_CREDENTIAL);

		keystoreComposite = new CertificateComposite(stackComposite, hostName, addCredentialsTextbox, "SOURCE_FILE"); //$NON-NLS-1$
		smartcardComposite = new CertificateComposite(stackComposite, hostName, addCredentialsTextbox, "SOURCE_CARD"); //$NON-NLS-1$

		// Certificate lists are filled eagerly only for the type shown first; the others are
		// filled lazily when selected in the type combo.
		if (initialCredentialType == CredentialType.KEYSTORE) {
			currentCredentialsComposite = keystoreComposite;
			keystoreComposite.populateCertificates(errorStateManager);
		} else if (initialCredentialType == CredentialType.SMARTCARD) {
			currentCredentialsComposite = smartcardComposite;
			smartcardComposite.populateCertificates(errorStateManager);
		} else if (initialCredentialType == CredentialType.ONETIMEPASSWORD) {
			currentCredentialsComposite = oneTimePasswordComposite;
		} else {
			currentCredentialsComposite = usernameAndPasswordComposite;
		}
		this.stackLayout.topControl = currentCredentialsComposite;

		addListeners();

		// Starts with "use existing" chosen, so the new-credential fields are disabled and, if
		// nothing is selected yet, the first saved credential is selected and becomes the result,
		// replacing any configuration passed in.
		if (mode == CredentialsMode.CREATE_OR_SELECT_CREDENTIAL) {
			useExistingCredentialButton.setSelection(true);
			currentCredentialsComposite.setEnabled(false);
			credentialsCombo.setEnabled(true);
			if (credentialsCombo.getSelectionIndex() == -1) {
				if (credentialsCombo.getItemCount() > 0) {
					credentialsCombo.select(0);
					this.credentialsConfiguration = this.allCredentials.get(0);
				}
			}
		}

		// Runs after populateCertificates above, so the certificate combo already has entries to
		// match the edited configuration against.
		if (mode == CredentialsMode.EDIT_CREDENTIAL) {
			if (initialCredentialType == CredentialType.KEYSTORE) {
				keystoreComposite.selectCertificate(credentialsConfiguration);
			} else if (initialCredentialType == CredentialType.SMARTCARD) {
				smartcardComposite.selectCertificate(credentialsConfiguration);
			}
		}
	}

	/**
	 * indent is true only in CREATE_OR_SELECT_CREDENTIAL mode, where the combo sits under the
	 * create-new radio button.
	 */
	private void createCredentialTypeCombo(Composite parent, boolean passwordSaveable, boolean indent) {
		List<CredentialType> credentialTypes = Arrays.asList(CredentialType.PASSWORD, CredentialType.ONETIMEPASSWORD, CredentialType.KEYSTORE, CredentialType.SMARTCARD);
		GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
		if (indent) {
			data.horizontalIndent = 20;
		}
		data.verticalIndent = 5;
		data.horizontalSpan = 3;

		credentialTypeCombo = new ComboViewer(parent, SWT.READ_ONLY);
		credentialTypeCombo.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element == CredentialType.PASSWORD) {
					return Messages.PasswordComposite_usernameAndPassword;
				} else if (element == CredentialType.ONETIMEPASSWORD) {
					return Messages.PasswordComposite_usernameMultiFactor;
				} else if (element == CredentialType.KEYSTORE) {
					return Messages.PasswordComposite_certificateFromKeystore;
				} else {
					return Messages.PasswordComposite_certificateFromSmartcard;
				}
			}
		});
		credentialTypeCombo.setContentProvider(ArrayContentProvider.getInstance());
		credentialTypeCombo.setInput(credentialTypes);
		credentialTypeCombo.getCombo().setEnabled(canSwitchCredentialsMode);
		credentialTypeCombo.getCombo().setLayoutData(data);
		// With no initial type, indexOf(null) is -1 and the following select is ignored by SWT as
		// out of range, so PASSWORD stays selected; with an initial type, the second call selects
		// it.
		if (initialCredentialType == null) {
			credentialTypeCombo.getCombo().select(credentialTypes.indexOf(CredentialType.PASSWORD));
		}
		credentialTypeCombo.getCombo().select(credentialTypes.indexOf(initialCredentialType));
		credentialTypeCombo.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The viewer's content is the CredentialType list, so the first element of the
				// selection is always one of the four enum values.
				CredentialType selectedCredentialType = (CredentialType) ((StructuredSelection) event.getSelection()).getFirstElement();
				switch (selectedCredentialType) {
				case PASSWORD:
					stackLayout.topControl = usernameAndPasswordComposite;
					currentCredentialsComposite = usernameAndPasswordComposite;
					break;
				case KEYSTORE:
					stackLayout.topControl = keystoreComposite;
					currentCredentialsComposite = keystoreComposite;
					// The chosen certificate is read before populating so it can be re-selected
					// afterwards; populating happens only while the certificate combo is still
					// empty, so switching back and forth does not reload the list.
					CertificateDetails currentCertificateKeystore = keystoreComposite.getCertificate();
					if (keystoreComposite.getCertificateCombo().getItemCount() <= 0) {
						keystoreComposite.populateCertificates(errorStateManager);
					}
					if (currentCertificateKeystore != null) {
						keystoreComposite.selectCertificate(currentCertificateKeystore);
					}
					break;
				case SMARTCARD:
					stackLayout.topControl = smartcardComposite;
					currentCredentialsComposite = smartcardComposite;
					CertificateDetails currentCertificateSmartcard = smartcardComposite.getCertificate();
					if (smartcardComposite.getCertificateCombo().getItemCount() <= 0) {
						smartcardComposite.populateCertificates(errorStateManager);
					}
					if (currentCertificateSmartcard != null) {
						smartcardComposite.selectCertificate(currentCertificateSmartcard);
					}
					break;
				case ONETIMEPASSWORD:
					stackLayout.topControl = oneTimePasswordComposite;
					currentCredentialsComposite = oneTimePasswordComposite;
					break;
				}
				// Without relayout the StackLayout keeps painting the previous top control.
				stackComposite.layout();

				// Listeners are told the current composite changed so they can revalidate against
				// the newly shown fields.
				for (ModifyListener modifyListener : modifyListeners) {
					modifyListener.modifyText(null);
				}
			}
		});

		// In these modes the type is fixed at first; in CREATE_OR_SELECT_CREDENTIAL the radio
		// listener re-enables the combo once "create new" is chosen and switching is allowed.
		if (credentialsMode == CredentialsMode.CREATE_OR_SELECT_CREDENTIAL || credentialsMode == CredentialsMode.EDIT_CREDENTIAL) {
			credentialTypeCombo.getCombo().setEnabled(false);
		}
	}

	/**
	 * Returns null when both certificate and MFA authentication are supported; the caller treats
	 * null as no warning to show.
	 */
	private String getSomeCredentialTypesUnsupportedMessage(boolean supportsCertificate, boolean supportsMfa) {
		if (!supportsCertificate && !supportsMfa) {
			return Messages.PasswordComposite_certAndMfaUnsupported;
		} else if (!supportsCertificate) {
			return Messages.PasswordComposite_certUnsupported;
		} else if (!supportsMfa) {
			return Messages.PasswordComposite_mfaUnsupported;
		} else {
			return null;
		}
	}

	/**
	 * Builds the header for CREATE_OR_SELECT_CREDENTIAL mode: an info label, an optional warning
	 * row, the "use existing" radio button with the saved-credentials combo, and the "create new"
	 * radio button.
	 */
	private void createUserInterfaceForNoCredential() {

		credentialsInfoLabel = new Label(this, SWT.WRAP);
		GridData data = new GridData(GridData.FILL, SWT.CENTER, true, false);
		data.horizontalSpan = 3;
		data.widthHint = 350;
		credentialsInfoLabel.setLayoutData(data);
		thisIsTheFirstTimeToConnectMsg = Messages.PasswordComposite_NoCrededneitials_Info;
		credentialsInfoLabel.setText(thisIsTheFirstTimeToConnectMsg);

		String unsupportedMessage = getSomeCredentialTypesUnsupportedMessage(supportsCertificateAuth, supportsMfaAuth);
		if (unsupportedMessage != null) {
			// Icon and text share one grid row, taking the first two of the three columns.
			data = new GridData(SWT.LEFT, SWT.NONE, false, false);
			data.horizontalIndent = 25;
			Label imageLabel = new Label(this, SWT.NONE);
			imageLabel.setLayoutData(data);
			imageLabel.setImage(ConnectionsImages.getImage("WARNING")); //$NON-NLS-1$
			Label textLabel = new Label(this, SWT.WRAP);
			data = new GridData(SWT.LEFT, SWT.NONE, true, false);
			textLabel.setLayoutData(data);
			textLabel.setText(unsupportedMessage);
		}

		useExistingCredentialButton = new Button(this, SWT.RADIO);
		useExistingCredentialButton.setText(Messages.PasswordComposite_UseExistingCredentialsInfo);
		data = new GridData(GridData.FILL, SWT.NONE, true, false);
		data.verticalIndent = 5;
		data.horizontalSpan = 3;
		useExistingCredentialButton.setLayoutData(data);

		Composite useOldCredentialComposite = new Composite(this, SWT.NONE);
		GridData layout = new GridData(GridData.FILL, GridData.FILL, true, true);
		layout.horizontalSpan = 3;
		useOldCredentialComposite.setLayout(new GridLayout(3, false));
		useOldCredentialComposite.setLayoutData(layout);

		Label credentialsLabel = new Label(useOldCredentialComposite, SWT.NONE);
		credentialsLabel.setText(Messages.PasswordComposite_credentialsLabel);
		data = new GridData(SWT.NONE, SWT.NONE, false, false);
		data.horizontalIndent = 20;
		data.verticalIndent = 10;
		credentialsLabel.setLayoutData(data);

		credentialsCombo = new Combo(useOldCredentialComposite, SWT.BORDER | SWT.READ_ONLY);
		data = new GridData(GridData.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 15;
		data.widthHint = 250;
		data.horizontalSpan = 2;
		data.verticalIndent = 7;
		credentialsCombo.setLayoutData(data);
		for (CredentialsConfiguration credentialsConfiguration : allCredentials) {
			credentialsCombo.add(credentialsConfiguration.getName());
		}

		createNewCredentialButton = new Button(this, SWT.RADIO);
		createNewCredentialButton.setText(Messages.PasswordComposite_CreateLoginDetailsInfo);
		data = new GridData(SWT.FILL, SWT.TOP, true, true);
		data.horizontalSpan = 3;
		data.verticalIndent = 10;
		createNewCredentialButton.setLayoutData(data);

		// Maps the combo's selected index straight into allCredentials, relying on the items
		// having been added in list order.
		credentialsCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				credentialsConfiguration = allCredentials.get(credentialsCombo.getSelectionIndex());
			}
		});

		// One handler serves both radio buttons: it reads the "use existing" state and from it
		// sets the other button, the saved-credentials combo, the type combo and the current
		// credential fields, then notifies listeners.
		SelectionListener radioListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean useExistingCredentials = useExistingCredentialButton.getSelection();
				credentialsCombo.setEnabled(useExistingCredentials);
				createNewCredentialButton.setSelection(!useExistingCredentials);
				credentialTypeCombo.getCombo().setEnabled(!useExistingCredentials && canSwitchCredentialsMode);
				currentCredentialsComposite.setEnabled(!useExistingCredentials);
				for (ModifyListener modifyListener : modifyListeners) {
					modifyListener.modifyText(null);
				}
			}
		};
		createNewCredentialButton.addSelectionListener(radioListener);
		useExistingCredentialButton.addSelectionListener(radioListener);

		useExistingCredentialButton.setSelection(true);

	}

	/**
	 * Builds the header for CREATE_FIRST_CREDENTIAL mode: one wrapped label joining two messages
	 * with a space.
	 */
	private void createUserInterfaceForFirstCredential() {
		// The empty label takes the first grid cell, so the three-column label that follows cannot
		// fit in that row and drops to the next one.
		new Label(this, SWT.NONE); // empty label
		Label credentialsInfoLabel = new Label(this, SWT.WRAP);
		GridData data = new GridData(GridData.FILL, SWT.CENTER, true, false);
		data.horizontalSpan = 3;
		data.widthHint = 400;
		credentialsInfoLabel.setLayoutData(data);
		StringBuffer buffer = new StringBuffer();
		buffer.append(Messages.PasswordComposite_MustAssignOrCreateForConfigurationWithNoCredentials);
		buffer.append(" "); //$NON-NLS-1$
		buffer.append(Messages.PasswordComposite_NameHelpsToIdentifyInfo);
		credentialsInfoLabel.setText(buffer.toString());
	}

	/**
	 * Child composites and the type combo all share one forwarding listener; it walks
	 * modifyListeners when an event arrives, so listeners added after construction still receive
	 * events.
	 */
	private void addListeners() {

		ModifyListener controlModifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				for (ModifyListener modifyListener : modifyListeners) {
					modifyListener.modifyText(e);
				}
			}
		};
		usernameAndPasswordComposite.addListeners(controlModifyListener);
		oneTimePasswordComposite.addListeners(controlModifyListener);

		if (keystoreComposite != null) {
			keystoreComposite.addListeners(controlModifyListener);
		}
		if (smartcardComposite != null) {
			smartcardComposite.addListeners(controlModifyListener);
		}

		credentialTypeCombo.getCombo().addModifyListener(controlModifyListener);
	}

	/**
	 * Null is ignored. In CREATE_OR_SELECT_CREDENTIAL mode the combo selects the matching list
	 * entry; a configuration not in the list gives index -1, which SWT ignores, though the field
	 * is still replaced.
	 */
	public void setCredentials(CredentialsConfiguration credentialsConfiguration) {
		if (credentialsConfiguration == null) {
			return;
		}
		this.credentialsConfiguration = credentialsConfiguration;

		if (credentialsMode == CredentialsMode.CREATE_OR_SELECT_CREDENTIAL) {
			credentialsCombo.select(allCredentials.indexOf(credentialsConfiguration));
		} else if (credentialsMode == CredentialsMode.AUTHENTICATE_CREDENTIAL) {
		} else if (credentialsMode == CredentialsMode.EDIT_CREDENTIAL) {
			// In edit mode only the name field of the shown composite is refreshed.
			currentCredentialsComposite.setCredentialsName(credentialsConfiguration.getName());
		}
	}

	/**
	 * Returns the configuration chosen in the combo, the one set through setCredentials or the
	 * constructor, or null if none was given.
	 */
	public CredentialsConfiguration getCredentialsConfiguration() {
		return credentialsConfiguration;
	}

	public void setHostName(String aHostName) {
		this.hostName = aHostName;
		// The credential composites were built before the host was known; they name new
		// credentials after it.
		for (AbstractCredentialsComposite composite : new AbstractCredentialsComposite[] { usernameAndPasswordComposite, oneTimePasswordComposite, keystoreComposite, smartcardComposite }) {
			composite.setHostName(aHostName);
		}
	}

	/**
	 * The description is placed into the info message with MessageFormat; the label is updated
	 * only when it exists, that is in CREATE_OR_SELECT_CREDENTIAL mode.
	 */
	public void setConnectionDescription(String aConnectionDescription) {
		this.connectionDescription = aConnectionDescription;
		if (credentialsInfoLabel != null) {
			String credentialsInfoLblMessage = MessageFormat.format(thisIsTheFirstTimeToConnectMsg, connectionDescription);
			credentialsInfoLabel.setText(credentialsInfoLblMessage);
		}
	}

	/**
	 * Outside CREATE_OR_SELECT_CREDENTIAL mode the button is null and the answer is false.
	 */
	public boolean shouldCreateNewCredentials() {
		return createNewCredentialButton == null ? false : createNewCredentialButton.getSelection();
	}

	/**
	 * Derived from the composite on top rather than from the combo: a certificate composite with
	 * source "SOURCE_FILE" is KEYSTORE and any other source is SMARTCARD, while among the rest
	 * only the one-time password composite gives ONETIMEPASSWORD.
	 */
	public CredentialType getCredentialType() {
		if (currentCredentialsComposite instanceof CertificateComposite) {
			String certificateSource = ((CertificateComposite) currentCredentialsComposite).getCertificateSource();
			if (certificateSource.equals("SOURCE_FILE")) { //$NON-NLS-1$
				return CredentialType.KEYSTORE;
			} else {
				return CredentialType.SMARTCARD;
			}
		}
		if (currentCredentialsComposite == oneTimePasswordComposite) {
			return CredentialType.ONETIMEPASSWORD;
		} else {
			return CredentialType.PASSWORD;
		}
	}

	public void addModifyListener(ModifyListener aModifyListener) {
		modifyListeners.add(aModifyListener);
	}

	public AbstractCredentialsComposite getCurrentCredentialsComposite() {
		return currentCredentialsComposite;
	}

	public UsernameAndPasswordComposite getUsernameAndPasswordComposite() {
		return usernameAndPasswordComposite;
	}

	public UsernameAndPasswordComposite getOneTimePasswordComposite() {
		return oneTimePasswordComposite;
	}

	public CertificateComposite getKeystoreComposite() {
		return keystoreComposite;
	}

	public CertificateComposite getSmartcardComposite() {
		return smartcardComposite;
	}

	/**
	 * Nothing is focused while the fields are disabled, as when "use existing" is selected.
	 * Change-password and authenticate modes go to the password field. Otherwise a password
	 * credential with a password already present goes to the password, and every other case goes
	 * to the user ID.
	 */
	public void setInitialFocus() {
		if (currentCredentialsComposite.isEnabled()) {
			if (credentialsMode == CredentialsMode.CHANGE_PASSWORD
					|| credentialsMode == CredentialsMode.AUTHENTICATE_CREDENTIAL) {
				if (getCredentialType() == CredentialType.ONETIMEPASSWORD) {
					oneTimePasswordComposite.setPasswordTextFocus();
					oneTimePasswordComposite.selectAllPassword();
				} else {
					usernameAndPasswordComposite.setPasswordTextFocus();
					usernameAndPasswordComposite.selectAllPassword();
				}
			} else {
				if (getCredentialType() == CredentialType.PASSWORD) {
					if (StringUtil.hasContent(usernameAndPasswordComposite.getPasswordAsCharArray())) {
						usernameAndPasswordComposite.setPasswordTextFocus();
						usernameAndPasswordComposite.selectAllPassword();
					} else {
						currentCredentialsComposite.setUserIdTextFocus();
						currentCredentialsComposite.selectAllUserId();
					}
				} else {
					currentCredentialsComposite.setUserIdTextFocus();
					currentCredentialsComposite.selectAllUserId();
				}
			}
		}
	}

	/**
	 * Delegates to whichever composite is on top, so the message follows the selected type.
	 */
	public String getTitleMessage() {
		return currentCredentialsComposite.getTitleMessage();
	}

	/**
	 * Only the creation modes let the user change credential type; edit, change-password and
	 * authenticate keep the type of the existing credential.
	 */
	private boolean doesModeSupportSwitchingCredentialType() {
		if (credentialsMode == CredentialsMode.EDIT_CREDENTIAL
				|| credentialsMode == CredentialsMode.CHANGE_PASSWORD
				|| credentialsMode == CredentialsMode.AUTHENTICATE_CREDENTIAL) {
			return false;
		}
		return true;
	}
}
