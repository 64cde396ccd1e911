/*
 * Builds the workbench preference page for SSL/TLS certificate settings: a trust store, a key
 * store, a smartcard driver, hostname verification and an advanced protocol choice. init attaches
 * a scoped preference store. createContents then builds the four sections, loads stored values
 * into the widgets and turns on validation. Widget listeners call validate after edits, which
 * checks the stores and driver path and sets the page's valid state and error text. The
 * canValidate flag stops validation while the code itself fills the fields, so performDefaults
 * follows the same order as createContents. performOk writes the widgets back to the store, and
 * hands passphrases and the smartcard PIN to their separate holders.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.Activator;
import com.ibm.cics.core.comm.ExplorerHostnameVerifier;
import com.ibm.cics.core.comm.ExplorerKeyStoreManager;
import com.ibm.cics.core.comm.ExplorerSecurityHelper;
import com.ibm.cics.eclipse.common.ui.TextInput;

import java.io.File;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * This class controls the fields and layout of the certificate preference page. 
 */
public class CertificatesPreference extends PreferencePage implements IWorkbenchPreferencePage {
	/** @hidden */
	static final String COPYRIGHT = "(c) Copyright Example Corp. All Rights Reserved."; //$NON-NLS-1$

	/**
	 * Tracer for the enter and exit calls in init, createContents, validate, performOk,
	 * performDefaults and enablementChecks.
	 */
	private static final Debug debug = new Debug(CertificatesPreference.class);
	/**
	 * Store formats offered in both the trust and key combos. The combos are DROP_DOWN without
	 * READ_ONLY, so the user can type other values, and whatever text they hold is validated and
	 * saved.
	 */
	private static final String[] DBTYPES = new String[] { "JKS", "JCEKS", "PKCS12" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * The first entry is the localized default label. performOk turns that label into an empty
	 * stored string, and createContents and performDefaults turn an empty stored value back into
	 * the label.
	 */
	private static final String[] PROTOCOLS = new String[] { Messages.CertificatesPreference_default, "TLSv1.2", "TLSv1.3" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Initial text of both store-type combos; createContents overwrites it with the stored values.
	 */
	private static final String DBTYPE_DEFAULT = "JKS"; //$NON-NLS-1$

	/**
	 * The widget fields below are created by the create*Section methods and read by listeners,
	 * validate, performOk and performDefaults, so those methods need createContents to have run
	 * first.
	 */
	private Text trustFileText;
	private Text trustPhraseText;
	private Text keyPhraseText;
	private Text keyFileText;
	private Combo keycombo;
	private Combo trustcombo;
	private Button useSameForBoth;
	private Button disableCheckBox;
	private Group trustGroup;
	private Group keyGroup;
	private Group smartcardGroup;
	private Group hostnameVerificationGroup;
	private Button trustBrowseButton;
	private Button keyBrowseButton;
	private Combo protocolCombo;
	/**
	 * False while code fills widgets with setText, because that fires modify listeners that call
	 * validate on half-loaded values. validationEnabled sets it true once everything is loaded.
	 */
	private boolean canValidate = false;
	private Label keylabel2;
	private Label keylabel3;
	private Label keylabel4;
	private Text driverPathText;
	private Text driverPINText;
	private Button smartcardBrowseButton;
	private Button usePKCS11Button;
	private Button useWindowsButton;
	private Button disableHostnameVerificationCheckBox;

	/**
	 * Create a new preference page.
	 */
	public CertificatesPreference() {
	}

	/**
	 * Create a new preference page with a specified title.
	 * 
	 * @param title title for the page 
	 */
	public CertificatesPreference(String title) {
		// The preference store is still attached later, in init, as with the other constructors.
		super(title);
	}

	/**
	 * Create a new preference page with a specified title and image.
	 * 
	 * @param title    title for the page 
	 * @param image    {@link ImageDescriptor} for the image to use on the page
	 */
	public CertificatesPreference(String title, ImageDescriptor image) {
		super(title, image);
	}

	/* (non-Javadoc)
	* @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	*/
	public void init(IWorkbench workbench) {
		debug.enter("init"); //$NON-NLS-1$
		//use ScopedPreferenceStore so preferences are persisted
		setPreferenceStore(new ScopedPreferenceStore(InstanceScope.INSTANCE, Activator.getDefault().getBundle().getSymbolicName()));
		debug.exit("init"); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		debug.enter("createContents"); //$NON-NLS-1$
		// Reset so the modify listeners fired by the setText calls below skip validation until
		// validationEnabled runs.
		canValidate = false;

		// Two nested composites: the outer one has no horizontal margin, and the inner one has
		// 2-pixel margins. The inner one holds the sections and is the control this method
		// returns.
		Composite major = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		major.setLayout(layout);
		major.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite composite = new Composite(major, SWT.NONE);
		layout = new GridLayout();
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		//First task line
		Text descriptionText = new Text(composite, SWT.LEFT | SWT.READ_ONLY);
		descriptionText.setText(Messages.CertificatesPreference_description);
		// The sections are built in this order, and all four must exist before the listener below
		// and the value loading that follows, because the listeners cross-reference widgets from
		// other sections.
		createTruststoreSection(composite);
		createKeystoreSection(composite);
		createSmartcardSection(composite);
		createHostnameVerificationSection(composite);

		// When checked, the current trust file, passphrase and type are copied into the key
		// controls and the key controls are disabled. When unchecked, the key controls are enabled
		// again but keep the copied values, so the user can edit from there.
		useSameForBoth.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				keyFileText.setEnabled(!((Button) e.getSource()).getSelection());
				keyFileText.setText(trustFileText.getText());
				keyBrowseButton.setEnabled(!((Button) e.getSource()).getSelection());
				keyPhraseText.setEnabled(!((Button) e.getSource()).getSelection());
				keyPhraseText.setText(trustPhraseText.getText());
				keycombo.setEnabled(!((Button) e.getSource()).getSelection());
				keycombo.setText(trustcombo.getText());
				validate();
			}

		});

