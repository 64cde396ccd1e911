/*
 * Opens the workbench dialogs, views and menus through which users create and edit connection
 * profiles and credentials, and builds the connection status widget. Dialogs are parented on the
 * active workbench window's shell, so these calls belong on the UI thread. Where a connection
 * provider implements IConnectionFactoryProvider, creating or editing is handed to it and this
 * class opens no dialog of its own. A null or unknown id mostly falls back to showing the host
 * connections view. Creating from several connection types shows a popup menu whose selection
 * re-enters createConnectionConfiguration with a single id.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.IDFactory;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionWidgetManager;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.IConnectionFactoryProvider;
import com.ibm.cics.core.connections.IConnectionProvider;
import com.ibm.cics.core.connections.IConnectionService;
import com.ibm.cics.core.connections.IConnectionState;
import com.ibm.cics.core.connections.IConnectionUserInterfaceService;
import com.ibm.cics.core.connections.ICredentialsManager;
import com.ibm.cics.core.connections.internal.views.ConnectionRequiredDialog;
import com.ibm.cics.core.connections.internal.views.HostConnectionsView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ConnectionUserInterfaceService implements IConnectionUserInterfaceService {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private Debug debug = new Debug(ConnectionUserInterfaceService.class);

	/**
	 * Source of profiles for editConnectionParameters; the other lookups go through
	 * ConnectionsPlugin instead.
	 */
	private ConnectionManager connectionManager;
	
	/**
	 * Shared by all instances, it holds only the listener from the most recent menu build.
	 */
	private static SelectionAdapter connectionMenuItemSelectionListener;

	/**
	 * Construct the connection user interface service.
	 * 
	 * @param connectionManager
	 *            the manager to be used.
	 */
	public ConnectionUserInterfaceService(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cics.core.connections.IConnectionUserInterfaceService#editConnectionParameters(java.lang.String)
	 */
	@Override
	public void editConnectionParameters(String configurationId) {
		// A null id and an id with no profile both lead to the connections view rather than a
		// dialog.
		if (configurationId == null) {
			manageConnections();
		} else {
			ConnectionProfile configuration = connectionManager
					.getConnectionProfile(configurationId);
			if (configuration != null) {
				// State is read before the provider check, and it only decides whether the dialog
				// opens in connected mode.
				IConnectionState state = ConnectionsPlugin.getDefault()
						.getConnectionService()
						.getConnectionState(configuration);
				IConnectionProvider connectionProvider = ConnectionProviderRegistry.getDefault().getConnectionProvider(configuration.getConnectionDescriptor());
				// A factory provider edits the profile itself, and this method returns without
				// opening EditConnectionDialog.
				if (connectionProvider instanceof IConnectionFactoryProvider) {
					((IConnectionFactoryProvider)connectionProvider).editConnection(configuration);
					return;
				}
				
				EditConnectionDialog connectionDialog = EditConnectionDialog.editExisting(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), configuration, (state instanceof ConnectedState));
				connectionDialog.open();
			} else {
				manageConnections();
			}
		}
	}

	@Override
	public ConnectionParameters createConnectionConfiguration(String... connectionDescriptorIds) {
		// All id lookups and the fallback list go through the same filtered view of the registry.
		FilteredConnectionRegistry filteredConnectionRegistry = new FilteredConnectionRegistry(ConnectionRegistry.getConnectionRegistry());
		
		List<IConnectionDescriptor> connectionDescriptors = CollectionUtils.transform(Arrays.asList(connectionDescriptorIds), new Function<String, IConnectionDescriptor>() {

			@Override
			public IConnectionDescriptor evaluate(String v) {
				return filteredConnectionRegistry.find(v);
			}
		});
		
		// Ids the filtered registry cannot find map to null and are dropped here. For example, ids
		// {a, b} with only a known leave one descriptor, which goes straight to its dialog.
		connectionDescriptors = CollectionUtils.filter(connectionDescriptors, new Function<IConnectionDescriptor, Boolean>() {

			@Override
			public Boolean evaluate(IConnectionDescriptor v) {
				if (v != null) { 
					return true;
				}
				return false;
			}
		});
		
		if (connectionDescriptors.size() == 1) {
			IConnectionDescriptor descriptor = connectionDescriptors.get(0);
			IConnectionProvider connectionProvider = ConnectionProviderRegistry.getDefault().getConnectionProvider(descriptor);
			if (connectionProvider instanceof IConnectionFactoryProvider) {
				((IConnectionFactoryProvider)connectionProvider).createConnection(descriptor);
				// Null here means the provider took over, not that the user cancelled.
				return null;
			}

			EditConnectionDialog connectionDialog = EditConnectionDialog.createNew(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), descriptor);
			int open = connectionDialog.open();
			if (open == Window.OK) {
				return connectionDialog.getConnectionConfiguration();
			} else {
				//cancelled - no action required
				return null;
			}
		} else {
			// Passing no ids, or ids that were all unknown, offers every connection type in the
			// filtered registry.
			if (connectionDescriptors.size() == 0) {
				connectionDescriptors = Arrays.asList(filteredConnectionRegistry.getConnections());
			}
			
			// A one-element array lets the menu's inner selection listener set the value returned
			// after the menu closes.
			final ConnectionParameters[] configuration = new ConnectionParameters[1];
			selectAndCreateConnectionConfiguration(configuration, connectionDescriptors);
			return configuration[0];
		}
	}
	
	private void selectAndCreateConnectionConfiguration(final ConnectionParameters[] configuration, List<IConnectionDescriptor> descriptorsList) {
		Display display = Display.getDefault();
		Shell activeShell = display.getActiveShell();
		
		Menu menu = new Menu(activeShell, SWT.POP_UP);
		
		// Sorting by name makes the menu alphabetical. Descriptors whose names compare equal
		// collapse into one item, the first one added.
		SortedSet<IConnectionDescriptor> descriptors = new TreeSet<IConnectionDescriptor>(new Comparator<IConnectionDescriptor>() {

			@Override
			public int compare(IConnectionDescriptor object1,
					IConnectionDescriptor object2) {
				return object1.getName().compareTo(object2.getName());
			}
		});
		
		descriptors.addAll(descriptorsList);
		
		for (IConnectionDescriptor aConnectionDescriptor : descriptors) {
			MenuItem menuItem = new MenuItem(menu, SWT.NONE);
			menuItem.setText(aConnectionDescriptor.getName());
			// The descriptor is stored on the item so the listener can tell which entry was
			// chosen.
			menuItem.setData(aConnectionDescriptor);
			menuItem.addSelectionListener(getCreateConnectionMenuItemSelectionListener(configuration));
			menuItem.setImage(ConnectionsImages.getCreateConnectionImage(aConnectionDescriptor.getCategory()));
		}

		activeShell.setMenu(menu);
		menu.setVisible(true);
		
		// Pumps UI events until the popup is hidden or disposed, so this call does not return
		// while the menu is showing.
		while (!menu.isDisposed() && menu.isVisible()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// The menu is disposed here whether or not an item was chosen.
		menu.dispose();
	}

	private SelectionListener getCreateConnectionMenuItemSelectionListener(final ConnectionParameters[] configuration) {
		// the listener writes into this call's result array, so it is created afresh each time
		connectionMenuItemSelectionListener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				MenuItem selectedMenuItem = (MenuItem) e.widget;
				IConnectionDescriptor selectedConnectionDescriptor = (IConnectionDescriptor) selectedMenuItem.getData();
				// Re-enters with the single chosen id, which takes the one-descriptor path: a
				// provider hand-off or the create dialog. Its result, or null, is stored in the
				// shared array.
				configuration[0] = createConnectionConfiguration(selectedConnectionDescriptor.getId());
			}
		};
	
		return connectionMenuItemSelectionListener;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cics.core.connections.IConnectionUserInterfaceService#editConnectionCategory(java.lang.String)
	 */
	@Override
	public void editConnectionCategory(String connectionCategory) {
		// State is looked up by category here, whereas editConnectionParameters looks it up by
		// profile.
		IConnectionState state = ConnectionsPlugin.getDefault().getConnectionService().getConnectionState(connectionCategory);
		
		// No state, or NoConnection, means there is no profile to edit, so the connections view is
		// shown and focused instead.
		if (state == null || state instanceof NoConnection) {
			try {
				HostConnectionsView connectionsviewPart = (HostConnectionsView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(HostConnectionsView.ID);
				connectionsviewPart.setFocus();
			} catch (PartInitException e) {
				debug.error("editConnectionCategory", e);
			}
		} else {
			// Goes through the plugin's registered service rather than this instance, and passes
			// the state's ID as the configuration id.
			ConnectionsPlugin.getDefault().getConnectionUserInterfaceService().editConnectionParameters(state.getID());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.cics.core.connections.IConnectionUserInterfaceService#manageConnections()
	 */
	@Override
	public void manageConnections() {
		try {
			// A failure to open the view is logged and not rethrown.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(HostConnectionsView.ID);
		} catch (PartInitException e) {
			debug.error("manageConnections", e);
		}
	}

	@Override
	public void editCredentialsConfiguration(
			CredentialsConfiguration credentialsConfiguration) {
		if (credentialsConfiguration == null) {
			manageConnections();
		} else {
			CredentialsDialog credentialDialog = new CredentialsDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), credentialsConfiguration);
			credentialDialog.open();
		}
	}
	
	@Override
	public void createCredentialsConfiguration() {
		CredentialsDialog credentialDialog = new CredentialsDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), CredentialsMode.CREATE_NEW_CREDENTIAL);
		// The value from IDFactory.getUserid8, upper-cased in the default locale, seeds both the
		// user name and the new credentials name derived from it.
		String userName = IDFactory.getUserid8().toUpperCase(Locale.getDefault());
		String newCredentialsName = ConnectionUtils.createNewNameAgainst(userName);
		credentialDialog.setInitialCreateDetails(userName, newCredentialsName);
		credentialDialog.open();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.cics.core.connections.IConnectionUserInterfaceService#createConnectionWidget(org.eclipse.swt.widgets.Composite, java.lang.String, boolean)
	 */
	@Override
	public Control createConnectionWidget(Composite parent,
			String connectionCategoryId, boolean isInDialogMode) {
		IConnectionService connectionService = ConnectionsPlugin.getDefault().getConnectionService();
		// The order matters: the status widget takes the manager's controller, then the manager
		// gets the widget as its viewer, and only then its category, so the category is applied
		// with a viewer already in place.
		final ConnectionWidgetManager connectionWidgetManager = new ConnectionWidgetManager(connectionService, isInDialogMode);
		ConnectionStatus connectionStatus = new ConnectionStatus(parent, SWT.NONE, connectionWidgetManager.getConnectionStatusController());
		connectionWidgetManager.setConnectionStateViewer(connectionStatus);
		connectionWidgetManager.setCurrentCategory(connectionCategoryId);
		// The manager's lifetime is tied to the widget: disposing the returned control disposes
		// the manager.
		connectionStatus.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				connectionWidgetManager.dispose();
			}
		});
		return connectionStatus;
	}

	@Override
	public void displayChangePasswordDialog(String credentialsID,
			IRunnableWithProgress changePasswordRunnable) {
		
		ICredentialsManager credentialsManager = ConnectionsPlugin.getDefault().getCredentialsManager();
		// The configuration found by ID is passed to the dialog together with the runnable; this
		// method only wires them up and opens the dialog.
		CredentialsConfiguration credentialsConfiguration = credentialsManager.findCredentialsConfigurationByID(credentialsID);
		
		ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		changePasswordDialog.setCredentialsConfiguration(credentialsConfiguration);
		changePasswordDialog.setChangePasswordRunnable(changePasswordRunnable);
		changePasswordDialog.open();
	}

	@Override
	public boolean requireConnection(String connectionCategoryID, String description) {
		
		ConnectionRequiredDialog zosConnectionDialog = new ConnectionRequiredDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), connectionCategoryID, description);
		// Returns true only when the dialog closes with OK; any other return code gives false.
		if (zosConnectionDialog.open() == Window.OK) {
			return true;
		} else {
			return false;
		}
	}
	
}
