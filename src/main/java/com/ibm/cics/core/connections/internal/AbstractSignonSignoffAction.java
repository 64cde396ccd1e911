package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.connections.ConnectionManagerListener;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionServiceListener;
import com.ibm.cics.core.connections.IActiveConnectionCategoryListener;
import com.ibm.cics.core.connections.IConnectionManager;
import com.ibm.cics.core.connections.IConnectionService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Super-class for the Sign on and Sign off actions
 */
public abstract class AbstractSignonSignoffAction implements IWorkbenchWindowActionDelegate, IActionDelegate2 {

	/**
	 * copyright statement
	 */
	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$
	
	private static final Debug debug = new Debug(AbstractSignonSignoffAction.class);

	private IAction action;
	
	/**
	 * Map which stores the status of all IConnectionCategories
	 * 
	 * Key is the category ID 
	 */
	private Map<String, Boolean> connectedOrConnecting = new HashMap<String, Boolean>();

	/**
	 * Records whether connection configurations exist for each category.
	 * 
	 * Key is the category ID 
	 */
	private Map<String, Boolean> configurationsExist = new HashMap<String, Boolean>();
	
	/**
	 * Map with a flag for each {@link IConnectionCategory} which records whether its entry in {@link #configurationsExist} needs to be rechecked
	 */
	private Map<String, Boolean> checkConfigurationsExist = new HashMap<String, Boolean>();

	/**
	 * Listener for connection service events. This manages enabling buttons when the connection state changes.
	 */
	private ConnectionServiceListener connectionServiceListener = new ConnectionServiceListener() {

		// Connecting and connected count as true; disconnected and exception count as false. Other
		// event types leave the map and the enablement unchanged.
		public void event(ConnectionServiceEvent e) {
			if (e instanceof ConnectingEvent || e instanceof ConnectedEvent || e instanceof DisconnectedEvent || e instanceof ExceptionEvent) {
				connectedOrConnecting.put(e.getConnectionCategoryId(), e instanceof ConnectingEvent || e instanceof ConnectedEvent);
				refreshActionEnablement(action);
			}
		}
	};

	/**
	 * Listener for connection manager events. Deals solely with connection configuration being added or removed.
	 */
	private final ConnectionManagerListener connectionManagerListener = new ConnectionManagerListener() {

		public void event(ConnectionManagerEvent event) {

			String connectionCategory;
			// An added profile marks every known category for recheck, not just the category of
			// the new profile. Categories not yet in the map are flagged later by
			// connectionsExists.
			if (event instanceof ConnectionProfileAddedEvent) {
				debug.enter("configurationAdded", this, event); //$NON-NLS-1$
				Iterator<String> activeCategories = checkConfigurationsExist.keySet().iterator();
				while (activeCategories.hasNext()) {
					String cat = activeCategories.next();
					checkConfigurationsExist.put(cat, true);

				}
				refreshActionEnablement(action);
				debug.exit("configurationAdded", configurationsExist); //$NON-NLS-1$
			}
			else if (event instanceof ConnectionProfileRemovedEvent) {
				debug.enter("configurationRemoved", this, event); //$NON-NLS-1$
				// A removed profile marks only its own category for recheck.
				connectionCategory = event.getConnectionProfile().getConnectionDescriptor().getCategory().getId();
				checkConfigurationsExist.put(connectionCategory, true);
				
				refreshActionEnablement(action);
				debug.exit("configurationRemoved", configurationsExist); //$NON-NLS-1$
			}
		}
	};

	/**
	 * Listener for active connection category events
	 */
	private IActiveConnectionCategoryListener categoryListener = new IActiveConnectionCategoryListener() {

		public void currentConnectionCategory(String connectionCategory) {
			refreshActionEnablement(action);
		}

	};

	/**
	 * connectionService
	 */
	private IConnectionService connectionService = InternalConnectionsPlugin.getDefault().getConnectionService();

