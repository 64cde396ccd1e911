/*
 * Keeps a connection state viewer and a connections drop-down menu in step with the connection
 * service for one current category. The constructor registers two listeners. Service events
 * re-read that category's state, record connected or disconnected profiles per category, and
 * refresh the viewer. Manager events refresh the viewer only when the changed profile's category
 * is current. Viewer refreshes are posted to the SWT UI thread with asyncExec. The inner
 * controller rebuilds the menu from the registry, sorted by descriptor name and then by profile
 * name. Selecting a menu item either switches to an existing connection or starts an asynchronous
 * connect. setCurrentCategory changes the category that everything follows and notifies category
 * listeners.
 */
package com.ibm.cics.core.connections;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.internal.ConnectedState;
import com.ibm.cics.core.connections.internal.ConnectionService;
import com.ibm.cics.core.connections.internal.DisconnectedState;
import com.ibm.cics.core.connections.internal.FilteredConnectionRegistry;
import com.ibm.cics.core.connections.internal.IConnectionStatusController;
import com.ibm.cics.core.connections.internal.Messages;
import com.ibm.cics.core.connections.internal.NoConnection;
import com.ibm.cics.core.connections.internal.views.CreateConnectionAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * This is a controller for the presentation of the connection state viewer
 * and the {@link MenuItem}s related to {@link ConnectionProfile}s.
 * 
 * They are also dependent on the current {@link IConnectionCategory}; you need
 * to call <code>setCurrentCategory</code> whenever the category of interest
 * changes.
 */
@Deprecated
public class ConnectionWidgetManager implements IActiveConnectionCategoryService {
	static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "5655EX1 (c) Copyright IBM Corp. 2011, 2014 "
			+ "All Rights Reserved. US Government Users Restricted Rights - "
			+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
			+ "Contract with IBM Corp.";
	
	private static Debug debug = new Debug(ConnectionWidgetManager.class);
	/**
	 * When true, fillConnectionsMenu leaves out the Manage item and the separator that follows it.
	 */
	private boolean dialogMode;
	
