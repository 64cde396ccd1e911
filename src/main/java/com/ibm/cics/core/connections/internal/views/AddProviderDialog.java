/*
 * Collects a file path or http/https URL and either registers it as a connection provider (the
 * load option) or imports the connections it describes into the local writable provider (the
 * import option). createDialogArea builds the location row, two example rows, two radio buttons
 * and a hidden progress part. Every text edit, and every selection of the load radio, runs
 * validateInterface, which decides whether OK is enabled. On OK, buttonPressed performs the chosen
 * action, keeps the dialog open with an error if it fails, and otherwise hands over to the
 * superclass. setConnectionProvider must be called before the contents are created to open the
 * dialog in edit mode.
 */
package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.IConnectionProvider;
import com.ibm.cics.core.connections.internal.BadLocationException;
import com.ibm.cics.core.connections.internal.ConnectionParameterImporter;
import com.ibm.cics.core.connections.internal.ConnectionProviderRegistry;
import com.ibm.cics.core.connections.internal.FileConnectionXMLDeserializer;
import com.ibm.cics.core.connections.internal.IConnectionDeserializer;
import com.ibm.cics.core.connections.internal.ILocationConnectionProvider;
import com.ibm.cics.core.connections.internal.URLConnectionXMLDeserializer;
import com.ibm.cics.core.connections.internal.WritableConnectionProvider;
import com.ibm.cics.eclipse.common.ui.TextInput;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * The dialog used when adding custom providers.
 */
public class AddProviderDialog extends TitleAreaDialog {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. 5655EX1 (c) Copyright Example Corp. 2012, 2014 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Registry that the load option adds providers to, and that validateInterface scans for
	 * duplicate locations.
	 */
	private ConnectionProviderRegistry connectionProviderRegistry;
	/**
	 * Null means add mode. When set, the dialog edits this provider: the field is prefilled,
	 * import is disabled and OK replaces the provider.
	 */
	private ILocationConnectionProvider connectionProvider;
	Text locationText;
	Button importButton;
	Button loadButton;

	private ProgressMonitorPart progressMonitorPart;
	private Button browseFileButton;

	/**
	 * Creates a dialog with default registry.
	 * 
	 * @param parentShell
	 *            The parent shell.
	 */
	public AddProviderDialog(Shell parentShell) {
		this(parentShell, ConnectionProviderRegistry.getDefault());
	}

	/**
	 * Creates a dialog with specified connection registry.
	 * 
	 * @param parentShell
	 *            The parent shell.
	 */
	public AddProviderDialog(Shell parentShell, ConnectionProviderRegistry connectionProviderRegistry) {
		super(parentShell);
		// Lets the user resize and maximize the dialog as well as keeping the default shell style.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		this.connectionProviderRegistry = connectionProviderRegistry;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.AddProviderDialog_Title);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The dialog area is built before the button bar, so this check sees the final mode. In
		// add mode the field starts empty, so OK stays off until validateInterface enables it. In
		// edit mode it starts enabled.
		if (connectionProvider == null)
			getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.AddProviderDialog_Title);
		setMessage(Messages.AddProviderDialog_Message);
		setTitleImage(ConnectionsImages.getImage("CONNECTIONS_IMPORT_WIZ_BAN")); //$NON-NLS-1$

		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setFont(parent.getFont());

