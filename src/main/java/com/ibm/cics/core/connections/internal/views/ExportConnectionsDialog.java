/*
 * Shows a checkable tree of connections and a target file path, then writes the checked connection
 * profiles to a .pref file. The dialog area builds a toolbar, the tree (whose content provider
 * drops the RSE connection) and a location row that defaults to the path saved by the last
 * successful export or to a file in the workspace directory. Check-state, text-change and
 * select/deselect listeners set the OK button's enabled state from whether anything is checked and
 * whether the location has text. On OK, buttonPressed adds the extension if needed, asks before
 * overwriting, calls exportPreferencesTo, and closes and remembers the path only when that call
 * set no error message.
 */
package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.IConnectionManager;
import com.ibm.cics.core.connections.internal.CollectionUtils;
import com.ibm.cics.core.connections.internal.ConnectionParametersExporter;
import com.ibm.cics.core.connections.internal.ConnectionProviderRegistry;
import com.ibm.cics.core.connections.internal.FileConnectionXMLSerializer;
import com.ibm.cics.core.connections.internal.FilteredConnectionRegistry;
import com.ibm.cics.core.connections.internal.Function;
import com.ibm.cics.core.connections.internal.InternalConnectionsPlugin;
import com.ibm.cics.eclipse.common.Activator;
import com.ibm.cics.eclipse.common.ui.TextInput;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

/**
 * Dialog for selecting connections to be exported, and a file location for the export.
 *
 */
public class ExportConnectionsDialog extends TitleAreaDialog {

	static final String COPYRIGHT =
		"Licensed Materials - Property of IBM " +  //$NON-NLS-1$
		"5655EX1 " + //$NON-NLS-1$
		"(c) Copyright IBM Corp. 2012, 2014 " + //$NON-NLS-1$
		"All Rights Reserved. " + //$NON-NLS-1$
		"US Government Users Restricted Rights - " + //$NON-NLS-1$
		"Use, duplication or disclosure restricted by " + //$NON-NLS-1$
		"GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/** Preference key for the last connections file location used for an export */
	public static String LAST_CONNECTIONS_FILE = "LAST_CONNECTIONS_FILE"; //$NON-NLS-1$

	/**
	 * Target path, read by the OK and check-state listeners and on OK; it is created after the
	 * tree, which is fine because those listeners only run on user events.
	 */
	private Text locationText;

	private static final Debug DEBUG = new Debug(ExportConnectionsDialog.class);

	/**
	 * Filter RSE connections out
	 */
	private final ConnectionsContentProvider connectionsContentProvider = new ConnectionsContentProvider(
			new FilteredConnectionRegistry(ConnectionRegistry.getConnectionRegistry()),
			ConnectionProviderRegistry.getDefault())
	{
		// Keeps every descriptor except the one whose ID equals the fixed RSE ID; for example,
		// three descriptors including the RSE one give an array of two. Each element is cast to
		// IConnectionDescriptor, so a different type throws.
		@Override
		protected Object[] filteredDescriptors(Object[] elements) {
			ArrayList<IConnectionDescriptor> connections = new ArrayList<IConnectionDescriptor>(elements.length);
			for(int i = 0; i < elements.length; i++){
				IConnectionDescriptor connection = (IConnectionDescriptor) elements[i];
				if(!connection.getId().equals("com.ibm.ftt.cics.rse.RSE.connection")){ //$NON-NLS-1$
					connections.add(connection);
				}
			}
			return connections.toArray();
		}
	};

	/**
	 * Checking a parent node also checks its children, and the checked set can mix node types, so
	 * readers keep only ConnectionProfile entries.
	 */
	private ContainerCheckedTreeViewer treeViewer;

	/**
	 * Serves as the tree's input and as the root passed to getElements when everything is checked.
	 */
	private IConnectionManager connectionManager;

	ExportConnectionsDialog(Shell parentShell, IConnectionManager connectionManager){
		super(parentShell);
		// Adds maximise and resize to the dialog's default shell style.
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
		this.connectionManager = connectionManager;
	}

	protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.ExportConnectionsDialog_text);
	}

	/**
	 * OK is enabled before any listener has run, matching the starting state where every root
	 * element is checked and the location is pre-filled.
	 */
	protected void createButtonsForButtonBar(Composite parent){
        super.createButtonsForButtonBar(parent);
        //Enable OK button
        getButton(IDialogConstants.OK_ID).setEnabled(true);
	}

	/**
	 * Lays out the toolbar, tree, select/deselect buttons and location row in one column in that
	 * order, then fills in the default location and registers the location listener.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite)super.createDialogArea(parent);
		setTitle(Messages.ExportConnectionsDialog_title);
		setMessage(Messages.ExportConnectionsDialog_msg);

		Composite childArea = new Composite(dialogArea, SWT.NONE);
		GridData data = new GridData(GridData.FILL_BOTH);
		childArea.setLayoutData(data);
		GridLayoutFactory.fillDefaults().margins(10, 10).applyTo(childArea);

		// The toolbar actions only touch treeViewer when run, so creating the toolbar before the
		// tree is fine.
		createToolBar(childArea);
		createConnectionsTree(childArea);

		Composite locationComposite = new Composite(childArea, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(locationComposite);
		GridDataFactory.fillDefaults().applyTo(locationComposite);

		Label locationLabel = new Label(locationComposite, SWT.NONE);
		locationLabel.setText(Messages.AddProviderDialog_Location_lbl);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		locationLabel.setLayoutData(data);

		locationText = new Text(locationComposite, SWT.BORDER);
		TextInput.setAccessibleLabel(locationText, locationLabel);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		locationText.setLayoutData(data);

		Button browseButton = new Button(locationComposite, SWT.PUSH);
		browseButton.setText(Messages.AddProviderDialog_Browse_btn);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		browseButton.setLayoutData(data);
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
					//browse for a file
					FileDialog fd = new FileDialog ( getShell(), SWT.SAVE);
					// The save dialog confirms replacing an existing file itself; buttonPressed
					// asks again if the chosen file exists when OK is pressed.
					fd.setOverwrite(true);
					fd.setFilterExtensions(new String[]{"*.pref"}); //$NON-NLS-1$
					String file = fd.open();

					// A null result means the user cancelled, so the current path is kept.
					if (file != null){
						locationText.setText(file);
					}
			}
		});

		// Written only after a successful export in buttonPressed.
		String lastFile =
			InternalConnectionsPlugin.getDefault().getPreferenceStore().getString(LAST_CONNECTIONS_FILE);

		if (StringUtil.hasContent(lastFile)){
			// See if we have saved the location from last time, if so use that as the default
			locationText.setText(lastFile);
		} else {
			//Otherwise, use the workspace directory as the default
			Location instanceLoc = Platform.getInstanceLocation();
			// The URL path is joined to the file name with no separator added, so an instance path
			// of /ws/ gives /ws/my_connections.pref.
			URL fileURL = instanceLoc.getURL();
			String fileNamePlaceholder = "my_connections"; //$NON-NLS-1$
			String path = fileURL.getPath();
			File file = new File(path + fileNamePlaceholder + ".pref"); //$NON-NLS-1$
			locationText.setText(file.getAbsolutePath());
		}

		// Registered after the default text is set, so filling in the default does not run this
		// listener.
		locationText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// OK needs a location and at least one checked connection.
				getButton(IDialogConstants.OK_ID).setEnabled(StringUtil.hasContent(locationText.getText()) && treeViewer.getCheckedElements().length > 0);
			}
		});

		// Attaches the dialog's context help ID to the parent composite.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.ibm.cics.explorer.connection_export_dialog"); //$NON-NLS-1$

		return dialogArea;
	}

	/**
	 * The toolbar control is only created if the manager has items; fillToolBar adds three, so it
	 * is created here.
	 */
	protected void createToolBar(Composite parent) {
		ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);
		fillToolBar(toolBarManager);
		if(toolBarManager.getSize() > 0){
			ToolBar toolBar = toolBarManager.createControl(parent);
			GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(toolBar);
			toolBarManager.update(true);
		}
	}

	private void fillToolBar(ToolBarManager toolBarManager) {
		Action expandAllAction = new Action(Messages.ConnectionsViewPart_Expand_All, Action.AS_PUSH_BUTTON) {
			public void run() {
				treeViewer.expandAll();
			}
		};
		expandAllAction.setImageDescriptor(Activator.IMGD_EXPAND_ALL);
		toolBarManager.add(expandAllAction);

		Action collapseAllAction = new Action(Messages.ConnectionsViewPart_Collapse_All, Action.AS_PUSH_BUTTON) {
			public void run() {
				treeViewer.collapseAll();
			}
		};
		collapseAllAction.setImageDescriptor(Activator.IMGD_COLLAPSE_ALL);
		toolBarManager.add(collapseAllAction);
		// Saves the currently checked ConnectionProfile objects, lets the base action switch
		// provider nodes on or off, then re-checks those profiles and expands two levels; provider
		// nodes are not saved because their check state follows their children.
		toolBarManager.add(new ShowProvidersAction(connectionsContentProvider){
		public void run() {
		Object[] checked = treeViewer.getCheckedElements();
		final List<Object> checkedConnections = CollectionUtils.filter(Arrays.asList(checked), new Function<Object, Boolean>() {

			public Boolean evaluate(Object v) {
			return (v instanceof ConnectionProfile);
		}
		});
		super.run();
		treeViewer.setCheckedElements(checkedConnections.toArray());
		treeViewer.expandToLevel(2);
		}
		});
	}

	private void createConnectionsTree(Composite parent) {

		// Uses the viewer's default style; parent and child check states are kept in step by this
		// viewer class.
		treeViewer = new ContainerCheckedTreeViewer(parent);
		treeViewer.setContentProvider(connectionsContentProvider);
		treeViewer.setLabelProvider(new ConnectionsLabelProvider());
		// The input must be set before expandToLevel and setCheckedElements, since both work on
		// items built from it.
		treeViewer.setInput(connectionManager);
		treeViewer.expandToLevel(2);
		//Check everything by default
		treeViewer.setCheckedElements(connectionsContentProvider.getElements(connectionManager));
		
		// The default ViewerComparator sorts siblings by their label text.
		treeViewer.setComparator(new ViewerComparator());
		treeViewer.addCheckStateListener(new ICheckStateListener() {
			
			public void checkStateChanged(CheckStateChangedEvent event) {
				// An empty selection disables OK. Any other change re-enables it while the location
				// is not empty.
				if(treeViewer.getCheckedElements().length == 0){
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				} else if (! getButton(IDialogConstants.OK_ID).isEnabled()){
					getButton(IDialogConstants.OK_ID).setEnabled(StringUtil.hasContent(locationText.getText()));
				}
			}
		});

		GridDataFactory.fillDefaults()
			.align(SWT.FILL, SWT.FILL)
			.grab(true, true)
			.applyTo(treeViewer.getTree());

		Composite buttonComposite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(buttonComposite);
		GridDataFactory.fillDefaults().applyTo(buttonComposite);

		Button selectAll = new Button(buttonComposite, SWT.PUSH);
		selectAll.setText(Messages.ExportConnectionsDialog_SelectAll);
		GridDataFactory.fillDefaults().applyTo(selectAll);
		selectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Re-checks the root elements from the content provider. Programmatic check
				// changes do not fire the check-state listener, so OK is set directly from the
				// location text.
				treeViewer.setCheckedElements(connectionsContentProvider.getElements(connectionManager));
				getButton(IDialogConstants.OK_ID)
					.setEnabled(StringUtil.hasContent(locationText.getText()));
			}
		});

		Button deselectAll = new Button(buttonComposite, SWT.PUSH);
		deselectAll.setText(Messages.ExportConnectionsDialog_DeselectAll);
		GridDataFactory.fillDefaults().applyTo(deselectAll);
		deselectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unchecks everything; OK is disabled directly because this change does not reach
				// the check-state listener.
				treeViewer.setCheckedElements(new Object[0]);
				getButton(IDialogConstants.OK_ID)
					.setEnabled(false);
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	protected void buttonPressed(int buttonId){
		if(buttonId == IDialogConstants.OK_ID){
			// Clears any earlier error so that getErrorMessage after the export shows only this
			// attempt's result.
			setErrorMessage(null);
			String fileName = locationText.getText();
			// The suffix test is case-sensitive: "/ws/export" becomes "/ws/export.pref", and
			// "/ws/export.PREF" becomes "/ws/export.PREF.pref".
			if (!fileName.endsWith(".pref")) {
				fileName = fileName.concat(".pref"); //$NON-NLS-1$
			}
			// The check uses the name after the extension was added, so it tests the file that
			// will actually be written.
			if(new File(fileName).exists()){
				boolean overwrite = MessageDialog
					.openQuestion(
							getShell(),
							Messages.ExportConnectionsDialog_FileExistsDialog_title,
							Messages.ExportConnectionsDialog_FileExistDialog_message);
				// Declining returns without exporting and leaves the dialog open for another path.
				if(!overwrite){
					return;
				}
			}
			exportPreferencesTo(fileName);
			// The dialog closes through the base handler, and the path is saved, only when the
			// export set no error; otherwise the dialog stays open with the error shown.
			if (getErrorMessage() == null){
				super.buttonPressed(buttonId);

                // Store the last file so it can be retrieved next time the dialog is reopened
                InternalConnectionsPlugin.getDefault().getPreferenceStore().setValue(LAST_CONNECTIONS_FILE, fileName);
			}
		} else {
			// Cancel and any other button get the default handling.
			super.buttonPressed(buttonId);
		}

	}

	/**
	 * Reports failure by setting the dialog's error message instead of throwing; buttonPressed
	 * checks getErrorMessage afterwards.
	 */
	private void exportPreferencesTo(String fileName) {
		Object[] checkedElements = treeViewer.getCheckedElements();
		List<ConnectionProfile> profiles = new ArrayList<ConnectionProfile>();
		// Keeps only ConnectionProfile entries, dropping provider and other container nodes from
		// the checked set.
		for (Object object : checkedElements) {
			if(object instanceof ConnectionProfile){
				profiles.add((ConnectionProfile) object);
			}
		}

		// Maps each profile to its ConnectionParameters, keeping the checked order.
		List<ConnectionParameters> parameters = CollectionUtils.transform(profiles, new Function<ConnectionProfile, ConnectionParameters>() {
			public ConnectionParameters evaluate(ConnectionProfile v) {
			return v.getConnectionParameters();
		}
		});

		// The list saved is the one the exporter returns, built from the parameters and the global
		// connection registry, not the raw parameters.
		ConnectionParametersExporter exporter = new ConnectionParametersExporter(parameters, ConnectionRegistry.getConnectionRegistry());
		List<ConnectionParameters> exportedConnections = exporter.getConnections();
		try {
			FileConnectionXMLSerializer fileConnectionXMLSerializer = new FileConnectionXMLSerializer(new Path(fileName));
			fileConnectionXMLSerializer.save(exportedConnections);
		} catch (IOException e) {
			// Only IOException is caught here; the message shows the localized text after the
			// fixed prefix, and other exceptions pass up to the caller.
			setErrorMessage(Messages.Connection_export_failed_msg + " " + e.getLocalizedMessage()); //$NON-NLS-1$
			// Also logs the file name and the exception through the debug channel.
			DEBUG.event("exportPreferencesTo", fileName, e);
		}
	}

}
