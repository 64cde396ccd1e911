/*
 * Keeps a live cache of connection profiles, each built from a provider's stored connection
 * parameters, the descriptor the registry finds for its type id, and the credentials held for its
 * id. The constructor wires three event sources into that one cache: credential changes, the
 * provider registry, and a per-provider listener that each added provider gets. Every add or
 * update path funnels through hydrateAndUpdate, which either stores a fresh profile or drops the
 * id when no descriptor exists. Listeners added here are handed to the cache itself, and the query
 * methods read, filter or group its current profiles.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.ConnectionManagerListener;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.IConnectionManager;
import com.ibm.cics.core.connections.IConnectionProvider;
import com.ibm.cics.core.connections.IConnectionProvider.ConnectionParametersAddedEvent;
import com.ibm.cics.core.connections.IConnectionProvider.ConnectionParametersRemovedEvent;
import com.ibm.cics.core.connections.IConnectionProvider.ConnectionParametersUpdatedEvent;
import com.ibm.cics.core.connections.IConnectionProvider.ConnectionProviderEvent;
import com.ibm.cics.core.connections.IConnectionProvider.ConnectionProviderListener;
import com.ibm.cics.core.connections.IConnectionProviderRegistry.ConnectionProviderAddedEvent;
import com.ibm.cics.core.connections.IConnectionProviderRegistry.ConnectionProviderRegistryEvent;
import com.ibm.cics.core.connections.IConnectionProviderRegistry.ConnectionProviderRegistryListener;
import com.ibm.cics.core.connections.IConnectionProviderRegistry.ConnectionProviderRemovedEvent;
import com.ibm.cics.core.connections.ICredentialsManager;
import com.ibm.cics.core.connections.internal.ConnectionCredentialsManager.ConnectionCredentialsChangedEvent;
import com.ibm.cics.core.connections.internal.ConnectionCredentialsManager.ConnectionCredentialsManagerEvent;
import com.ibm.cics.core.connections.internal.ConnectionCredentialsManager.ConnectionCredentialsManagerListener;

import java.util.List;
import java.util.Map;

public class ConnectionManager implements IConnectionManager {

	private static final Debug debug = new Debug(ConnectionManager.class);

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Bound to one provider so that profiles rebuilt from its add and update events record which
	 * provider they came from.
	 */
	private final class CacheUpdatingListener extends ConnectionProviderListener {
		private final IConnectionProvider connectionProvider;

		private CacheUpdatingListener(IConnectionProvider connectionProvider) {
			this.connectionProvider = connectionProvider;
		}

		/**
		 * Added and updated events are handled the same way: the parameters are rebuilt with the
		 * credentials currently held for their id, so an update replaces the cached profile rather
		 * than merging into it. A removed event drops the id directly without looking up a
		 * descriptor.
		 */
		public void event(ConnectionProviderEvent event) {
			if (event instanceof ConnectionParametersAddedEvent) {
				ConnectionParameters driedConfig = ((ConnectionParametersAddedEvent) event).getConnectionParameters();
				hydrateAndUpdate(driedConfig, connectionProvider, connectionCredentialsManager.getCredentials(driedConfig.getId()));
			} else if (event instanceof ConnectionParametersRemovedEvent){
				String id = ((ConnectionParametersRemovedEvent) event).getConnectionParameters().getId();
				hydratedCache.remove(id);
			} else if (event instanceof ConnectionParametersUpdatedEvent) {
				ConnectionParameters driedConfig = ((ConnectionParametersUpdatedEvent) event).getConnectionParameters();
				hydrateAndUpdate(driedConfig, connectionProvider, connectionCredentialsManager.getCredentials(driedConfig.getId()));
			}
		}

		/**
		 * True once the registry no longer lists this listener's provider; the test is the list's
		 * contains, so it goes by the provider's equals.
		 */
		public synchronized boolean isStale() {
			return !connectionProviderRegistry.getConnectionProviders().contains(connectionProvider);
		}
	}

	private final ConnectionCredentialsManager connectionCredentialsManager;
	/**
	 * Keyed by connection id; profiles are stored here only after their type id resolved to a
	 * descriptor.
	 */
	private final HydratedConfigurationCache hydratedCache = new HydratedConfigurationCache();
	private final ConnectionProviderRegistry connectionProviderRegistry;
	private ConnectionRegistry connectionRegistry;

	/**
	 * Order matters: the credentials listener is attached before any profile is built, existing
	 * providers are loaded next, and only then is the registry listener added.
	 */
	public ConnectionManager(ConnectionProviderRegistry connectionProviderRegistry, ConnectionRegistry connectionRegistry, final ConnectionCredentialsManager connectionCredentialsManager) {
		debug.enter("<init>");
		this.connectionProviderRegistry = connectionProviderRegistry;
		this.connectionRegistry = connectionRegistry;
		this.connectionCredentialsManager = connectionCredentialsManager;

		this.connectionCredentialsManager.addListener(new ConnectionCredentialsManagerListener() {

			public void event(ConnectionCredentialsManagerEvent event) {
				if (event instanceof ConnectionCredentialsChangedEvent) {
					String connectionId = ((ConnectionCredentialsChangedEvent) event).getConnectionId();
					// Only ids already cached are rebuilt; a credentials change for an id not in
					// the cache is ignored here and is picked up when that id's parameters are
					// next hydrated.
					ConnectionProfile oldConfiguration = hydratedCache.getConfiguration(connectionId);
					if (oldConfiguration != null) {
						IConnectionProvider provider = oldConfiguration.getConnectionProvider();
						ConnectionParameters dried = oldConfiguration.getConnectionParameters();
						// Reuses the cached parameters and provider and swaps in the credentials
						// carried by the event instead of asking the credentials manager again.
						hydrateAndUpdate(dried, provider, ((ConnectionCredentialsChangedEvent) event).getCredentials());
					}
				}
			}
		});

		// Providers registered before this manager existed raise no added event, so they are
		// loaded by hand here.
		for (IConnectionProvider connectionProvider : connectionProviderRegistry.getConnectionProviders()) {
			connectionProviderAdded(connectionProvider);
		}

		connectionProviderRegistry.addListener(new ConnectionProviderRegistryListener() {
			public void event(ConnectionProviderRegistryEvent event) {
				if (event instanceof ConnectionProviderAddedEvent) {
					connectionProviderAdded(event.getConnectionProvider());
				} else if (event instanceof ConnectionProviderRemovedEvent) {
					connectionProviderRemoved(event.getConnectionProvider());
				}
			}
		});

		debug.exit("<init>", this);
	}

	public void addListener(ConnectionManagerListener listener) {
		if (DebugOptions.DEBUG_CONNECTION) {
			debug.enter("addListener", "listener=" + listener);
		}
		hydratedCache.addListener(listener);
		if (DebugOptions.DEBUG_CONNECTION) {
			debug.exit("addListener", "listener=" + listener);
		}
	}

	public ICredentialsManager getCredentialsManager() {
		return connectionCredentialsManager.getCredentialsManager();
	}

	public List<ConnectionProfile> getConnectionProfiles() {
		return hydratedCache.getConfigurations();
	}

	/**
	 * Splits the cached profiles into groups that share a connection descriptor, using the
	 * descriptor as the grouping key.
	 */
	private List<List<ConnectionProfile>> getConfigurationsGroupedByDescriptor() {
		return CollectionUtils.groupBy(getConnectionProfiles(), new Function<ConnectionProfile, IConnectionDescriptor>() {
			public IConnectionDescriptor evaluate(ConnectionProfile v) {
				return v.getConnectionDescriptor();
			}
		});
	}

	public Map<IConnectionDescriptor, List<ConnectionProfile>> getConnectionProfilesByDescriptor() {
		return CollectionUtils.map(getConfigurationsGroupedByDescriptor(), new Function<List<ConnectionProfile>, IConnectionDescriptor>() {
			public IConnectionDescriptor evaluate(List<ConnectionProfile> v) {
				// Each group is keyed by its first profile's descriptor, which assumes no group is
				// empty; all members share that descriptor, so any member would give the same key.
				return v.get(0).getConnectionDescriptor();
			}
		});
	}

	private void connectionProviderAdded(IConnectionProvider connectionProvider) {

		// Created before the initial load but registered only after it, so the provider's current
		// connections come from getConnections rather than from events.
		final CacheUpdatingListener listener = new CacheUpdatingListener(connectionProvider);

		for (ConnectionParameters freezeDried : connectionProvider.getConnections()) {
			hydrateAndUpdate(freezeDried, connectionProvider, connectionCredentialsManager.getCredentials(freezeDried.getId()));
		}

		connectionProvider.addListener(listener);
	}

	/**
	 * Drops each id the provider reports now through getConnections, not whatever ids were cached
	 * for it earlier.
	 */
	private void connectionProviderRemoved(IConnectionProvider provider) {
		for (ConnectionParameters config : provider.getConnections()) {
			hydratedCache.remove(config.getId());
		}
	}

	/**
	 * Builds a profile only when the registry knows the type id; for example, parameters whose
	 * type id has no registered descriptor end up absent from the cache even if an older profile
	 * for that id was there.
	 */
	private void hydrateAndUpdate(ConnectionParameters dried, IConnectionProvider connectionProvider, CredentialsConfiguration credentials) {
		IConnectionDescriptor descriptor = connectionRegistry.find(dried.getConnectionTypeId());
		if (descriptor != null) {
			ConnectionProfile hydratedConfig = new ConnectionProfile(dried, descriptor, credentials, connectionProvider);
			hydratedCache.update(hydratedConfig);
		} else {
			// No descriptor for this configuration, so just ensure we
			// don't have a stale version.
			hydratedCache.remove(dried.getId());
		}
	}

	/**
	 * Returns null when the id is not cached, which includes ids whose type had no descriptor.
	 */
	public ConnectionProfile getConnectionProfile(String id) {
		return hydratedCache.getConfiguration(id);
	}

	public ConnectionCredentialsManager getConnectionCredentialsManager() {
		return connectionCredentialsManager;
	}

	/**
	 * Descriptors are compared by reference, so a profile matches only when it holds the very
	 * instance the registry returns for this type id.
	 */
	public List<ConnectionProfile> getConnectionProfiles(String connectionTypeId) {
		final IConnectionDescriptor targetDescriptor = connectionRegistry.find(connectionTypeId);
		return CollectionUtils.filter(getConnectionProfiles(), new Function<ConnectionProfile, Boolean>() {
				public Boolean evaluate(ConnectionProfile v) {
					if (v.getConnectionDescriptor() == targetDescriptor) {
						return true;
					}
					return false;
				}
		});

	}

}
