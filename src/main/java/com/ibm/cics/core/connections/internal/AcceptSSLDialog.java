/*
 * Asks the user whether to change a connection's secure setting to the value of makeSecure, then
 * records the answer in the connection parameters and saves them through the writable provider.
 * showSSLDialog runs on the display thread, builds the dialog over the active workbench window's
 * shell, and calls show. show opens the modal dialog and sets ATTEMPT_SECURE only on Yes. It sets
 * ssl_confirmed whatever the answer, then saves. The dialog area shows disabled name, host and
 * port fields and a question whose wording depends on makeSecure. The static forceRc can replace
 * one call to open with a preset return code.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.connections.ConfigurationUtils;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.IWritableConnectionProvider;
import com.ibm.cics.eclipse.common.ui.TextInput;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog used to ask whether the user wish to enable (or disable) SSL for a
 * connection.
 * 
 */
public class AcceptSSLDialog extends TitleAreaDialog {

	private static final Debug debug = new Debug(AcceptSSLDialog.class);

	/**
	 * Instance variables
	 */
	private ConnectionParameters configuration;
	/**
	 * Chooses the wording of the title message and the question, and is the value written to
	 * ATTEMPT_SECURE when the user answers Yes.
	 */
	private boolean makeSecure;
	private final IWritableConnectionProvider connectionProvider;

	private AcceptSSLDialog(Shell parentShell, ConnectionParameters configuration, boolean makeSecure, IWritableConnectionProvider connectionProvider) {
		super(parentShell);
		this.configuration = configuration;
		this.makeSecure = makeSecure;
		this.connectionProvider = connectionProvider;
		// create() builds the shell and the title area, so setTitle and setMessage come after it.
		// Otherwise they would have no title controls to update.
		setBlockOnOpen(true);
		setTitleImage(ConnectionsImages.getImage("SECURITY_QUESTION_WIZ_BAN"));
		create();
		setTitle(Messages.AcceptSSLDialog_title);
		String message = makeSecure ? Messages.AcceptSSLDialog_message2
				: Messages.AcceptSSLDialog_message1;
		setMessage(message);

	}

	
	/**
	 * syncExec blocks the caller until the Runnable, including the modal dialog, has finished, so
	 * rc[0] already holds the answer when it is returned. The one-element array lets the anonymous
	 * class write a result back.
	 */
	public static boolean showSSLDialog(final ConnectionParameters configuration, final boolean makeSecure, final IWritableConnectionProvider connectionProvider){
		final boolean[] rc = new boolean[1];
		Display.getDefault().syncExec(new Runnable()
		{
			public void run() {
			
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				// With no active workbench window, the dialog opens with no parent shell.
				Shell shell = window != null ? window.getShell() : null;
				AcceptSSLDialog dialog = new AcceptSSLDialog(shell, configuration, makeSecure, connectionProvider);
				
				rc[0] = dialog.show();
			}
		});
		return rc[0];
	}
	
	
	/** When set, returned once by open() instead of showing the dialog.
	 * 2 = IDialogConstants.YES_ID, 3 = IDialogConstants.NO_ID */
	static Integer forceRc = null;
	/**
	 * Return the forced return code if one is set, otherwise open the dialog.
	 */
	@Override
	public int open() {
		// forceRc is static and cleared after use, so it affects only the next open of any
		// instance. For example, forceRc = 2 makes that open return YES_ID without showing
		// anything, and the call after it opens normally.
		if (forceRc != null) {
			int rc = forceRc;
			forceRc = null;
			return rc;
		}
		return super.open();
	}

	protected boolean show() {
		// Blocks until the dialog closes because of setBlockOnOpen(true). The code is the button
		// id stored by buttonPressed. Any other code, such as Window.CANCEL (1) from closing the
		// window, is treated like No.
		int rc = open();
		
		//update connection parameters
		boolean updateSecureHint = IDialogConstants.YES_ID == rc;

		if (updateSecureHint) {
			// setAttribute's result replaces the field, so the later steps and the save use the
			// updated parameters.
			configuration = configuration.setAttribute("ATTEMPT_SECURE", String.valueOf(makeSecure));
		}
		// Set on both Yes and No, so the answer is saved as confirmed either way.
		configuration = configuration.setAttribute("ssl_confirmed", String.valueOf(true));
		
		//save changes
		connectionProvider.updateConnectionParameters(configuration);
		
		return updateSecureHint;
	}

