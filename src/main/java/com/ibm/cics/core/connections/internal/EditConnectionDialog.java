package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.IConfigurationConstants;
import com.ibm.cics.core.connections.IConnectionProvider;
import com.ibm.cics.core.connections.IWritableConnectionProvider;
import com.ibm.cics.eclipse.common.editor.TitleAreaDialogErrorStateManager;
import com.ibm.cics.eclipse.common.ui.TextInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog that creates a connection of one connection type, or shows and edits an existing one:
 * name, host, port, the secure choice and one field for each extended attribute of the type.
 * <p>
 * A new connection is added to the writable provider of its type, and an edit is saved to the
 * profile's provider. A profile whose provider cannot be written is shown read-only. The connect
 * buttons connect through the connection service; they are left out for a profile that is
 * already connected, which the service reconnects itself when the profile is updated.
 */
public class EditConnectionDialog extends TitleAreaDialog {

	private static final Debug debug = new Debug(EditConnectionDialog.class);

	/**
	 * Save and then connect; the dialog then closes with OK.
	 */
	private static final int SAVE_AND_CONNECT_ID = IDialogConstants.CLIENT_ID + 1;

	/**
	 * Connect a read-only profile; the dialog then closes with OK.
	 */
	private static final int CONNECT_ID = IDialogConstants.CLIENT_ID + 2;

	/**
	 * Host names, IPv4 and IPv6 addresses: letters, digits, '.', '-', '_', ':', '%' and brackets.
	 */
	private static final Pattern HOST_PATTERN = Pattern.compile("[\\p{L}\\p{N}._:%\\[\\]-]+"); //$NON-NLS-1$

	private final IConnectionDescriptor descriptor;

	/**
	 * The profile being edited or shown, null when a new connection is created.
	 */
	private final ConnectionProfile profile;

	/**
	 * Where the connection is saved, null when the profile is read-only.
	 */
	private final IWritableConnectionProvider connectionProvider;

	private final boolean connected;

	private final TitleAreaDialogErrorStateManager errorStateManager = new TitleAreaDialogErrorStateManager(this);

	private Text nameText;
	private Text hostText;
	private Text portText;
	private Button secureButton;

	/**
	 * Extended attribute key to its field, in the order of the connection type.
	 */
	private final Map<String, Text> extendedAttributeTexts = new LinkedHashMap<String, Text>();

	/**
	 * The saved parameters, set when the connection is saved.
	 */
	private ConnectionParameters connectionConfiguration;

	private EditConnectionDialog(Shell parentShell, IConnectionDescriptor descriptor, ConnectionProfile profile,
			IWritableConnectionProvider connectionProvider, boolean connected) {
		super(parentShell);
		this.descriptor = descriptor;
		this.profile = profile;
		this.connectionProvider = connectionProvider;
		this.connected = connected;
	}

	/**
	 * Creates a dialog for a new connection of the given type. It is added to the provider that
	 * holds connections of that type if that provider can be written, otherwise to the local
	 * provider.
	 * 
	 * @param parentShell the parent shell
	 * @param descriptor the connection type
	 * @return the dialog, not yet open
	 */
	public static EditConnectionDialog createNew(Shell parentShell, IConnectionDescriptor descriptor) {
		ConnectionProviderRegistry registry = ConnectionProviderRegistry.getDefault();
		IConnectionProvider provider = registry.getConnectionProvider(descriptor);
		IWritableConnectionProvider writableProvider = provider instanceof IWritableConnectionProvider
				? (IWritableConnectionProvider) provider : registry.getLocalConnectionProvider();
		return new EditConnectionDialog(parentShell, descriptor, null, writableProvider, false);
	}

	/**
	 * Creates a dialog for an existing profile. It can be edited only when its provider can be
	 * written.
	 * 
	 * @param parentShell the parent shell
	 * @param profile the profile to edit or show
	 * @param connected whether the profile is connected; if so no connect button is offered
	 * @return the dialog, not yet open
	 */
	public static EditConnectionDialog editExisting(Shell parentShell, ConnectionProfile profile, boolean connected) {
		IConnectionProvider provider = profile.getConnectionProvider();
		IWritableConnectionProvider writableProvider = provider instanceof IWritableConnectionProvider
				? (IWritableConnectionProvider) provider : null;
		return new EditConnectionDialog(parentShell, profile.getConnectionDescriptor(), profile, writableProvider, connected);
	}

	/**
	 * @return the parameters that were saved, or null if nothing was saved
	 */
	public ConnectionParameters getConnectionConfiguration() {
		return connectionConfiguration;
	}

	private boolean isReadOnly() {
		return connectionProvider == null;
	}

