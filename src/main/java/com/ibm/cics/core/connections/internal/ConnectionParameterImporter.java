package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.connections.ConnectionParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionParameterImporter {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2009, 2014 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	private final WritableConnectionProvider localConnectionProvider;
	private final ConnectionRegistry registry;
	
	public ConnectionParameterImporter(ConnectionRegistry registry, WritableConnectionProvider localConnectionProvider) {
		this.registry = registry;
		this.localConnectionProvider = localConnectionProvider;
	}
	
	/**
	 * Two passes: every connection is created first and its old-to-new ID is recorded. References
	 * are then rewritten, so a connection may refer to one that appears later in the import.
	 */
	public void importConnections(IConnectionDeserializer deser, boolean keepDuplicates) throws IOException {

		Map<String, String> idsMap = new HashMap<String, String>();
		List<ConnectionParameters> newParametersList = new ArrayList<ConnectionParameters>();
		for (ConnectionParameters parameters : deser.load()) {

			/*
			 * The new parameters as a copy of the old ones, but with a new ID if needed
			 */
			ConnectionParameters newParameters = createNewParameters(parameters, keepDuplicates);
			// Null means the ID already exists and duplicates are not kept. That entry is skipped
			// and gets no idsMap entry, so references to it keep the old ID.
			if(newParameters != null) {
				idsMap.put(parameters.getId(), newParameters.getId());
				newParametersList.add(newParameters);
			}
			
		}

		/*
		 * Now update any identifiers which reference other parameters
		 */
		for(ConnectionParameters newParameters : newParametersList) {
			newParameters = ConnectionParametersExporter.updateReferences(newParameters, registry, idsMap);
			localConnectionProvider.updateConnectionParameters(newParameters);
		}
	}

	/**
	 * Create a new set of parameters with the same name and attributes as the old ones.  
	 * 
	 * The same Id is tried first. If it is already registered, a new one is generated
	 * when duplicates are kept; otherwise null is returned.
	 * @param oldParameters
	 * @param keepDuplicates
	 */
	private ConnectionParameters createNewParameters(ConnectionParameters oldParameters, boolean keepDuplicates) {
		
		ConnectionParameters newParameters;
		
		try {
			// Try to keep the original ID first; this fails if that ID is already registered
			newParameters = localConnectionProvider.createConnectionParameters(getInternalId(oldParameters.getId()),
					oldParameters.getName(), oldParameters.getConnectionTypeId(), oldParameters.getAttributes());

		} catch(IllegalArgumentException ex) {
		
			// We got an exception, so the ID must already be registered
			if(keepDuplicates) {
				// Still want to import, so let a new ID be generated
				newParameters = localConnectionProvider.createConnectionParameters(oldParameters.getName(), oldParameters.getConnectionTypeId(), oldParameters.getAttributes());
			} else {
				newParameters = null;
			}
		}
		
		return newParameters;
	}

	/*
	 * Translate an exported ID to an appropriate local ID
	 */
	private String getInternalId(String id) {
		// IDs that are already internal are used unchanged.
		return ConnectionUtils.isInternalId(id) ? id : ConnectionUtils.getInternalId(id);
	}
}