		Label titleBarSeparator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		titleBarSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite childArea = new Composite(composite, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		childArea.setLayoutData(data);

		// Three columns: location label, text field and Browse button. Every later row spans all
		// three or fills the first column with a blank label.
		gridLayout = new GridLayout(3, false);
		gridLayout.marginTop = 10;
		gridLayout.marginRight = 10;
		gridLayout.marginLeft = 10;
		childArea.setLayout(gridLayout);

		createFileControls(childArea);

		loadButton = new Button(childArea, SWT.RADIO);
		loadButton.setText(Messages.AddProviderDialog_Dynamic_import_lbl);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.horizontalSpan = 3;
		loadButton.setLayoutData(data);
		loadButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				validateInterface();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		Label label = new Label(childArea, SWT.WRAP);
		label.setText(Messages.AddProviderDialog_DynamicImport_dsc);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.horizontalSpan = 3;
		data.widthHint = 400;
		data.horizontalIndent = 10;
		label.setLayoutData(data);

		importButton = new Button(childArea, SWT.RADIO);
		importButton.setText(Messages.AddProviderDialog_Static_import_lbl);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.horizontalSpan = 3;
		importButton.setLayoutData(data);

		label = new Label(childArea, SWT.WRAP);
		label.setText(Messages.AddProviderDialog_StaticImport_dsc);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.horizontalSpan = 3;
		data.widthHint = 400;
		data.horizontalIndent = 10;
		label.setLayoutData(data);

		// In edit mode only re-registration is offered, so the import radio cannot be chosen.
		if (connectionProvider != null) {
			importButton.setEnabled(false);
		}
		if (connectionProvider != null) {
			// This text is set before the modify listener below exists, so no validation runs on
			// it. validateInterface calls getButton(OK), and the button bar does not exist yet at
			// this point.
			locationText.setText(connectionProvider.getLocation().toString());
			setTitle(Messages.AddProviderDialog_Edit_Title);

		} else {
			setTitle(Messages.AddProviderDialog_Add_Title);
		}

		locationText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				validateInterface();
			}
		});

		// Load is the default choice. Setting the selection in code does not fire the selection
		// listener, so no validation runs here.
		if (loadButton != null)
			loadButton.setSelection(true);

		progressMonitorPart = new ProgressMonitorPart(childArea, null);
		data = new GridData(SWT.FILL, SWT.NONE, true, false);
		data.horizontalSpan = 3;
		progressMonitorPart.setLayoutData(data);
		progressMonitorPart.setVisible(false);
		// Binds the context help id to the parent composite, so help requested anywhere in the
		// dialog area resolves to this topic.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.ibm.cics.explorer.connection_import_dialog"); //$NON-NLS-1$
		composite.pack();
		return composite;
	}

	/**
	 * Enables OK only for non-empty location text. In import mode any non-empty text passes. In
	 * load mode the text's canonical path is compared with the canonical location of every
	 * ILocationConnectionProvider in the registry, and a match sets the duplicate error. A
	 * provider whose path cannot be made canonical (IOException) is skipped rather than counted as
	 * a match. The error message is cleared first, so it only shows while the duplicate exists.
	 */
	void validateInterface() {
		boolean validText = false;
		setErrorMessage(null);
		if (StringUtil.hasContent(locationText.getText())) {
			if (loadButton.getSelection()) {
				validText = true;
				for (IConnectionProvider provider : connectionProviderRegistry.getConnectionProviders()) {
					if (provider instanceof ILocationConnectionProvider) {
						try {
							//need to use normalised text as the user may have typed in something like C:\temp\../temp 
							String normalisedLocationText = (new File(new Path(locationText.getText()).toOSString())).getCanonicalPath();
							if (normalisedLocationText.equals(new File(((ILocationConnectionProvider) provider).getLocation()).getCanonicalPath())) {
								validText = false;
								setErrorMessage(Messages.AddProviderDialog_file_already_registered);
							}
						} catch (IOException e) {
							//do nothing
						}
					}
				}
			} else {
				validText = true;
			}
		}

		// Puts the standard prompt back whenever the input is valid, replacing any other message
		// left in the title area.
		if (validText && !Messages.AddProviderDialog_Message.equals(getMessage())) {
			setMessage(Messages.AddProviderDialog_Message);
		}

		getButton(IDialogConstants.OK_ID).setEnabled(validText);
	}

	/**
	 * Creates the URL location and browse buttons.
	 * 
	 * @param childArea
	 */
	private void createFileControls(Composite childArea) {
		Label label = new Label(childArea, SWT.NONE);
		label.setText(Messages.AddProviderDialog_Location_lbl);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		label.setLayoutData(data);

		locationText = new Text(childArea, SWT.BORDER);
		TextInput.setAccessibleLabel(locationText, label);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		locationText.setLayoutData(data);
		// Initial focus goes to the location field, so the user can type the path straight away.
		locationText.setFocus();

		browseFileButton = new Button(childArea, SWT.PUSH);
		browseFileButton.setText(Messages.AddProviderDialog_Browse_btn);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		browseFileButton.setLayoutData(data);

		// Example of how to enter a file path              
		createStyledExample(childArea, Messages.AddProviderDialog_How_to_enter_File_URL_msg, Messages.AddProviderDialog_How_to_enter_File_URL_example);
		// Example of how to enter a URL path
		createStyledExample(childArea, Messages.AddProviderDialog_How_to_enter_HTTP_URL_msg, Messages.AddProviderDialog_How_to_enter_HTTP_URL_example);

		browseFileButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The file dialog opens with the current text as its file name and lists *.pref
				// files first. Cancel returns null and leaves the field unchanged. A chosen file
				// goes through setText, which fires the modify listener and so revalidates.
				FileDialog fileDialog = new FileDialog(getShell(), SWT.NONE);
				fileDialog.setFilterExtensions(new String[] { "*.pref", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$

				fileDialog.setFileName(locationText.getText());
				String fileName = fileDialog.open();
				if (fileName != null) {
					locationText.setText(fileName);
				}
			}
		});

	}

	/**
	 * Creates a read-only label followed by example text in bold.
	 */
	private void createStyledExample(Composite childArea, String label, String example) {

		// Blank label that fills the first column, so the example lines up under the text field.
		new Label(childArea, SWT.NONE);
		StyledText styledText = new StyledText(childArea, SWT.READ_ONLY);
		styledText.setBackground(childArea.getBackground());
		styledText.setText(label + " " + example); //$NON-NLS-1$
		StyleRange style1 = new StyleRange();
		// Only the example is bold. It starts after the label and the joining space. For a
		// 12-character label the bold range starts at 13 and runs for the example's length.
		style1.start = label.length() + 1;
		style1.length = example.length();
		style1.fontStyle = SWT.BOLD;
		styledText.setStyleRange(style1);

		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// Covers the text-field and Browse columns.
		data.horizontalSpan = 2;
		data.widthHint = 200;
		styledText.setLayoutData(data);

	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Only OK triggers work; Cancel goes straight to the superclass. Load mode adds the typed
		// location to the registry. In edit mode the old provider is removed only after the add
		// succeeds, so a BadLocationException leaves the old provider in place. It also shows the
		// error and returns before super.buttonPressed, so the dialog stays open. Controls are
		// re-enabled in finally on both paths.
		if (buttonId == IDialogConstants.OK_ID) {
			if (loadButton != null && loadButton.getSelection()) {
				try {
					setControlsEnabled(false);
					connectionProviderRegistry.addConnectionProvider(locationText.getText());
					if (connectionProvider != null) {
						// In edit mode the existing provider is removed once the new location is added.
						connectionProviderRegistry.removeConnectionProvider(connectionProvider);
					}
				} catch (BadLocationException ex) {
					setErrorMessage(NLS.bind(Messages.AddProviderDialog_providerCreationFailed, ex.getLocalizedMessage()));
					return;
				} finally {
					setControlsEnabled(true);
				}
			} else if (importButton == null || importButton.getSelection()) {
				if (locationText.getText().startsWith("http://") || locationText.getText().startsWith("https://")) { //$NON-NLS-1$ //$NON-NLS-2$
					try {
						IConnectionDeserializer reader = new URLConnectionXMLDeserializer(new URL(locationText.getText()));
						importConnections(reader);
					} catch (IOException ex) {
						// A malformed URL is an IOException too. Returning skips
						// super.buttonPressed, so the dialog stays open with the error shown.
						setImportFailedMessage(ex);
						return;
					}
				} else {
					IConnectionDeserializer reader = new FileConnectionXMLDeserializer(new Path(locationText.getText()));
					try {
						importConnections(reader);
					} catch (IOException e) {
						setImportFailedMessage(e);
						return;
					}
				}
			}
		}
		// For OK this reaches okPressed and closes the dialog. It is reached only when the chosen
		// action did not fail.
		super.buttonPressed(buttonId);
	}

	/**
	 * Imports into the registry's local writable provider, with ConnectionParameterImporter
	 * working against the global ConnectionRegistry. IOExceptions propagate to buttonPressed,
	 * which reports them. The finally block re-enables the controls even when the import throws.
	 */
	private void importConnections(IConnectionDeserializer reader) throws IOException {
		try {
			setControlsEnabled(false);
			//import into the local connection provider
			WritableConnectionProvider localConnectionProvider = connectionProviderRegistry.getLocalConnectionProvider();
			ConnectionParameterImporter importer = new ConnectionParameterImporter(
					ConnectionRegistry.getConnectionRegistry(), localConnectionProvider);
			importer.importConnections(reader, true);
		} finally {
			setControlsEnabled(true);
		}
	}

	public void setImportFailedMessage(Exception e) {
		// Shows the generic import-failure text followed by a space and the exception's localized
		// message.
		setErrorMessage(Messages.Connection_import_failed_msg + " " + e.getLocalizedMessage()); //$NON-NLS-1$
	}

	/**
	 * Switches the location field, both radio buttons, Browse and OK together, so no second action
	 * can start while an add or import is running.
	 */
	private void setControlsEnabled(boolean controlsEnabled) {
		locationText.setEnabled(controlsEnabled);
		importButton.setEnabled(controlsEnabled);
		loadButton.setEnabled(controlsEnabled);
		browseFileButton.setEnabled(controlsEnabled);
		getButton(IDialogConstants.OK_ID).setEnabled(controlsEnabled);
	}

	/**
	 * Must be called before open(): createDialogArea and createButtonsForButtonBar read this field
	 * when they run.
	 */
	public void setConnectionProvider(ILocationConnectionProvider aConnectionProvider) {
		this.connectionProvider = aConnectionProvider;
	}

	@Override
	protected Button getButton(int button) {
		return super.getButton(button);
	}

}
