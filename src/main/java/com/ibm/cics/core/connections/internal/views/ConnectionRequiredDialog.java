/*
 * Asks the user to pick and connect a connection of one category before continuing. The
 * constructor narrows the global connection registry to that category. createDialogArea shows its
 * connections in a tree and tracks the first selected element in selectedItem.
 * createButtonsForButtonBar adds a Connect button, enabled by data binding only while a
 * ConnectionProfile is selected. It also registers a connection-service listener that enables OK
 * on a ConnectedEvent for the category and disables OK on any other event for that category. close
 * disposes the tree composite before the shell goes away.
 */
package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionServiceListener;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.internal.ConnectionService;
import com.ibm.cics.core.connections.internal.FilteredConnectionRegistry;
import com.ibm.cics.core.connections.internal.InternalConnectionsPlugin;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.conversion.Converter;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.observable.map.WritableMap;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog to specify which connection to use.
 *
 */
public class ConnectionRequiredDialog extends TitleAreaDialog {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. 5655-Y04 (c) Copyright Example Corp. 2016,2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Attached in createContents to the whole dialog content.
	 */
	private static final String CONTEXT_HELP_ID = "com.ibm.cics.zos.ui.ZOSConnectionRequiredDialog";
	
	/**
	 * Custom button id. The default buttonPressed ignores ids other than OK and Cancel, so
	 * pressing Connect never closes the dialog; its own selection listener does the work.
	 */
	private static final int CONNECT_ID = 1038;

	private String description;

	private Button connectButton;
	private Button okButton;

	private final FilteredConnectionRegistry filteredRegistry;
	/**
	 * Empty observable map handed to the tree composite as its active-connection state.
	 */
	private IObservableMap categoryActiveConnectionState = new WritableMap();
	private ConnectionService connectionService = InternalConnectionsPlugin.getDefault().getConnectionService();
	private ConnectionsTreeAndButtonsComposite connectionsTreeComposite;
	private TreeViewer treeViewer;
	/**
	 * Holds the first element of the tree selection, or null when nothing is selected. It drives
	 * the Connect button's enablement and names the profile that Connect connects.
	 */
	private WritableValue selectedItem = new WritableValue();
	private IConnectionCategory category;
	private ConnectionServiceListener connectionServiceListener;
	
	public ConnectionRequiredDialog(Shell parentShell, String connectionCategoryID, String description) {
		super(parentShell);		
		this.description = description;
		// The registry is narrowed to the one category, and the same registry is later given to
		// the tree composite, so only that category's connections are shown.
		this.filteredRegistry = new FilteredConnectionRegistry(ConnectionRegistry.getConnectionRegistry(), connectionCategoryID);
		this.category = filteredRegistry.findCategory(connectionCategoryID);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		setTitleImage(ConnectionsImages.getImage("CONNECTION_WIZ_BAN"));
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size of 700 by 450 pixels. isResizable lets the user change it.
		return new Point(700, 450);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Both the shell title and the title-area heading include the category name.
		getShell().setText(NLS.bind(Messages.ConnectionRequiredDialog_title, category.getName()));
		setTitle(NLS.bind(Messages.ConnectionRequiredDialog_title_area_message, category.getName()));
		
		setMessage(description);

		Composite area = (Composite) super.createDialogArea(parent);
		final Composite body = new Composite(area, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, false, true);
		body.setLayoutData(gridData);
		body.setFont(parent.getFont());
		body.setLayout(new GridLayout());
		
		connectionsTreeComposite = new ConnectionsTreeAndButtonsComposite(body, categoryActiveConnectionState, connectionService, null, filteredRegistry);
		treeViewer = connectionsTreeComposite.getTreeViewer();
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The first element may be any tree element. The binding converter decides whether
				// it makes Connect usable.
				StructuredSelection selection = (StructuredSelection)event.getSelection();
				selectedItem.setValue(selection.getFirstElement());
			}
		});
		
		return area;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		connectButton = createButton(parent, CONNECT_ID, Messages.ConnectionsViewPart_Connect, false);
		connectButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Connect is enabled only while selectedItem holds a ConnectionProfile, so the
				// cast only ever sees profiles. The connection runs asynchronously, and its result
				// comes back through the listener below.
				ConnectionProfile connectionProfile = (ConnectionProfile)selectedItem.getValue();
				connectionService.connectAsync(connectionProfile.getId());
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);				
			}
		});
		
		connectionServiceListener = new ConnectionServiceListener() {
			@Override
			public void event(final ConnectionServiceEvent event) {
				// Service events may arrive off the UI thread. asyncExec moves the button update
				// onto the display thread.
				connectButton.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						// Events for other categories, or that arrive once the dialog has closed,
						// are ignored. Any event other than ConnectedEvent, such as a disconnect,
						// disables OK again.
						if (event.getConnectionCategoryId().equals(category.getId()) && !okButton.isDisposed()) {
							if (event instanceof ConnectedEvent) {
								okButton.setEnabled(true);
							} else {
								okButton.setEnabled(false);
							}
						}
					}
				});
			}
		};
		
		// The listener is registered when the button bar is built. Disposing the Connect button,
		// which happens as the shell is torn down, marks it stale.
		connectionService.addConnectionServiceListener(connectionServiceListener);
		connectButton.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				connectionServiceListener.makeStale();				
			}
		});
		
		// Model-to-target binding only: the null strategy sends nothing from the button back to
		// selectedItem. The converter maps a ConnectionProfile to true and anything else,
		// including null, to false. For example, selecting a profile enables Connect, and clearing
		// the selection disables it.
		DataBindingContext dbc = new DataBindingContext();
		dbc.bindValue(
				WidgetProperties.enabled().observe(connectButton),
				selectedItem,
				null,
				new UpdateValueStrategy().setConverter(new Converter(Object.class, boolean.class) {
					
					@Override
					public Object convert(Object fromObject) {
						if (fromObject instanceof ConnectionProfile) {
							return true;
						}
						return false;
					}
				}));
		
		
		// OK starts disabled even if a connection is already active. Only a later ConnectedEvent
		// for this category enables it.
		okButton = getButton(IDialogConstants.OK_ID);
		okButton.setEnabled(false);
	}

	@Override
	protected Control createContents(Composite parent) {
		// Help is attached after super.createContents has built the full content, so it covers
		// both the dialog area and the button bar.
		Control result = super.createContents(parent);
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(result, CONTEXT_HELP_ID);
		return result;
	}
	
	@Override
	public boolean close() {
		// The tree composite is disposed explicitly before super.close tears down the shell.
		connectionsTreeComposite.dispose();
		return super.close();
	}


}
