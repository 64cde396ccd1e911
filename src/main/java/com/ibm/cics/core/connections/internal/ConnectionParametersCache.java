/*
 * Holds connection parameters keyed by id, so there is at most one entry per id, and reports each
 * change as a provider event for the caller to deliver. Single updates and removals return one
 * event or null, while the list update diffs the whole cache against a new snapshot. Every public
 * method locks on the cache instance.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.IConnectionProvider.ConnectionParametersAddedEvent;
import com.ibm.cics.core.connections.IConnectionProvider.ConnectionParametersRemovedEvent;
import com.ibm.cics.core.connections.IConnectionProvider.ConnectionParametersUpdatedEvent;
import com.ibm.cics.core.connections.IConnectionProvider.ConnectionProviderEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for maintaining a list of ConnectionParameters
 * which are unique with respect to their connection ID
 */
public class ConnectionParametersCache {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	private Map<String, ConnectionParameters> connectionCacheMap = new HashMap<String, ConnectionParameters>();
	
	/**
	 * Returns a read-only view backed by the map, not a copy, so later changes to the cache show
	 * through it after the lock is released.
	 */
	public synchronized Collection<ConnectionParameters> getConfigurations() {
		return Collections.<ConnectionParameters> unmodifiableCollection(connectionCacheMap.values());
	}

	/**
	 * Get a connection from the cache for the supplied connection ID
	 */
	public synchronized ConnectionParameters getConfiguration(String configurationId) {
		return connectionCacheMap.get(configurationId);
	}
	
	/**
	 * An existing entry under the same id yields an updated event even when the new parameters
	 * equal the old ones; otherwise an added event.
	 */
	public synchronized ConnectionProviderEvent update(ConnectionParameters parameters) {
		ConnectionParameters oldParameters = connectionCacheMap.put(parameters.getId(), parameters);
		if (oldParameters != null) {
			return new ConnectionParametersUpdatedEvent(oldParameters, parameters);
		} else {
			return new ConnectionParametersAddedEvent(parameters);
		}	
	}

	/**
	 * Replace the cached connections with the supplied list, returning the resulting events
	 */
	public synchronized List<ConnectionProviderEvent> update(List<ConnectionParameters> newCsList) {
		
		List<ConnectionProviderEvent> events = new ArrayList<ConnectionProviderEvent>();
		// Keys are copied first so entries can be removed from the map while looping over them.
		Set<String> cacheKeys = new HashSet<String>(connectionCacheMap.keySet());
		// Example: cache {a, b} and list [b', c] with b' not equal to b gives a removed and b
		// replaced by b' (updated), in hash order, then c added; entries that are equal produce no
		// event.
		Map<String, ConnectionParameters> newCs = map(newCsList);

		for (String configurationId : cacheKeys) {
			ConnectionParameters cachedC = connectionCacheMap.get(configurationId);
			ConnectionParameters newC = newCs.get(configurationId);
			if (newC == null) {
				connectionCacheMap.remove(configurationId);
				events.add(new ConnectionParametersRemovedEvent(cachedC));
			} else if (newC != null && !newC.equals(cachedC)) { 
				connectionCacheMap.put(configurationId, newC);
				events.add(new ConnectionParametersUpdatedEvent(cachedC, newC));
			}
			// Removing every id already seen leaves only ids new to the cache for the adding loop
			// below.
			newCs.remove(configurationId);
		}
		
		for (ConnectionParameters newC : newCs.values()) {
			connectionCacheMap.put(newC.getId(), newC);
			events.add(new ConnectionParametersAddedEvent(newC));
		}
		
		return events;
	}
	
	/**
	 * If the list holds the same id twice, the later entry wins.
	 */
	private Map<String,ConnectionParameters> map(List<ConnectionParameters> newCsList) {
		
		Map<String, ConnectionParameters> newCs = new HashMap<String, ConnectionParameters>();
		for (ConnectionParameters newC : newCsList) {
			newCs.put(newC.getId(), newC);
		}
	
		return newCs;
	}
	
	/**
	 * Returns null, not an event, when the id was not cached.
	 */
	public synchronized ConnectionProviderEvent remove(String id) {
		ConnectionParameters connectionParameters = connectionCacheMap.remove(id);
		if (connectionParameters != null) {
			return new ConnectionParametersRemovedEvent(connectionParameters);
		} else {
			return null;
		}
	}

	
}
