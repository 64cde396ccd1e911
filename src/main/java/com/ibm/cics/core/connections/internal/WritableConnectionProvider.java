/*
 * Adds writing to the readable connection provider. Each mutating call changes the inherited
 * in-memory set of connection parameters and then saves the whole set through the serializer.
 * Saving gives each connection its local id and rewrites its references using a map from local ids
 * to external ids. A save failure is only logged, not thrown, so callers keep the in-memory change
 * even when the write failed.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.IWritableConnectionProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WritableConnectionProvider extends ReadableConnectionProvider implements IWritableConnectionProvider {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$
	private static final Debug debug = new Debug(WritableConnectionProvider.class);

	private final IConnectionSerializer serializer;
	private final String description;
	private final ConnectionRegistry registry;

	public WritableConnectionProvider(String id, String description, IConnectionSerializer serializer, IConnectionDeserializer deserializer, ConnectionRegistry registry) {
		super(id, deserializer, registry);

		this.description = description;
		this.serializer = serializer;
		this.registry = registry;
	}

	@Override
	public void clear() {
		super.clear();
		save();
	}

	@Override
	public void removeConfiguration(String id) {
		super.removeConnectionParameters(id);
		save();
	}

	@Override
	public void updateConnectionParameters(ConnectionParameters newConfiguration) {
		super.putConnectionParameters(newConfiguration);
		save();
	}

	public ConnectionParameters createConnectionParameters(String localId, String name, String connectionTypeId, Map<String, String> attributes) {
		// Collects the local form of every current id so a caller-supplied duplicate is rejected
		// before anything is created or saved.
		List<String> usedIds = CollectionUtils.transform(getConnections(), new Function<ConnectionParameters, String>() {

			@Override
			public String evaluate(ConnectionParameters v) {
				return getInternalId(v.getId());
			}
		});
		if (usedIds.contains(localId)) {
			// The check uses exact string equality, so ids that differ only in case are treated as
			// distinct.
			throw new IllegalArgumentException("Supplied ID \"" + localId + "\"was not unique for " + getDescription());
		}
		ConnectionParameters newConfiguration = super.createNewConnectionParameters(localId, name, connectionTypeId, attributes);
		save();
		return newConfiguration;
	}

	@Override
	public ConnectionParameters createConnectionParameters(String name, String connectionTypeId, Map<String, String> attributes) {
		// With no caller id, a fresh one comes from getUnusedLocalId, so this path skips the
		// duplicate check.
		ConnectionParameters newConfiguration = super.createNewConnectionParameters(getUnusedLocalId(), name, connectionTypeId, attributes);
		save();
		return newConfiguration;
	}

	@Override
	public ConnectionParameters createConnectionParameters(String name, String connectionTypeId, ConnectionParameters.AttributeValue... attributes) {
		// The attribute values are turned into a map and passed to the map-based overload, which
		// creates the parameters and saves.
		return createConnectionParameters(name, connectionTypeId, ConnectionParameters.AttributeValue.mapify(Arrays.asList(attributes)));
	}
	
	private String getExternalId(String internalId) {
		debug.enter("getExternalId", internalId); //$NON-NLS-1$
		// An external id is the local id plus '@' and this provider's id; for example, local id c1
		// in provider p becomes c1@p.
		final String externalId = internalId + "@" + getId(); //$NON-NLS-1$
		debug.exit("getExternalId", externalId); //$NON-NLS-1$
		return externalId;
	}

	/**
	 * Saves the connections through the serializer, with their ids and references made local
	 */
	private void save() {
		List<String> idsList = CollectionUtils.transform(getConnections(), new Function<ConnectionParameters, String>() {

			@Override
			public String evaluate(ConnectionParameters v) {
				return getInternalId(v.getId());
			}

		});
		
		// This maps each local id to its external form, the lookup that updateReferences uses when
		// rewriting references.
		final Map<String, String> idsMap = CollectionUtils.map(idsList, new Function<String, String>() {

			@Override
			public String evaluate(String v) {
				return getExternalId(v);
			}

		});

		List<ConnectionParameters> connections = CollectionUtils.transform(getConnections(), new Function<ConnectionParameters, ConnectionParameters>() {

			@Override
			public ConnectionParameters evaluate(ConnectionParameters v) {
				// Each saved copy has its references rewritten through idsMap and its id set to
				// the form returned by getInternalId.
				return ConnectionParametersExporter.updateReferences(v, registry, idsMap).setId(getInternalId(v.getId()));
			}
		});

		try {
			serializer.save(connections);
		} catch (IOException e) {
			debug.error("Unable to save connection provider: " + getClass() + ", " + getId() + ", " + serializer, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	@Override
	public String getDescription() {
		return description;
	}

}
