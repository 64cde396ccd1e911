/*
 * Builds an export copy of a set of connection parameters inside a private writable provider that
 * writes to an in-memory serializer and loads nothing, so the copies get ids generated by that
 * provider. Skipping unknown and transient types, it records each original id against its copy's
 * id, then rewrites id-reference attributes through that map. getConnections then returns what the
 * in-memory serializer holds. updateReferences is static and is also used by the importer.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.IWritableConnectionProvider;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionParametersExporter {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private static class NullConnectionDeserializer implements
			IConnectionDeserializer {
	
		/**
		 * Created eagerly; the class has no state, so one instance is shared.
		 */
		private static NullConnectionDeserializer instance = new NullConnectionDeserializer();
	
		public static NullConnectionDeserializer getInstance() {
			return instance;
		}
	
		/**
		 * Always empty, so the export provider starts with no connections and holds only the
		 * copies created here.
		 */
		public List<ConnectionParameters> load() throws IOException {
			return Collections.emptyList();
		}
	
	}

	private IWritableConnectionProvider exportConnectionProvider;
	private MemoryConnectionSerializer serializer;
	private final ConnectionRegistry registry;

	/**
	 * All export work happens in the constructor, so getConnections can be called straight after.
	 */
	public ConnectionParametersExporter(Collection<ConnectionParameters> parametersList, ConnectionRegistry registry) {
		this.registry = registry;
		this.serializer = new MemoryConnectionSerializer();
		this.exportConnectionProvider = new WritableConnectionProvider("self", "exporter", serializer, NullConnectionDeserializer.getInstance(), registry);
		createNewParameters(parametersList);
	}
	
	/**
	 * Create a new set of parameters with the same name and attributes as the old ones.
	 * 
	 * Update all IDs which reference other connections to match the values used 
	 * for newly created connections
	 */
	private void createNewParameters(Collection<ConnectionParameters> parametersList) {
		
		HashMap<String, String> idsMap = new HashMap<String, String>();

		for(ConnectionParameters parameters : parametersList) {
			
			IConnectionDescriptor descriptor = registry.find(parameters.getConnectionTypeId());

			// Parameters whose type has no descriptor, and those of transient types, get no copy
			// and no idsMap entry, so references to them keep their old ids.
			if(descriptor == null) {
				// skip it
			} else if (descriptor.isTransient()) {
				// Don't serialize transient connections
			} else {
				ConnectionParameters exportParams = exportConnectionProvider.createConnectionParameters(parameters.getName(), parameters.getConnectionTypeId(), parameters.getAttributes());
				// Maps the caller's id to the id the export provider generated for the copy.
				idsMap.put(parameters.getId(), exportParams.getId());
			}
		}

		// Runs only after all copies exist, so a reference to a connection copied later in the
		// first loop can still be resolved.
		for(ConnectionParameters parameters : exportConnectionProvider.getConnections()) {
			// Update any references from this connection to others
			parameters = updateReferences(parameters, registry, idsMap);
			exportConnectionProvider.updateConnectionParameters(parameters);
		}
	}

	/**
	 * This method changes the attributes of the supplied parameters to point
	 * at other connections in a new provider
	 */
	static ConnectionParameters updateReferences(ConnectionParameters parameters, ConnectionRegistry registry,
			Map<String, String> idsMap) {
		
		// Unknown types are returned unchanged, since without a descriptor no attribute can be
		// recognised as an id reference.
		IConnectionDescriptor descriptor = registry.find(parameters.getConnectionTypeId());
		
		if(descriptor != null) {
			// setAttribute returns parameters that replace the local variable, while the loop
			// keeps walking the attribute entries of the object it started with. Example: if A
			// points at id y and B was exported as y2, A's attribute becomes y2; values missing
			// from idsMap stay as they are.
			for(Map.Entry<String, String> attribute : parameters.getAttributes().entrySet()) {
				if(ConnectionUtils.isIdReference(descriptor, attribute.getKey())) {
					
					if(idsMap.containsKey(attribute.getValue())) {
						parameters = parameters.setAttribute(attribute.getKey(), idsMap.get(attribute.getValue()));						
					}
				}
			}
		}
		
		return parameters;
	}
	
	public List<ConnectionParameters> getConnections() {
		return serializer.getConnections();
	}

}
