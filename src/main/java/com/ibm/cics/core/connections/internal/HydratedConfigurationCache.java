package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.EventManager;
import com.ibm.cics.core.connections.ConnectionManagerListener;
import com.ibm.cics.core.connections.ConnectionProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache for all the hydrated connections. 
 *
 */
class HydratedConfigurationCache {
	
	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2013 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$
	
	private final EventManager<ConnectionManagerListener.ConnectionManagerEvent> eventManager = new EventManager<ConnectionManagerListener.ConnectionManagerEvent>();
	
	/**
	 * Keyed by profile id. A profile with an id already present replaces the earlier one.
	 */
	private Map<String, ConnectionProfile> cache = new HashMap<String, ConnectionProfile>();
	
	/**
	 * Creates a new {@link HydratedConfigurationCache};
	 * 
	 */
	public HydratedConfigurationCache() {
		super();
	}

	/**
	 * Removes a configuration from the cache. This triggers an event. If
	 * the configuration is not in the cache, then nothing will happen
	 * 
	 * @param configurationId the id of the configuration to remove
	 */
	void remove(String configurationId) {
		// The map is changed before listeners are told, and nothing is sent for an unknown id.
		ConnectionProfile oldConfiguration = cache.remove(configurationId);
		if (oldConfiguration!=null) {
			eventManager.notifyListeners(new ConnectionManagerListener.ConnectionProfileRemovedEvent(oldConfiguration));
		}
		 
	}
	
	/**
	 * Adds or replaces a configuration in the cache, notifying listeners of the addition or update.
	 * 
	 * @param configuration the configuration to store
	 */
	void update(ConnectionProfile configuration) {
		// The configuration must not be null because its id is read. The previous value decides
		// whether an updated or an added event is sent.
		ConnectionProfile oldConfiguration = cache.put(configuration.getId(), configuration);
		if (oldConfiguration!=null) {
			eventManager.notifyListeners(new ConnectionManagerListener.ConnectionProfileUpdatedEvent(oldConfiguration, configuration));
		} else { 
			eventManager.notifyListeners(new ConnectionManagerListener.ConnectionProfileAddedEvent(configuration));
		}
	}
	
	/**
	 * Gets the details of all the configurations.
	 * 
	 * @return a copy of all the cached configurations.
	 */
	public List<ConnectionProfile> getConfigurations() {
		// A copy, so callers can change it without touching the cache. The order follows the
		// HashMap and is not defined.
		return new ArrayList<ConnectionProfile>(cache.values());
	}
	
	/**
	 * Gets a particular configuration from this cache.
	 * 
	 * @param configurationId the id of the connection to get details for
	 * 
	 * @return the configuration with that id, or null if no such configuration exists.
	 */
	public ConnectionProfile getConfiguration(String configurationId) {
		return cache.get(configurationId);
	}

	/**
	 * Call this method to add a listener that will get notified when
	 * changes to the cache occur. This includes additions, removals and updates.
	 * 
	 * @param listener the listener to add
	 * 
	 */
	public void addListener(ConnectionManagerListener listener) { 
		eventManager.addListener(listener);
		
	}

}