	/**
	 * Create Dialog Area
	 * Override to add whatever UI components are required for the dialog
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(final Composite parent) {
		debug.enter("createDialogArea");
		getShell().setText(Messages.AcceptSSLDialog_shell_title);
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(parent, "com.ibm.cics.explorer.connection_ssl_dialog"); //$NON-NLS-1$
		Control composite = super.createDialogArea(parent);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createHostAndPort((Composite) composite);
		debug.exit("createDialogArea", composite);
		return composite;
	}

	/**
	 * 	Override to add whatever UI components are required for the button bar
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		debug.enter("createButtonsForButtonBar");
		// Create "Yes" and "No" buttons instead of the default "OK" and "Cancel" buttons
		createButton(parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL, true);
		createButton(parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL, false);

		debug.exit("createButtonsForButtonBar");
	}

	@Override
	protected void buttonPressed(int buttonId) {
		debug.enter("buttonPressed", buttonId);
		// The pressed button's id becomes the return code, so open returns YES_ID (2) or NO_ID (3)
		// rather than OK or CANCEL.
		setReturnCode(buttonId);
		close();
	}

	private void createHostAndPort(Composite c) {
		debug.enter("createHostAndPort");
		Composite serverGroup = new Composite(c, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		serverGroup.setLayoutData(data);
		// Three columns: a label, then a field spanning two columns for name and host. On the port
		// row, the field takes one column and a blank label takes the third.
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.horizontalSpacing = 10;
		serverGroup.setLayout(gridLayout);
		Label l = new Label(serverGroup, SWT.NONE);
		l.setText(Messages.ConnectionPreferencePage_name);
		
		final Text nameText = new Text(serverGroup, SWT.BORDER);
		TextInput.setAccessibleLabel(nameText, l);
		nameText.forceFocus();
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalSpan = 2;
		nameText.setLayoutData(data);
		nameText.setEnabled(false);

		l = new Label(serverGroup, SWT.NONE);
		l.setText(Messages.ConnectionPreferencePage_host);
		final Text hostText = new Text(serverGroup, SWT.BORDER);
		TextInput.setAccessibleLabel(hostText, l);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalSpan = 2;
		hostText.setLayoutData(data);
		// Keeps the name field at the host field's x position and size whenever the host field
		// moves or is resized, so both fields line up.
		hostText.addControlListener(new ControlListener() {
		
			public void controlMoved(ControlEvent e) {
				nameText.setLocation(hostText.getLocation().x, nameText.getLocation().y);
				nameText.setSize(hostText.getSize());
			}
			
			public void controlResized(ControlEvent e) {
				nameText.setLocation(hostText.getLocation().x, nameText.getLocation().y);
				nameText.setSize(hostText.getSize());
			}
		});
		hostText.setEnabled(false);

		l = new Label(serverGroup, SWT.NONE);
		l.setText(Messages.ConnectionPreferencePage_port);
		final Text portText = new Text(serverGroup, SWT.BORDER);
		TextInput.setAccessibleLabel(portText, l);
		data = new GridData();
		data.widthHint = 90;
		portText.setLayoutData(data);
		portText.setEnabled(false);
		
		/**
		 * The horizontal 'blank' space
		 */
		new Label(serverGroup, SWT.NONE);
		
		Label question = new Label(serverGroup, SWT.WRAP);
		question.setText(makeSecure ? Messages.AcceptSSLDialog_message4
				: Messages.AcceptSSLDialog_message3);
		
		GridData labelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		labelData.horizontalSpan = 3;
		question.setLayoutData(labelData);
		
		// The fields are filled only after the layout is built. Host and name pass through
		// toDisplayString, and the port is shown as its number.
		hostText.setText(StringUtil.toDisplayString(ConfigurationUtils.getHost(configuration)));
		portText.setText(String.valueOf(ConfigurationUtils.getPort(configuration)));		
		nameText.setText(StringUtil.toDisplayString(configuration.getName()));
		
		debug.exit("createHostAndPort");
	}

}