	/**
	 * Reacts to any profile change by taking the category id from the profile's descriptor;
	 * update(String) ignores it unless that id is the current category.
	 */
	private ConnectionManagerListener connectionManagerListener = new ConnectionManagerListener() {
		
		@Override
		public void event(ConnectionManagerEvent event) {
			update(event.getConnectionProfile().getConnectionDescriptor().getCategory().getId());
		}

	};
	/**
	 * The new state is re-read from the service for the event's category rather than taken from
	 * the event, then recorded and shown by setState.
	 */
	private ConnectionServiceListener connectionServiceListener = new ConnectionServiceListener() {
		
		@Override
		public void event(ConnectionServiceEvent event) {
			debug.enter("event", event);
			IConnectionState newState = connectionService.getConnectionState(event.getConnectionCategoryId());
			setState(event.getConnectionCategoryId(), newState);
			debug.exit("event", event);
		}
	};
	/**
	 * One instance is shared by every profile item built in fillConnectionsMenu, and it depends on
	 * the ConnectionProfile and IConnectionState data keys set there.
	 */
	private SelectionListener connectionItemSelectionListener = new SelectionAdapter() {
		
		public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
			MenuItem menuItem = (MenuItem) e.getSource();
			IConnectionState state = connectionService.getConnectionState(currentCategory);
			if (menuItem.getData(IConnectionState.class.getName()) instanceof ConnectedState) {
				// User selected an already connected configuration, so switch to it.
				ConnectedState menuConnectedState = (ConnectedState) menuItem.getData(IConnectionState.class.getName());
				
				// If the clicked item's connection has the same configuration as the current
				// connection, the click does nothing.
				boolean sameConnectedStateSelected = state instanceof ConnectedState &&
						((ConnectedState) state).getConnection().getConfiguration().equals(
						menuConnectedState.getConnection().getConfiguration());
				// Switching to an open connection is only done when the service is the concrete
				// ConnectionService; with any other implementation a click on a connected item is
				// ignored.
				if (!sameConnectedStateSelected && connectionService instanceof ConnectionService) {
					((ConnectionService) connectionService).switchToAlreadyConnected(
							menuConnectedState.getConnection(),
							(ConnectionProfile) menuItem.getData(ConnectionProfile.class.getName()));
				}
			} else if (menuItem.getData(ConnectionProfile.class.getName()) instanceof ConnectionProfile) {
				// User selected a new configuration
				ConnectionProfile config = (ConnectionProfile) menuItem.getData(ConnectionProfile.class.getName());
				// A profile with no recorded connected state is connected by its id,
				// asynchronously.
				connectionService.connectAsync(config.getId());
			}
			
		}
		
	};
	
	/**
	 * Category followed until setCurrentCategory is called; also read by the posted refresh
	 * runnables when they run.
	 */
	private String currentCategory = "com.ibm.cics.sm.connection";
	private ListenerList activeConnectionCategoryListeners = new ListenerList();
	/**
	 * Category id to (profile id to connected state); one inner map is created per category known
	 * to the service at construction, and fillConnectionsMenu reads it to mark profiles that are
	 * already connected.
	 */
	private Map<String, Map<String, IConnectionState>> additionalConnectedStates = new HashMap<String, Map<String, IConnectionState>>();
	private IConnectionService connectionService;
	private IConnectionStateViewer connectionStateViewer;
	private IConnectionStatusController connectionStatusController;
	
	/**
	 * @param connectionService the non null connection service used for connection information and state
	 */
	public ConnectionWidgetManager(IConnectionService connectionService) {
		this(connectionService,false);
	}
	
	/**
	 * @param connectionService the non null connection service used for connection information and state
	 * @param isInDialog set to true if this is going to be used in a dialog
	 */
	public ConnectionWidgetManager(IConnectionService connectionService,boolean isInDialog) {
		this.connectionService = connectionService;
		// The two listeners are registered before initializeStates fills the per-category maps,
		// and dispose marks them stale rather than removing them.
		connectionService.addConnectionServiceListener(connectionServiceListener);
		connectionService.getConnectionManager().addListener(
				connectionManagerListener );
		this.dialogMode = isInDialog;
		initializeStates();
	}
	
	/**
	 * Call this when you are done with this instance
	 */
	public void dispose() {
		connectionServiceListener.makeStale();
		connectionManagerListener.makeStale();
	}

	/**
	 * Add a listener for when the category changes
	 * 
	 * @param listener the listener to be notified of changes to the category
	 */
	public void addActiveConnectionCategoryListener(IActiveConnectionCategoryListener listener) {
		activeConnectionCategoryListeners.add(listener);
	}

	/**
	 * Remove a listener for when the category changes
	 * 
	 * @param listener the listener to be notified of changes to the category
	 */
	public void removeActiveConnectionCategoryListener(IActiveConnectionCategoryListener listener) {
		activeConnectionCategoryListeners.remove(listener);
	}

	private void notifyActiveConnectionCategoryListeners(final String newConnectionCategory) {
		// getListeners returns an array snapshot, so removing a failing listener inside
		// handleException does not disturb this loop.
		for (Object listener : activeConnectionCategoryListeners.getListeners()) {
			SafeRunner.run(new ISafeRunnable() {
				public void run() throws Exception {
					((IActiveConnectionCategoryListener)listener).currentConnectionCategory(newConnectionCategory);
				}
				
				// A listener that throws is removed, so later category changes no longer reach it.
				public void handleException(Throwable exception) {
					debug.warning("notifyActiveConnectionCategoryListener", "Listener \"" + listener + "\" threw an exception and was disabled", exception);
					activeConnectionCategoryListeners.remove(listener);
				}
			});
			
		}
	}

	private void initializeStates() {
		debug.enter("initializeStates");
		// Each category starts with an empty map of connected states, which setState later fills
		// and empties.
		for (IConnectionCategory category : connectionService.getConnectionCategories()) {
			additionalConnectedStates.put(category.getId(), new HashMap<String, IConnectionState>());
		}
		debug.exit("initializeStates");
	}
	
	/**
	 * Set the viewer that will be controlled by this manager.
	 * 
	 * @param connectionStateViewer the object that will be controlled by this manager
	 */
	public void setConnectionStateViewer(IConnectionStateViewer connectionStateViewer) {
		this.connectionStateViewer = connectionStateViewer;
		// Refreshes at once so a newly attached viewer shows the current category's state instead
		// of waiting for the next event.
		update();
	}

	private void setState(String connectionCategoryId, IConnectionState newConnectionState) {
		debug.enter("setState", newConnectionState);
		
		// Only the viewer refresh depends on the current category; connected states are recorded
		// below for every category.
		if (connectionCategoryId.equals(currentCategory)) {
			update();
		}
		
		// States with no profile are not recorded. Otherwise a ConnectedState is added and a
		// DisconnectedState removed under the state's ID, which fillConnectionsMenu matches
		// against profile ids. For example, connecting profile "A" adds key "A", and disconnecting
		// it removes that key.
		if (newConnectionState.getConnectionProfile() != null) {
			Map<String, IConnectionState> multipleConnectedStates = additionalConnectedStates.get(connectionCategoryId);
			if (newConnectionState instanceof ConnectedState) {
				multipleConnectedStates.put(newConnectionState.getID(), newConnectionState);
			} else if (newConnectionState instanceof DisconnectedState) {
				multipleConnectedStates.remove(newConnectionState.getID());
			}
		}
		debug.exit("setState", newConnectionState);

	}

	/**
	 * The category argument is only a filter. The runnable reads currentCategory when it runs, so
	 * it shows whatever category is current at that moment.
	 */
	private void update(final String category) {
		debug.enter("update", category);

		if (category.equals(currentCategory)) {
			// Display.getCurrent is null off the UI thread; the default display is then used so
			// the runnable still reaches the UI thread.
			Display display = Display.getCurrent();
			if (display == null) display = Display.getDefault();
			display.asyncExec(new Runnable() {
				
				public void run() {
					// The viewer may not have been set yet; in that case the refresh is skipped.
					if (connectionStateViewer != null) {
						connectionStateViewer.showState(connectionService.getConnectionState(currentCategory));
						connectionStateViewer.setConnectionCategory(currentCategory);
					}					
				}
			});
		}
		debug.exit("update", category);
	}
	
	/**
	 * Unlike update(String), refreshes regardless of which category triggered it.
	 */
	private void update() {
		Display display = Display.getCurrent();
		if (display == null) display = Display.getDefault();
		display.asyncExec(new Runnable() {

			public void run() {
				if (connectionStateViewer != null) {
					connectionStateViewer.showState(connectionService.getConnectionState(currentCategory));
					connectionStateViewer.setConnectionCategory(currentCategory);
				}
			}
		});
	}
	
	
	private class ConnectionStatusController implements IConnectionStatusController {
		
		/**
		 * A NoConnection state is left alone. A connected category is disconnected; any other
		 * state is connected using the state's ID as the profile id.
		 */
		public void toggleSelectionState() {
			IConnectionState currentState = connectionService.getConnectionState(currentCategory);

			debug.enter("toggleSelectionState", currentState);
			
			if (!(currentState instanceof NoConnection)) {
				if (currentState instanceof ConnectedState) {
					connectionService.disconnectAsync(currentCategory);
				} else {
					connectionService.connectAsync(currentState.getID());
				}
			}
			debug.exit("toggleSelectionState","currentState: "+currentState);
		}
		
		
		public void fillConnectionsMenu(Menu connectionsMenu) {
			final String METHOD_NAME = "fillConnectionsMenu";
			
			debug.enter(METHOD_NAME, connectionsMenu);
			
			// Existing items are disposed first so that repeated fills do not pile up duplicates.
			MenuItem items[] = connectionsMenu.getItems();
			for (MenuItem item : items) {
				item.dispose();
			}
			
			if (!isDialogMode()) {
				MenuItem manage = new MenuItem(connectionsMenu, SWT.NONE);
				manage.setImage(ConnectionsImages.getImage("MANAGE_CONNECTIONS"));
				manage.setText(Messages.ManageConnections_dsc);
				manage.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
						ConnectionsPlugin.getDefault().getConnectionUserInterfaceService().manageConnections();
					}
				});
			} 
		
			Map<IConnectionDescriptor, List<ConnectionProfile>> connections = new HashMap<IConnectionDescriptor, List<ConnectionProfile>> ();
			FilteredConnectionRegistry filteredRegistry = new FilteredConnectionRegistry(ConnectionRegistry.getConnectionRegistry());
			final IConnectionCategory connectionCategory = ConnectionRegistry.getConnectionRegistry().getConnectionCategory(currentCategory);
			// A perspective or part that names no category leaves only the Manage item.
			if (connectionCategory != null) for (final IConnectionDescriptor connectionDescriptor : connectionCategory.getConnections()) {
				// Descriptors that the filtered registry does not find get no menu section.
				if (filteredRegistry.find(connectionDescriptor.getId()) != null) {		
					connections.put(connectionDescriptor, connectionService.getConnectionManager().getConnectionProfiles(connectionDescriptor.getId()));
				}
			}
				
			int descriptorCount = 0;
			// The returned TreeMap makes the loop below run in descriptor-name order.
			connections = sort(connections);
			for (Map.Entry<IConnectionDescriptor, List<ConnectionProfile>> entry : connections.entrySet()) {
				final IConnectionDescriptor connectionDescriptor = entry.getKey();
				// Only the first group gets this separator, which divides the Manage item from the
				// connections.
				if (!isDialogMode() && descriptorCount == 0) new MenuItem(connectionsMenu, SWT.SEPARATOR);
				List<ConnectionProfile> configurations = entry.getValue();
				// Later groups get a separator only when they have profiles. With groups B (2
				// profiles), C (0) and D (1), outside dialog mode, separators appear before B and
				// D but not before C.
				if (descriptorCount > 0 && !configurations.isEmpty() && descriptorCount < connections.keySet().size()) {
					new MenuItem(connectionsMenu, SWT.SEPARATOR);
				}
				
				descriptorCount++;
				
				// Read again for each descriptor, so each group sees the state current at that
				// point.
				IConnectionState currentState = connectionService.getConnectionState(currentCategory);
				String activeConfigurationId = currentState != null ? currentState.getID() : null;

				// A Create item is offered for persistent descriptors, and for transient
				// descriptors only when they are factories.
				if (!connectionDescriptor.isTransient() || connectionDescriptor.isFactory()) {
					MenuItem create = new MenuItem(connectionsMenu, SWT.NONE);
					final CreateConnectionAction createConnectionAction = new CreateConnectionAction(connectionDescriptor);
					create.setText(createConnectionAction.getText());
					create.setImage(ConnectionsImages.getCreateConnectionImage(connectionDescriptor.getCategory()));
					create.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							createConnectionAction.run();
						}
					});
				}
				
				for (ConnectionProfile connectionConfiguration : configurations) {
					MenuItem menuItem = new MenuItem(connectionsMenu, SWT.NONE);
					menuItem.setText(connectionConfiguration.getName());
					debug.event(METHOD_NAME, "connection: "+connectionConfiguration.getName());
					menuItem.setData(ConnectionProfile.class.getName(), connectionConfiguration);
					menuItem.setData(IConnectionDescriptor.class.getName(), connectionDescriptor);
					// The current profile's state image is set first; a matching entry in the
					// recorded connected states below replaces it.
					if (connectionConfiguration.getId().equals(activeConfigurationId)) {
						// Current selected connection
						menuItem.setImage(currentState.getImage());
						menuItem.setData(IConnectionState.class.getName(), currentState);
					} 
					// The states are keyed by category id
					Map<String, IConnectionState> connectedStates = connectionDescriptor.getCategory() != null
							? additionalConnectedStates.get(connectionDescriptor.getCategory().getId()) : null;
					// Null when the descriptor has no category or the category had no map at
					// construction; profiles then show no recorded state.
					if (connectedStates != null) {
						for (Map.Entry<String, IConnectionState> mapEntry : connectedStates.entrySet()) {
							if (mapEntry.getKey().equals(connectionConfiguration.getId())) {
								IConnectionState connectionState = mapEntry.getValue();
								if (connectionState != null) {
									menuItem.setImage(connectionState.getImage());
									menuItem.setData(IConnectionState.class.getName(), connectionState);
									break;
								}
							}
						}
					}
					
					// Without this listener, clicking a profile item would neither switch nor
					// connect.
					menuItem.addSelectionListener(connectionItemSelectionListener);
				}
			}
			
			debug.exit(METHOD_NAME);
		}
		
	}
	
	/**
	 * @return the lazily created controller to help with presentation
	 */
	public IConnectionStatusController getConnectionStatusController() {
		// Created on first request; every later call returns the same controller.
		if (connectionStatusController == null) {
			connectionStatusController = new ConnectionStatusController();
		}
		return connectionStatusController;
	}

	/**
	 * The current category has changed to the supplied category. Typically you would call this if you allow the user to manually select a connection from a dropdown.
	 * 
	 * @param aCategory the non null valid id of a {@link IConnectionCategory}
	 */
	public void setCurrentCategory(String aCategory) {
		// The viewer refresh is posted before category listeners are told, and both see the new
		// value.
		this.currentCategory = aCategory;
		update();
		notifyActiveConnectionCategoryListeners(currentCategory);
	}
	
	/**
	 * Copies each profile list before sorting, so the lists passed in keep their order. Two
	 * descriptors with equal names compare as equal in the TreeMap, so the later one replaces the
	 * earlier entry.
	 */
	Map<IConnectionDescriptor, List<ConnectionProfile>> sort(Map<IConnectionDescriptor, List<ConnectionProfile>> unsortedMap) {
		Map<IConnectionDescriptor, List<ConnectionProfile>> sortedResult = new TreeMap<IConnectionDescriptor, List<ConnectionProfile>>(descriptorComparator);
		for (IConnectionDescriptor key : unsortedMap.keySet()) {
			List<ConnectionProfile> unsortedConfigs = unsortedMap.get(key);
			List<ConnectionProfile> sortedConfigs = new ArrayList<ConnectionProfile>();
			sortedConfigs.addAll(unsortedConfigs);
			Collections.sort(sortedConfigs, configurationComparator);
			sortedResult.put(key, sortedConfigs);
		}
		return sortedResult;
	}
	
	private Comparator<IConnectionDescriptor> descriptorComparator = new Comparator<IConnectionDescriptor>() {
		public int compare(IConnectionDescriptor d1,IConnectionDescriptor d2) {
			// Descriptor names are compared with String.compareTo, which is case-sensitive, while
			// profile names use the JFace Policy comparator.
			return d1.getName().compareTo(d2.getName());
		}
	};
	private Comparator<ConnectionProfile> configurationComparator = new Comparator<ConnectionProfile>() {
		public int compare(ConnectionProfile c1, ConnectionProfile c2) {
			return Policy.getComparator().compare(c1.getName(), c2.getName());
		}
	};

	/**
	 * Returns the id last set by setCurrentCategory, or the default id.
	 */
	public String getActiveConnectionCategory() {
		return currentCategory;
	}

	public boolean isDialogMode() {
		return dialogMode;
	}

	/**
	 * Takes effect the next time fillConnectionsMenu runs; a menu that is already built is not
	 * changed.
	 */
	public void setDialogMode(boolean dialogMode) {
		this.dialogMode = dialogMode;
	}	
	
}