	public void init(IWorkbenchWindow window) {
		debug.enter("init", this, window); //$NON-NLS-1$
		IConnectionCategory[] cats = ConnectionRegistry.getConnectionRegistry().getConnectionCategories();
		// Every registered category is seeded as not connected, no configurations and needing a
		// check, so the first refresh scans the profiles.
		for (int i = 0; i < cats.length; i++) {
			String connectionCategory = cats[i].getId();
			connectedOrConnecting.put(connectionCategory, false);
			configurationsExist.put(connectionCategory, false);
			checkConfigurationsExist.put(connectionCategory, true);
		}
		// Listeners are registered only after the maps are seeded, so events find existing
		// entries.
		connectionService.addConnectionServiceListener(connectionServiceListener);
		connectionService.getConnectionManager().addListener(connectionManagerListener);
		InternalConnectionsPlugin.getDefault().getActiveConnectionCategoryService().addActiveConnectionCategoryListener(categoryListener);
		// A no-op if init(IAction) has not run yet, because action is still null.
		refreshActionEnablement(action);

		debug.exit("init"); //$NON-NLS-1$
	}

	public void init(IAction action) {
		this.action = action;
	}

	/**
	 * Required to deal with the listeners
	 */
	public void dispose() {
		// The two connection listeners are made stale here, while the category listener is removed
		// from its service.
		connectionManagerListener.makeStale();
		connectionServiceListener.makeStale();

		InternalConnectionsPlugin.getDefault().getActiveConnectionCategoryService().removeActiveConnectionCategoryListener(categoryListener);
	}

	public void runWithEvent(IAction action, Event event) {
		// Enablement is recomputed before run, but run is called whatever the result.
		refreshActionEnablement(action);
		run(action);
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// No operation required
	}

	/**
	 * Refresh the enablement/disablement of the action button based on the active category and connection state.
	 * 
	 * @param action action to enable or disable
	 */
	protected void refreshActionEnablement(IAction action) {
		String currentConnectionCategory = InternalConnectionsPlugin.getDefault().getActiveConnectionCategoryService().getActiveConnectionCategory();
		if (action != null) { 
			// Enabled only with an active category that has at least one profile and whose
			// connected state equals enabledWhenConnected(). For example, a subclass returning
			// false is enabled only while that category is disconnected.
			boolean enabled = (currentConnectionCategory != null) && (connectionsExists(currentConnectionCategory)) && isConnected(currentConnectionCategory) == enabledWhenConnected();
			action.setEnabled(enabled);
		}
	}

	/**
	 * Is the action enabled when connected to a connection category?
	 * 
	 * @return true if the action should be enabled when connected to a host.
	 */
	abstract boolean enabledWhenConnected();

	protected boolean isConnected(final String connectionCategory) {
		// A category never seen before is recorded as not connected rather than looked up.
		if (!connectedOrConnecting.containsKey(connectionCategory)) {
			// We haven't registered this connection - assume we aren't connected
			connectedOrConnecting.put(connectionCategory, false);
		}
		
		return connectedOrConnecting.get(connectionCategory);
	}

	protected boolean connectionsExists(final String connectionCategory) {
		IConnectionManager connectionManager = connectionService.getConnectionManager();

		// A category missing from either map is flagged so its profiles are scanned now.
		if (!checkConfigurationsExist.containsKey(connectionCategory) || !configurationsExist.containsKey(connectionCategory)) {
			// We haven't registered this connection - assume that it needs checking for the first time
			checkConfigurationsExist.put(connectionCategory, true);
		}
		
		// Recompute whether any connection profiles exist for this category
		if (checkConfigurationsExist.get(connectionCategory)) {
			boolean categoryHasConnections = !CollectionUtils.filter(connectionManager.getConnectionProfiles(),
					new Function<ConnectionProfile, Boolean>() {
						public Boolean evaluate(ConnectionProfile v) {
							return v.getConnectionDescriptor().getCategory().getId().equals(connectionCategory);
						}
					}).isEmpty();
			configurationsExist.put(connectionCategory, categoryHasConnections);

			debug.event("connectionsExists", categoryHasConnections, configurationsExist); //$NON-NLS-1$
			
			checkConfigurationsExist.put(connectionCategory, false);
		}

		return configurationsExist.get(connectionCategory);
	}
}