		//Advanced Group additional Protocol field
		Group protocolGroup = new Group(parent, SWT.NONE);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 5;
		layout.numColumns = 2;
		protocolGroup.setLayout(layout);
		protocolGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
				| GridData.FILL_VERTICAL));
		protocolGroup.setText(Messages.CertificatesPreference_advanced);
		Text pgroupdescription = new Text(protocolGroup, SWT.LEFT | SWT.MULTI | SWT.READ_ONLY);
		pgroupdescription.setText(Messages.CertificatesPreference_advanced_message);
		GridData pgdLayoutdata = new GridData();
		pgdLayoutdata.horizontalSpan = 2;
		pgroupdescription.setLayoutData(pgdLayoutdata);

		//Advanced Sec protocol 
		Label pgroupLabel = new Label(protocolGroup, SWT.LEFT);
		pgroupLabel.setText(Messages.CertificatesPreference_protocol);
		// Editable combo, so any protocol text can be entered; performOk trims it before storing.
		protocolCombo = new Combo(protocolGroup, SWT.BORDER);
		// Placeholder text only; it is replaced by the stored protocol further down.
		protocolCombo.setText(Messages.CertificatesPreference_default);
		protocolCombo.setItems(PROTOCOLS);
		protocolCombo.setToolTipText(Messages.CertificatesPreference_protocol_tooltip);

		//Set the current stored values in the controls
		IPreferenceStore store = getPreferenceStore();
		// Loading the trust fields fires their modify listeners. useSameForBoth has not been
		// restored yet at this point, so it is unchecked and no copying into the key fields
		// happens; the key fields then get their own stored values.
		trustFileText.setText(store.getString("javax.net.ssl.trustStore")); //$NON-NLS-1$
		// Passphrases are not read from the preference store but from the plugin's passphrase
		// manager, which returns them as char arrays.
		trustPhraseText.setText(String.valueOf(InternalConnectionsPlugin.getDefault().getPassphraseManager().getTrustStorePassphraseAsCharArray()));
		trustcombo.setText(store.getString("com.ibm.cics.core.comm.truststore.dbType")); //$NON-NLS-1$
		keyFileText.setText(store.getString("javax.net.ssl.keyStore")); //$NON-NLS-1$
		keyPhraseText.setText(String.valueOf(InternalConnectionsPlugin.getDefault().getPassphraseManager().getKeyStorePassphraseAsCharArray()));
		keycombo.setText(store.getString("com.ibm.cics.core.comm.keystore.dbType")); //$NON-NLS-1$
		useSameForBoth.setSelection(store.getBoolean("com.ibm.cics.core.comm.truststore.same")); //$NON-NLS-1$
		disableCheckBox.setSelection(store.getBoolean("com.ibm.cics.core.comm.truststore.ignore")); //$NON-NLS-1$

		driverPathText.setText(store.getString("com.ibm.cics.core.comm.smartcardDriverPath")); //$NON-NLS-1$
		// The smartcard PIN likewise comes from ExplorerSecurityHelper rather than from the
		// preference store.
		driverPINText.setText(String.valueOf(ExplorerSecurityHelper.getSmartcardPinAsCharArray()));

		// Both radio buttons are set explicitly, so exactly one is selected whatever the stored
		// flag is.
		boolean usePKCS11 = store.getBoolean("com.ibm.cics.core.comm.usePKCS11Driver"); //$NON-NLS-1$
		usePKCS11Button.setSelection(usePKCS11);
		useWindowsButton.setSelection(!usePKCS11);
		updatePKCS11Enablement(usePKCS11); // disable driverPath and driverPIN fields if Use PKCS#11 Driver is not selected

		// An empty stored protocol means the default. For example, "" shows the localized default
		// label, while "TLSv1.3" is shown unchanged.
		String protoc = store.getString("com.ibm.cics.core.comm.security.protocol"); //$NON-NLS-1$
		if (protoc.equals("")) { //$NON-NLS-1$
			protoc = Messages.CertificatesPreference_default;
		}
		protocolCombo.setText(protoc);

		// Trust controls are disabled when the ignore-trust-store box is checked.
		enablementChecks(!disableCheckBox.getSelection());

		// Runs only after every widget holds its loaded value, so the first validation sees a
		// complete state and sets the initial error or info message.
		validationEnabled();

		// Links the page to the help topic whose ID getHelpContextID returns.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, getHelpContextID());

		debug.exit("createContents"); //$NON-NLS-1$
		return composite;
	}

	/**
	 * Builds a four-column group with these rows: the ignore check box, a description, the file
	 * name field spanning two columns with a Browse button, the passphrase field, and the
	 * store-type combo. The listeners here copy trust values into the key controls whenever "use
	 * same" is checked.
	 */
	private void createTruststoreSection(Composite parent) {
		trustGroup = new Group(parent, SWT.NONE);
		trustGroup.setText(Messages.CertificatesPreference_trust_store_detail);
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		trustGroup.setLayout(layout);
		trustGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		disableCheckBox = new Button(trustGroup, SWT.CHECK);
		disableCheckBox.setText(Messages.CertificatesPreference_disable);
		disableCheckBox.setToolTipText(Messages.CertificatesPreference_disable_tooltip);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		disableCheckBox.setLayoutData(gridData);
		// Switching the ignore box changes what validate checks. When it is checked, only the key
		// store is validated and the trust controls are disabled.
		disableCheckBox.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				enablementChecks(!((Button) e.getSource()).getSelection());
				validate();

			}
		});
		//Task lines for Trust Store group
		Text tl1 = new Text(trustGroup, SWT.LEFT | SWT.READ_ONLY);
		tl1.setText(Messages.CertificatesPreference_trust_store_contains);
		GridData data = new GridData();
		data.horizontalSpan = 4;
		tl1.setLayoutData(data);
		Label l = new Label(trustGroup, SWT.LEFT);
		l.setText(Messages.CertificatesPreference_File_name);
		trustFileText = new Text(trustGroup, SWT.BORDER);
		TextInput.setAccessibleLabel(trustFileText, l);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		trustFileText.setLayoutData(data);
		trustFileText.setToolTipText(Messages.CertificatesPreference_trust_store_contains);
		// While "use same" is checked, each trust file edit is copied into the key file field, and
		// that field's own listener validates again.
		trustFileText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (useSameForBoth.getSelection()) keyFileText.setText(trustFileText.getText());
				validate();
			}
		});

		// A file picked through browse goes into trustFileText, which triggers the
		// copy-and-validate listener above.
		trustBrowseButton = createBrowseButton(trustGroup);
		trustBrowseButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				browse(Messages.CertificatesPreference_trust_file, trustFileText);
			}

		});
		trustBrowseButton.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				browse(Messages.CertificatesPreference_trust_file, trustFileText);
			}
		});
		l = new Label(trustGroup, SWT.LEFT);
		l.setText(Messages.CertificatesPreference_passphrase);
		// PASSWORD style masks the passphrase as it is typed.
		trustPhraseText = new Text(trustGroup, SWT.BORDER | SWT.PASSWORD);
		TextInput.setAccessibleLabel(trustPhraseText, l);
		data = new GridData(GridData.FILL_HORIZONTAL);
		trustPhraseText.setLayoutData(data);
		trustPhraseText.setToolTipText(Messages.CertificatesPreference_passphrase);
		trustPhraseText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (useSameForBoth.getSelection()) keyPhraseText.setText(trustPhraseText.getText());
				validate();
			}
		});

		new Label(trustGroup, SWT.LEFT).setText(Messages.CertificatesPreference_dbtype);
		// Only a selection listener is registered, so picking a list item copies the value and
		// validates. Typed text is read whenever validate next runs.
		trustcombo = new Combo(trustGroup, SWT.DROP_DOWN);
		trustcombo.setItems(DBTYPES);
		trustcombo.setText(DBTYPE_DEFAULT);
		trustcombo.setToolTipText(Messages.CertificatesPreference_dbtype_tooltip);
		trustcombo.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if (useSameForBoth.getSelection()) keycombo.setText(trustcombo.getText());
				validate();
			}

		});

	}

	/**
	 * Builds the key-store group in the same four-column layout as the trust group, plus the "use
	 * same" check box whose listener is attached in createContents. Key field listeners only
	 * validate; they never copy anything back into the trust fields.
	 */
	private void createKeystoreSection(Composite parent) {

		keyGroup = new Group(parent, SWT.NONE);
		keyGroup.setText(Messages.CertificatesPreference_key_store_detail);
		GridData data = new GridData(SWT.FILL);
		keyGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		keyGroup.setLayout(layout);
		keyGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		//Task Line for Key Store group
		data = new GridData();
		Text kl1 = new Text(keyGroup, SWT.LEFT | SWT.READ_ONLY);
		kl1.setText(Messages.CertificatesPreference_key_store_contains);
		data.horizontalSpan = 4;
		kl1.setLayoutData(data);

		// Created here but wired up in createContents, because its listener needs the trust
		// widgets and the key widgets to exist.
		useSameForBoth = new Button(keyGroup, SWT.CHECK);
		useSameForBoth.setText(Messages.CertificatesPreference_use_same);
		useSameForBoth.setToolTipText(Messages.CertificatesPreference_use_same_tooltip);
		data = new GridData();
		data.horizontalSpan = 4;
		useSameForBoth.setLayoutData(data);

		data = new GridData();
		keylabel2 = new Label(keyGroup, SWT.LEFT);
		keylabel2.setText(Messages.CertificatesPreference_File_name);
		keyFileText = new Text(keyGroup, SWT.BORDER);
		TextInput.setAccessibleLabel(keyFileText, keylabel2);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		keyFileText.setLayoutData(data);
		keyFileText.setToolTipText(Messages.CertificatesPreference_key_store_contains);
		keyFileText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		keyBrowseButton = createBrowseButton(keyGroup);
		keyBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				browse(Messages.CertificatesPreference_key_file, keyFileText);
			}
		});
		keyBrowseButton.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				browse(Messages.CertificatesPreference_key_file, keyFileText);
			}
		});
		keylabel3 = new Label(keyGroup, SWT.LEFT);
		keylabel3.setText(Messages.CertificatesPreference_passphrase);
		keyPhraseText = new Text(keyGroup, SWT.BORDER | SWT.PASSWORD);
		TextInput.setAccessibleLabel(keyPhraseText, keylabel3);
		data = new GridData(GridData.FILL_HORIZONTAL);
		keyPhraseText.setLayoutData(data);
		keyPhraseText.setToolTipText(Messages.CertificatesPreference_passphrase);
		keyPhraseText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		keylabel4 = new Label(keyGroup, SWT.LEFT);
		keylabel4.setText(Messages.CertificatesPreference_dbtype);
		keycombo = new Combo(keyGroup, SWT.DROP_DOWN);
		keycombo.setItems(DBTYPES);
		keycombo.setText(DBTYPE_DEFAULT);
		keycombo.setToolTipText(Messages.CertificatesPreference_dbtype_tooltip);
		keycombo.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				validate();
			}

		});
	}

	/**
	 * Builds the smartcard group: a wrapped description, radio buttons for the Windows
	 * cryptography services or a PKCS#11 driver, then the driver path and PIN fields. Edits in
	 * this group discard the registered smartcard providers through ExplorerKeyStoreManager.
	 */
	private void createSmartcardSection(Composite parent) {
		smartcardGroup = new Group(parent, SWT.NONE);
		smartcardGroup.setText(Messages.CertificatesPreference_smartCardDetails);
		smartcardGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		smartcardGroup.setLayout(layout);
		smartcardGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// A wide width hint on a WRAP text spanning all four columns, so the description wraps
		// within the group.
		GridData data = new GridData();
		data.widthHint = 1000;
		Text s = new Text(smartcardGroup, SWT.LEFT | SWT.WRAP | SWT.READ_ONLY);
		s.setText(Messages.CertificatesPreference_smartcardDriverDescription);
		data.horizontalSpan = 4;
		s.setLayoutData(data);

		useWindowsButton = new Button(smartcardGroup, SWT.RADIO);
		useWindowsButton.setText(Messages.CertificatesPreference_useWindowsCryptographyServices);
		// The same GridData object is given to both radio buttons, so the verticalIndent of 5 set
		// after the second button applies to both.
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		useWindowsButton.setLayoutData(data);
		data.horizontalSpan = 4;

		usePKCS11Button = new Button(smartcardGroup, SWT.RADIO);
		usePKCS11Button.setText(Messages.CertificatesPreference_usePKCS11Driver);
		usePKCS11Button.setLayoutData(data);
		data.horizontalSpan = 4;
		data.verticalIndent = 5;

		data = new GridData(SWT.BEGINNING);
		data.horizontalIndent = 20;
		Label l = new Label(smartcardGroup, SWT.LEFT);
		l.setText(Messages.CertificatesPreference_driverPath);
		l.setLayoutData(data);
		driverPathText = new Text(smartcardGroup, SWT.BORDER);
		TextInput.setAccessibleLabel(driverPathText, l);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		driverPathText.setLayoutData(data);
		driverPathText.setToolTipText(Messages.CertificatesPreference_driverPath);
		// Edits to the driver path are validated and clear the smartcard providers only while
		// PKCS#11 is selected.
		driverPathText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (usePKCS11Button.getSelection()) {
					validate();
					ExplorerKeyStoreManager.removeAllSmartcardProviders();
				}
			}
		});

		smartcardBrowseButton = createBrowseButton(smartcardGroup);
		smartcardBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				browse(Messages.CertificatesPreference_driverPath, driverPathText);
			}
		});
		smartcardBrowseButton.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				browse(Messages.CertificatesPreference_driverPath, driverPathText);
			}
		});

		data = new GridData(SWT.BEGINNING);
		data.horizontalIndent = 20;
		l = new Label(smartcardGroup, SWT.LEFT);
		l.setText(Messages.CertificatesPreference_driverPIN);
		l.setLayoutData(data);
		driverPINText = new Text(smartcardGroup, SWT.BORDER | SWT.PASSWORD);
		TextInput.setAccessibleLabel(driverPINText, l);
		data = new GridData(SWT.BEGINNING);
		data.horizontalSpan = 1;
		data.widthHint = 40;
		driverPINText.setLayoutData(data);
		driverPINText.setToolTipText(Messages.CertificatesPreference_driverPIN);
		// PIN edits are not validated, since validate never reads the PIN, but they still clear
		// the smartcard providers.
		driverPINText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				ExplorerKeyStoreManager.removeAllSmartcardProviders();
			}
		});

		// One listener is shared by both radio buttons. It reads the PKCS#11 state, enables or
		// disables the driver fields, validates, and clears the providers.
		SelectionListener radioListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean usePKCS11 = usePKCS11Button.getSelection();
				updatePKCS11Enablement(usePKCS11);
				validate();
				ExplorerKeyStoreManager.removeAllSmartcardProviders();
			}
		};
		useWindowsButton.addSelectionListener(radioListener);
		usePKCS11Button.addSelectionListener(radioListener);

		// Windows Services is only available on Windows
		String osName = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
		if (!osName.contains("win")) { //$NON-NLS-1$
			useWindowsButton.setEnabled(false);
			usePKCS11Button.setSelection(true);
			getPreferenceStore().setValue("com.ibm.cics.core.comm.usePKCS11Driver", true); //$NON-NLS-1$
		}
	}

	/**
	 * Builds the hostname-verification group. The state of the check box comes from two system
	 * properties named in ExplorerHostnameVerifier and from the stored override preference.
	 */
	private void createHostnameVerificationSection(Composite parent) {
		hostnameVerificationGroup = new Group(parent, SWT.NONE);
		hostnameVerificationGroup.setText(Messages.CertificatesPreference_sslHostnameVerification);
		hostnameVerificationGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		hostnameVerificationGroup.setLayout(layout);
		hostnameVerificationGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Text s = new Text(hostnameVerificationGroup, SWT.LEFT | SWT.WRAP | SWT.READ_ONLY);
		s.setText(Messages.CertificatesPreference_hostnameOverrideDescription);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 4;
		s.setLayoutData(data);

		disableHostnameVerificationCheckBox = new Button(hostnameVerificationGroup, SWT.CHECK);
		disableHostnameVerificationCheckBox.setText(Messages.CertificatesPreference_disableHostnameVerification);
		disableHostnameVerificationCheckBox.setToolTipText(Messages.CertificatesPreference_disableHostnameVerification);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		disableHostnameVerificationCheckBox.setLayoutData(gridData);
		// value of system property determines if the checkbox is checked and enabled or not
		boolean allowOverride = Boolean.valueOf(System.getProperty(ExplorerHostnameVerifier.ALLOW_OVERRIDE_HOSTNAME_VERIFICATION, "true")).booleanValue(); //$NON-NLS-1$
		boolean forceOverride = Boolean.valueOf(System.getProperty(ExplorerHostnameVerifier.FORCE_OVERRIDE_HOSTNAME_VERIFICATION, "false")).booleanValue(); //$NON-NLS-1$
		disableHostnameVerificationCheckBox.setEnabled(allowOverride && !forceOverride);
		Boolean isOverridden = getPreferenceStore().getBoolean("com.ibm.cics.core.comm.overrideHostnameVerification"); //$NON-NLS-1$
		disableHostnameVerificationCheckBox.setSelection(isOverridden || forceOverride); // if force is false respect user preference
	}

	/**
	 * Width is the larger of the standard dialog button width converted to pixels and the button's
	 * preferred width, so a long localized label is not clipped.
	 */
	private Button createBrowseButton(Composite parent) {
		Button browseButton = new Button(parent, SWT.NONE);
		browseButton.setText(Messages.CertificatesPreference_browse);
		browseButton.setToolTipText(Messages.CertificatesPreference_browse_tooltip); 
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		data.widthHint = Math.max(widthHint, browseButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		browseButton.setLayoutData(data);
		return browseButton;
	}

	private String getHelpContextID() {
		return "com.ibm.cics.explorer.connection_certificate_management_preferences"; //$NON-NLS-1$
	}

	/**
	 * Must be called after all widgets are populated; it lifts the canValidate gate and validates
	 * once.
	 */
	private void validationEnabled() {
		canValidate = true;
		validate();
	}

	/**
	 * Returns true when no message results. While canValidate is false it changes no page state
	 * and returns true. Otherwise it checks both stores, or only the key store when the trust
	 * store is ignored. If that passes and PKCS#11 is selected, it checks the driver path, then
	 * sets valid or error state from the message.
	 */
	private boolean validate() {
		debug.enter("validate"); //$NON-NLS-1$
		String message = ""; //$NON-NLS-1$
		if(canValidate){
			if (!disableCheckBox.getSelection()) {
				message = ExplorerSecurityHelper.validateStoreDetail(
						trustFileText.getText(),
						trustPhraseText.getText(),
						trustcombo.getText(),
						keyFileText.getText(),
						keyPhraseText.getText(),
						keycombo.getText());
			} else {
				message = ExplorerKeyStoreManager.validateKeyStore(
						keyFileText.getText(),
						keyPhraseText.getText(),
						keycombo.getText());
			}
			if(message.isEmpty() && usePKCS11Button.getSelection()) {
				message = validateDriverPath();
			}
			// This exact sentinel string is compared verbatim and replaced with the localized
			// store-format message.
			if( ("Invalid_store_format_message").equals(message) ){ //$NON-NLS-1$
				this.setValid(false);
				setErrorMessage(Messages.Invalid_store_format_message);	
			}
			else if( StringUtil.hasContent(message)){
				// Messages that begin with the DerInputStream or java.io.EOFException prefixes are
				// replaced by the generic invalid-keystore text. Any other non-empty message is
				// shown as it is.
				if( !StringUtil.hasContent(message)
						|| message.startsWith("DerInputStream") //$NON-NLS-1$
						|| message.startsWith("java.io.EOFException")){ //$NON-NLS-1$
					message = Messages.Invalid_keystore_format;
				}
				setValid(false);
				setErrorMessage(message);
			}else {
				// No problem found: the page becomes valid, the error text is cleared and the
				// informational message is shown.
				setValid(true);
				setErrorMessage(null);
				setMessage(Messages.CertificatesPreference_message);
			}
		}

		debug.exit("validate", message); //$NON-NLS-1$
		// Listeners ignore this result; only the page's valid and error state is used by them.
		return !StringUtil.hasContent(message);
	}

	/* (non-Javadoc)
	* @see org.eclipse.jface.preference.IPreferencePage#performOk()
	*/
	public boolean performOk() {
		// Copies every widget into the preference store. Passphrases and the PIN are not stored
		// there but handed as char arrays to the passphrase manager and ExplorerSecurityHelper.
		// Returns true unconditionally.
		debug.enter("performOk"); //$NON-NLS-1$
		IPreferenceStore store = getPreferenceStore();

		store.setValue("javax.net.ssl.trustStore", trustFileText.getText()); //$NON-NLS-1$
		store.setValue("com.ibm.cics.core.comm.truststore.dbType", trustcombo.getText()); //$NON-NLS-1$
		store.setValue("javax.net.ssl.keyStore", keyFileText.getText()); //$NON-NLS-1$
		store.setValue("com.ibm.cics.core.comm.keystore.dbType", keycombo.getText()); //$NON-NLS-1$
		store.setValue("com.ibm.cics.core.comm.truststore.same", useSameForBoth.getSelection()); //$NON-NLS-1$
		store.setValue("com.ibm.cics.core.comm.truststore.ignore", disableCheckBox.getSelection()); //$NON-NLS-1$

		store.setValue("com.ibm.cics.core.comm.usePKCS11Driver", usePKCS11Button.getSelection()); //$NON-NLS-1$
		store.setValue("com.ibm.cics.core.comm.smartcardDriverPath", driverPathText.getText()); //$NON-NLS-1$
		store.setValue("com.ibm.cics.core.comm.overrideHostnameVerification", disableHostnameVerificationCheckBox.getSelection()); //$NON-NLS-1$

		// The protocol is trimmed, and the default label becomes an empty string. For example, "
		// TLSv1.2 " is stored as "TLSv1.2".
		String protoc = protocolCombo.getText().trim();
		if (protoc.equals(Messages.CertificatesPreference_default)) {
			protoc = ""; //$NON-NLS-1$
		}
		store.setValue("com.ibm.cics.core.comm.security.protocol", protoc); //$NON-NLS-1$

		InternalConnectionsPlugin.getDefault().getPassphraseManager().setTrustStorePassphrase(trustPhraseText.getText().toCharArray());
		InternalConnectionsPlugin.getDefault().getPassphraseManager().setKeyStorePassphrase(keyPhraseText.getText().toCharArray());
		ExplorerSecurityHelper.setSmartcardPin(driverPINText.getText().toCharArray());

		debug.exit("performOk", Boolean.valueOf(true)); //$NON-NLS-1$
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	public void performDefaults() {
		// Restores default values into the widgets, then revalidates. The passphrases and PIN are
		// reloaded from their current holders rather than reset, and the hostname check box is
		// unchecked and enabled according to the allow property alone.
		debug.enter("performDefaults"); //$NON-NLS-1$

		// Turns validation off while the fields are reset. When trustFileText is reset, a
		// still-checked "use same" copies it into keyFileText, and keyFileText is then overwritten
		// by its own default a few lines later.
		canValidate = false;

		IPreferenceStore store = getPreferenceStore();
		trustFileText.setText(store.getDefaultString("javax.net.ssl.trustStore")); //$NON-NLS-1$
		trustPhraseText.setText(String.valueOf(InternalConnectionsPlugin.getDefault().getPassphraseManager().getTrustStorePassphraseAsCharArray()));
		trustcombo.setText(store.getDefaultString("com.ibm.cics.core.comm.truststore.dbType")); //$NON-NLS-1$
		useSameForBoth.setSelection(store.getDefaultBoolean("com.ibm.cics.core.comm.truststore.same")); //$NON-NLS-1$
		keyFileText.setText(store.getDefaultString("javax.net.ssl.keyStore")); //$NON-NLS-1$
		keyPhraseText.setText(String.valueOf(InternalConnectionsPlugin.getDefault().getPassphraseManager().getKeyStorePassphraseAsCharArray()));
		keycombo.setText(store.getDefaultString("com.ibm.cics.core.comm.keystore.dbType")); //$NON-NLS-1$
		driverPathText.setText(store.getDefaultString("com.ibm.cics.core.comm.smartcardDriverPath")); //$NON-NLS-1$
		driverPINText.setText(String.valueOf(ExplorerSecurityHelper.getSmartcardPinAsCharArray()));
		disableCheckBox.setSelection(store.getDefaultBoolean("com.ibm.cics.core.comm.truststore.ignore")); //$NON-NLS-1$

		// The PKCS#11 flag is read with getBoolean, the current stored value, as createContents
		// does.
		boolean usePKCS11 = store.getBoolean("com.ibm.cics.core.comm.usePKCS11Driver"); //$NON-NLS-1$
		usePKCS11Button.setSelection(usePKCS11);
		useWindowsButton.setSelection(!usePKCS11);
		updatePKCS11Enablement(usePKCS11); // disable driverPath and driverPIN fields if Use PKCS#11 Driver is not selected

		boolean allowOverride = Boolean.valueOf(System.getProperty(ExplorerHostnameVerifier.ALLOW_OVERRIDE_HOSTNAME_VERIFICATION, "true")).booleanValue(); //$NON-NLS-1$
		disableHostnameVerificationCheckBox.setEnabled(allowOverride);
		disableHostnameVerificationCheckBox.setSelection(false); // HV is on by default

		String protoc = store.getDefaultString("com.ibm.cics.core.comm.security.protocol"); //$NON-NLS-1$
		if (protoc.equals("")) { //$NON-NLS-1$
			protoc = Messages.CertificatesPreference_default;
		}
		protocolCombo.setText(protoc);

		enablementChecks(!disableCheckBox.getSelection());

		validationEnabled();

		debug.exit("performDefaults"); //$NON-NLS-1$
	}

	/**
	 * Affects only the trust-store controls; key-store enablement is handled by the "use same"
	 * listener.
	 */
	private void enablementChecks(boolean enabled) {
		debug.enter("enablementChecks", Boolean.valueOf(enabled)); //$NON-NLS-1$
		//Enablement for Trust Store Group
		trustFileText.setEnabled(enabled);
		trustPhraseText.setEnabled(enabled);
		trustBrowseButton.setEnabled(enabled);
		trustcombo.setEnabled(enabled);
		debug.exit("enablementChecks"); //$NON-NLS-1$
	}

	/**
	 * Enables or disables the driver path, PIN and Browse controls together.
	 */
	private void updatePKCS11Enablement(boolean enabled) {
		driverPathText.setEnabled(enabled);
		driverPINText.setEnabled(enabled);
		smartcardBrowseButton.setEnabled(enabled);
	}

	/**
	 * The dialog opens in the parent directory of the current field text. An empty or bare file
	 * name has no parent, so the filter path is "". A cancelled dialog returns null and the field
	 * is left as it was.
	 */
	private void browse(String dialogText, Text fileText) {
		FileDialog d = new FileDialog(getShell());
		d.setText(dialogText);

		String p = ""; //$NON-NLS-1$

		if (new File(fileText.getText()).getParentFile() != null)
			p = new File(fileText.getText()).getParentFile().toString();

		d.setFilterPath(p);

		String file = d.open();
		if (file != null) {
			// setText fires the field's modify listener, which may copy the value and validate,
			// before the explicit validate call.
			fileText.setText(file);
			validate();
		}
	}

	/**
	 * An empty path counts as valid. A path that does not exist, or that names a directory, gives
	 * the localized invalid-path message. For example, "" returns "", and an existing folder
	 * returns the error text.
	 */
	private String validateDriverPath() {
		boolean isValid = true;

		String driverPath = driverPathText.getText();
		if (!driverPath.isEmpty()) {
			File file = new File(driverPath);
			if (!file.exists()) {
				isValid = false;
			} else {
				if (file.isDirectory()) {
					isValid = false;
				}
			}
		}

		return isValid ?  "" : Messages.CertificatesPreference_invalidDriverPath; //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#dispose()
	 */
	@Override
	public void dispose() {
		// Adds nothing to PreferencePage's dispose; the widgets are disposed with their parent.
		super.dispose();
	}

}