	private String getTitleText() {
		if (profile == null) {
			return Messages.ConnectionDialog_Add_Connection;
		}
		return isReadOnly() ? Messages.ConnectionDialog_Display_Connection : Messages.ConnectionDialog_Edit_Connection;
	}

	private String getTitleMessage() {
		if (isReadOnly()) {
			return NLS.bind(Messages.ConnectionDialog_Connection_from_provider_msg, profile.getConnectionProvider().getDescription());
		}
		return NLS.bind(Messages.ConnectionDialog_Connection_Details_info, descriptor.getName());
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		getShell().setText(getTitleText());
		setTitleImage(ConnectionsImages.getImage(ConnectionsImages.CONNECTION_WIZ_BAN));
		setTitle(getTitleText());
		setMessage(getTitleMessage());

		Composite fields = new Composite(area, SWT.NONE);
		fields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 10;
		gridLayout.horizontalSpacing = 10;
		fields.setLayout(gridLayout);

		nameText = createText(fields, Messages.ConnectionPreferencePage_name);
		hostText = createText(fields, Messages.ConnectionPreferencePage_host);
		portText = createText(fields, Messages.ConnectionPreferencePage_port);
		GridData portData = new GridData();
		portData.widthHint = 90;
		portText.setLayoutData(portData);

		new Label(fields, SWT.NONE);
		secureButton = new Button(fields, SWT.CHECK);
		secureButton.setText(Messages.SSL_flag);

		for (IConnectionDescriptor.ExtendedAttribute attribute : descriptor.getExtendedAttributes()) {
			extendedAttributeTexts.put(attribute.getKey(), createText(fields, attribute.getKey()));
		}

		fillFields();

		if (isReadOnly()) {
			nameText.setEditable(false);
			hostText.setEditable(false);
			portText.setEditable(false);
			secureButton.setEnabled(false);
			for (Text text : extendedAttributeTexts.values()) {
				text.setEditable(false);
			}
		} else {
			ModifyListener modifyListener = new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					validate();
				}
			};
			nameText.addModifyListener(modifyListener);
			hostText.addModifyListener(modifyListener);
			portText.addModifyListener(modifyListener);
		}
		nameText.setFocus();
		return area;
	}

	private Text createText(Composite parent, String labelText) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);
		Text text = new Text(parent, SWT.BORDER);
		TextInput.setAccessibleLabel(text, label);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	/**
	 * Shows the profile's values, or for a new connection the defaults of the extended attributes.
	 */
	private void fillFields() {
		if (profile != null) {
			nameText.setText(StringUtil.toDisplayString(profile.getName()));
			hostText.setText(StringUtil.toDisplayString(profile.getAttribute(IConfigurationConstants.ATTRIBUTE_HOST)));
			portText.setText(StringUtil.toDisplayString(profile.getAttribute(IConfigurationConstants.ATTRIBUTE_PORT)));
			secureButton.setSelection(Boolean.parseBoolean(profile.getAttribute(IConfigurationConstants.ATTRIBUTE_SECURE_HINT)));
			for (Map.Entry<String, Text> entry : extendedAttributeTexts.entrySet()) {
				entry.getValue().setText(StringUtil.toDisplayString(profile.getAttribute(entry.getKey())));
			}
		} else {
			for (IConnectionDescriptor.ExtendedAttribute attribute : descriptor.getExtendedAttributes()) {
				extendedAttributeTexts.get(attribute.getKey()).setText(StringUtil.toDisplayString(attribute.getDefault()));
			}
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (isReadOnly()) {
			if (!connected) {
				createButton(parent, CONNECT_ID, Messages.ConnectionDialog_connect, false);
			}
			createButton(parent, IDialogConstants.CANCEL_ID, Messages.ConnectionDialog_close, true);
		} else {
			if (!connected) {
				createButton(parent, SAVE_AND_CONNECT_ID, Messages.ConnectionDialog_save_and_connect, false);
			}
			createButton(parent, IDialogConstants.OK_ID, Messages.ConnectionDialog_save_and_close, true);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);
		// The buttons exist only now, so the first validation runs here.
		if (!isReadOnly()) {
			validate();
		}
		return buttonBar;
	}

	/**
	 * Checks the fields in order and reports the first problem. The save buttons are enabled only
	 * when there is none.
	 */
	private void validate() {
		errorStateManager.clearErrors();
		setMessage(getTitleMessage());
		String name = nameText.getText().trim();
		String host = hostText.getText().trim();
		String port = portText.getText().trim();
		boolean error = true;
		if (name.length() == 0) {
			errorStateManager.recordSevereError(Messages.ConnectionPreferencePage_IZE0404E_invalidConnectionName, nameText);
		} else if (isDuplicateName(name)) {
			errorStateManager.recordSevereError(NLS.bind(Messages.ConnectionPreferencePage_IZE0403E_duplicateName, name), nameText);
		} else if (host.length() == 0) {
			errorStateManager.recordSevereError(Messages.ConnectionPreferencePage_IZE0406E_mandatoryHost, hostText);
		} else if (!HOST_PATTERN.matcher(host).matches()) {
			errorStateManager.recordSevereError(NLS.bind(Messages.ConnectionPreferencePage_IZE0402E_invalidHost, host), hostText);
		} else if (port.length() == 0) {
			errorStateManager.recordSevereError(Messages.ConnectionPreferencePage_IZE0405E_mandatoryPort, portText);
		} else if (!isValidPort(port)) {
			errorStateManager.recordSevereError(NLS.bind(Messages.ConnectionPreferencePage_IZE0401E_invalidPort, port), portText);
		} else {
			error = false;
		}
		getButton(IDialogConstants.OK_ID).setEnabled(!error);
		if (getButton(SAVE_AND_CONNECT_ID) != null) {
			getButton(SAVE_AND_CONNECT_ID).setEnabled(!error);
		}
	}

	/**
	 * A name is a duplicate when another connection already has it; the profile being edited
	 * does not count, and keeps its own name even where an import or another source has the same.
	 */
	private boolean isDuplicateName(String name) {
		if (profile != null && name.equals(profile.getName())) {
			return false;
		}
		for (ConnectionProfile other : ConnectionsPlugin.getDefault().getConnectionManager().getConnectionProfiles()) {
			if (name.equals(other.getName())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isValidPort(String port) {
		try {
			int value = Integer.parseInt(port);
			return value > 0 && value <= 65535;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == SAVE_AND_CONNECT_ID) {
			if (save()) {
				connect(connectionConfiguration.getId());
				setReturnCode(OK);
				close();
			}
		} else if (buttonId == CONNECT_ID) {
			connect(profile.getId());
			setReturnCode(OK);
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void okPressed() {
		if (save()) {
			super.okPressed();
		}
	}

	private void connect(String connectionId) {
		ConnectionsPlugin.getDefault().getConnectionService().connectAsync(connectionId);
	}

	/**
	 * Adds the new connection, or writes the edited one, through an undoable operation.
	 * 
	 * @return true if the connection was saved
	 */
	private boolean save() {
		String name = nameText.getText().trim();
		Map<String, String> attributes = new HashMap<String, String>();
		if (profile != null) {
			// Attributes the dialog does not show, such as ssl_confirmed, are kept.
			attributes.putAll(profile.getAttributes());
		}
		attributes.put(IConfigurationConstants.ATTRIBUTE_HOST, hostText.getText().trim());
		attributes.put(IConfigurationConstants.ATTRIBUTE_PORT, portText.getText().trim());
		attributes.put(IConfigurationConstants.ATTRIBUTE_SECURE_HINT, String.valueOf(secureButton.getSelection()));
		for (Map.Entry<String, Text> entry : extendedAttributeTexts.entrySet()) {
			String value = entry.getValue().getText().trim();
			if (value.length() == 0) {
				attributes.remove(entry.getKey());
			} else {
				attributes.put(entry.getKey(), value);
			}
		}

		AbstractConfigurationOperation operation;
		if (profile == null) {
			List<ConnectionParameters.AttributeValue> values = new ArrayList<ConnectionParameters.AttributeValue>();
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				values.add(ConnectionParameters.av(attribute.getKey(), attribute.getValue()));
			}
			operation = new AddConfigurationOperation(name, descriptor.getId(),
					values.toArray(new ConnectionParameters.AttributeValue[values.size()]), connectionProvider);
		} else {
			ConnectionParameters oldParameters = profile.getConnectionParameters();
			ConnectionParameters newParameters = new ConnectionParameters(oldParameters.getId(), name,
					oldParameters.getConnectionTypeId(), attributes);
			operation = new UpdateConfigurationCommand(oldParameters, newParameters, connectionProvider);
		}
		// The workbench's shared context, which the Host Connections view's Undo also matches.
		operation.addContext(PlatformUI.getWorkbench().getOperationSupport().getUndoContext());
		try {
			OperationHistoryFactory.getOperationHistory().execute(operation, new NullProgressMonitor(), null);
		} catch (ExecutionException e) {
			debug.error("save", e); //$NON-NLS-1$
			setErrorMessage(e.getLocalizedMessage());
			return false;
		}
		connectionConfiguration = connectionProvider.getConnection(operation.getConfigurationId());
		return true;
	}

}
