package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.IConnectionManager;
import com.ibm.cics.core.connections.internal.DefaultConnectionService.DefaultConnectionChangedEvent;
import com.ibm.cics.core.connections.internal.DefaultConnectionService.DefaultConnectionServiceListener;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Keeps the default connection of each category across restarts. The defaults are stored under
 * the "defaultConnections" child of the given node, one entry per category: category id to
 * profile id. The constructor loads them into the default connection service, and every later
 * change of a default is written back.
 */
public class DefaultConnectionDeserializer {

	private static final String DEFAULT_CONNECTIONS_NODE_NAME = "defaultConnections"; //$NON-NLS-1$

	private static final Debug debug = new Debug(DefaultConnectionDeserializer.class);

	private final Preferences node;

	/**
	 * Sets each saved default whose category and profile are both known, then starts saving
	 * changes. Entries naming an unknown category or profile are left as they are.
	 * 
	 * @param defaultConnectionService the service to load the defaults into
	 * @param connectionManager the manager whose profiles the saved ids name
	 * @param prefs the plug-in's instance preferences
	 * @param connectionRegistry the registry whose categories the saved ids name
	 */
	public DefaultConnectionDeserializer(DefaultConnectionService defaultConnectionService, IConnectionManager connectionManager, Preferences prefs, ConnectionRegistry connectionRegistry) {
		node = prefs.node(DEFAULT_CONNECTIONS_NODE_NAME);
		try {
			for (String categoryId : node.keys()) {
				IConnectionCategory category = connectionRegistry.getConnectionCategory(categoryId);
				ConnectionProfile profile = connectionManager.getConnectionProfile(node.get(categoryId, null));
				if (category != null && profile != null) {
					defaultConnectionService.setDefaultConnectionProfile(category, profile);
				} else {
					debug.warning("<init>", "No category or profile for saved default", categoryId); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} catch (BackingStoreException e) {
			debug.error("<init>", e); //$NON-NLS-1$
		}

		defaultConnectionService.addDefaultConnectionServiceListener(new DefaultConnectionServiceListener() {
			@Override
			public void event(DefaultConnectionChangedEvent event) {
				save(event.getCategory(), event.getNewProfile());
			}
		});
	}

	private void save(IConnectionCategory category, ConnectionProfile profile) {
		if (profile == null) {
			node.remove(category.getId());
		} else {
			node.put(category.getId(), profile.getId());
		}
		try {
			node.flush();
		} catch (BackingStoreException e) {
			debug.error("save", "Error writing default connections", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
