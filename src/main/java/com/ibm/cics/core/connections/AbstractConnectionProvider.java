package com.ibm.cics.core.connections;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.EventManager;
import com.ibm.cics.common.util.IDFactory;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.internal.CollectionUtils;
import com.ibm.cics.core.connections.internal.ConnectionParametersCache;
import com.ibm.cics.core.connections.internal.ConnectionUtils;
import com.ibm.cics.core.connections.internal.Function;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Provides implementations of many of the methods which are common across
 * implementations of {@link IConnectionProvider}. 
 */
public abstract class AbstractConnectionProvider implements
		IConnectionProvider {
	
	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2013 "
			+ "All Rights Reserved. US Government Users "
			+ "Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule "
			+ "Contract with Example Vendor.";
	
    
	
	private final ConnectionRegistry registry;
	private final String id;
	/**
	 * NB not final - to allow for creation of 'empty' providers prior to
	 * connection to remote host
	 */
	private ConnectionParametersCache cache;
	/**
	 * Every change event and status event from this provider goes out through this one manager.
	 */
	private EventManager<ConnectionProviderEvent> eventManager = new EventManager<ConnectionProviderEvent>();
	
	private static final Debug debug = new Debug(AbstractConnectionProvider.class);
	
	/**
	 * Create a provider with the given id
	 * 
	 * @param id
	 */
	public AbstractConnectionProvider(String id) {
		this(id, ConnectionRegistry.getConnectionRegistry());
	}

	/**
	 * Create a provider within a given {@link com.ibm.cics.core.comm.ConnectionRegistry}. Intended for use during testing only.
	 */
	protected AbstractConnectionProvider(String id, ConnectionRegistry registry) {
		this.id = id;
		this.registry = registry;
		// Each provider starts with its own cache; refresh, clear and the put and remove helpers
		// change only this instance's contents.
		cache = new ConnectionParametersCache();
	}
	
	/**
	 * Clears all connection parameters
	 */
	public void clear() {
		List<ConnectionParameters> emptyList = Collections.emptyList();
		// Updating with an empty list drops every stored configuration; its removal events go to
		// the listeners.
		for (ConnectionProviderEvent event : cache.update(emptyList)) {
			eventManager.notifyListeners(event);
		}
	}

	@Override
	public String getId() {
		debug.enter("getId");
		debug.exit("getId", id);
		return id;
	}

	@Override
	public Collection<ConnectionParameters> getConnections() {
		debug.enter("getConnections");
		Collection<ConnectionParameters> configurations = cache.getConfigurations();
		debug.exit("getConnections", configurations);
		return configurations;
	}

	@Override
	public ConnectionParameters getConnection(String configurationId) {
		debug.enter("getConnection", configurationId);
		ConnectionParameters configuration = cache.getConfiguration(configurationId);
		debug.exit("getConnections", configuration);
		return configuration;
	}
	
	@Override
	public IStatus refresh(IProgressMonitor monitor) {
		debug.enter("refresh", monitor);
		// The subclass must return the complete set, because the cache update below treats
		// anything absent as gone.
		List<ConnectionParameters> updatedConfigurations = getUpdatedConfigurations(monitor);
		
		// Ids are turned into external form before caching, so the cache only ever holds ids like
		// "<internal>@<providerId>".
		updatedConfigurations = CollectionUtils.transform(updatedConfigurations, new Function<ConnectionParameters, ConnectionParameters>() {

			@Override
			public ConnectionParameters evaluate(ConnectionParameters v) {
				return denormalize(v);
			}
		});
		
		// Per-connection events are sent first, and the status event only after them, so listeners
		// see the new contents before the status.
		List<ConnectionProviderEvent> events = cache.update(updatedConfigurations);
		for (ConnectionProviderEvent event : events) {
			eventManager.notifyListeners(event);
		}
		// Status is read after the cache has been updated.
		IStatus status = getStatus();
		
		eventManager.notifyListeners(new ConnectionProviderStatusChangedEvent(status));
		debug.exit("refresh", status);
		return status;
	}
	
	/**
	 * Express a pre-normalised {@link ConnectionParameters} in its externalised
	 * form - 
	 * <ul>
	 * <li>id</li>
	 * <li>id references</li>
	 * </ul>
	 * @param parameters
	 * @return the de-normalised params
	 */
	private ConnectionParameters denormalize(ConnectionParameters parameters) {
		// If the registry does not know the connection type, no id references are rewritten and
		// only the connection's own id is externalised.
		IConnectionDescriptor descriptor = registry.find(parameters.getConnectionTypeId());
		if (descriptor != null) {
			// The loop walks the entry set of the map it started with; reassigning parameters
			// inside only builds new immutable copies and does not disturb the iteration.
			for (Map.Entry<String, String> attribute : parameters.getAttributes().entrySet()) {
				if (ConnectionUtils.isIdReference(descriptor, attribute.getKey())) {
					parameters = parameters.setAttribute(attribute.getKey(), denormalizeIdReference(attribute.getValue()));
				}
			}
		}
		// For example, id "abc" in provider "p1" becomes "abc@p1".
		return parameters.setId(getExternalId(parameters.getId()));
	}
	
	private String denormalizeIdReference(String id) {
		// Only values recognised as internal ids are rewritten; all other values pass through
		// unchanged.
		return ConnectionUtils.isInternalId(id) ? getExternalId(id) : id;
	}
	
	/**
	 * Method called by the abstract provider during 
	 * 'refresh' to retrieve the list of {@link ConnectionParameters} known by this provider.
	 * <p>
	 * The list must be complete, i.e. it must contain all connections known by this provider, 
	 * not just those which have changed or updated since the last call.
	 * 
	 * @param monitor to be updated during long-running tasks, or for cancel
	 * @return the list
	 */
	protected abstract List<ConnectionParameters> getUpdatedConfigurations(
			IProgressMonitor monitor);
	
	/**
	 * Method called by the abstract provider during 
	 * refresh to get the current status of the provider.
	 * @return the status
	 */
	protected abstract IStatus getStatus();
	
	/**
	 * Utility method, useful if this provider needs to signal to its interested listeners
	 * that the data it is holding is stale.
	 * @see ConnectionProviderStaleEvent
	 */
	protected void notifyStale() {
		debug.enter("notifyStale");
		eventManager.notifyListeners(new ConnectionProviderStaleEvent());
		debug.exit("notifyStale");
	}
	
	@Override
	public void addListener(ConnectionProviderListener listener) {
		debug.enter("addListener", listener);
		eventManager.addListener(listener);
		debug.exit("addListener");
	}
	
	/**
	 * Return a configuration id which is unused in this provider
	 */
	protected String getUnusedLocalId() {
		debug.enter("getUnusedLocalId");
		// Cached ids are external, so they are stripped to internal form before being compared
		// with new candidates.
		List<String> usedIds = CollectionUtils.transform(cache.getConfigurations(), new Function<ConnectionParameters, String>() {
			@Override
			public String evaluate(ConnectionParameters v) {
				return getInternalId(v.getId());
			}
		});
		
		String newId = IDFactory.createNewId();
		// Keep drawing new ids until one is not already used in this provider.
		while (usedIds.contains(newId)) {
			newId = IDFactory.createNewId();
		}
		debug.exit("getUnusedLocalId", newId);
		return newId;
	}
	
	private String getExternalId(String internalId) {
		debug.enter("getExternalId", internalId);
		// Appends the provider id after "@"; for example "id1" in provider "local" becomes
		// "id1@local".
		String externalId = internalId + "@" + getId(); 
		debug.exit("getExternalId", externalId);
		return externalId;
	}
	
	/**
	 * The internal component of the id - i.e. without the provider id
	 */
	protected static String getInternalId(String externalId) {
		return ConnectionUtils.getInternalId(externalId);
	}
	
	/**
	 * Update the provider with a new set of connection parameters, and fire an
	 * event.
	 */
	protected ConnectionParameters putConnectionParameters(ConnectionParameters newParameters) {
		debug.enter("updateConnectionParameters", newParameters);
		// The event is sent without a null check, unlike in removeConnectionParameters.
		ConnectionProviderEvent event = cache.update(newParameters);
		eventManager.notifyListeners(event);
		debug.exit("updateConnectionParameters", newParameters);
		return newParameters;
	}
	
	/**
	 * Create and store a new set of connection parameters.
	 */
	protected ConnectionParameters createNewConnectionParameters(
			String internalId, String name, String connectionTypeId,
			Map<String, String> attributes) {
		debug.enter("createNewConnectionParameters", internalId, name, connectionTypeId, attributes);
		// The caller passes an internal id and the provider id is appended here; uniqueness is not
		// checked, so getUnusedLocalId is the way to get a fresh one.
		ConnectionParameters newParameters = new ConnectionParameters(getExternalId(internalId), name, connectionTypeId, attributes);
		ConnectionParameters newConnectionParameters = putConnectionParameters(newParameters);
		debug.exit("createNewConnectionParameters", newConnectionParameters);
		return newConnectionParameters;
	}
	
	protected void removeConnectionParameters(String id) {
		debug.enter("removeConnectionParameters", id);
		ConnectionProviderEvent event = cache.remove(id);
		// A null event means the cache reported no change, so listeners are not told.
		if (event != null) {
			eventManager.notifyListeners(event);
		}
		debug.exit("removeConnectionParameters");
	}
}
