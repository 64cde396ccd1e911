/*
 * Keeps connection parameters in memory rather than writing them out, acting as both serializer
 * and deserializer, so load returns whatever list the last save was given.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConnectionParameters;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class MemoryConnectionSerializer implements
		IConnectionSerializer, IConnectionDeserializer {

	final static String COPYRIGHT = "Licensed Materials - Property of Example Corp. 5655EX1 (c) Copyright Example Corp. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
		/**
		 * Starts as an immutable empty list, so a load before any save returns an empty list
		 * rather than null.
		 */
		private List<ConnectionParameters> connections = Collections.emptyList();

		@Override
		public void save(List<ConnectionParameters> connections) throws IOException {
			// Only the reference is kept and the list is not copied, so later changes the caller
			// makes to it show up in load.
			this.connections = connections;
		}

		public List<ConnectionParameters> getConnections() {
			return connections;
		}
		

		@Override
		public List<ConnectionParameters> load() throws IOException {
			return connections;
		}

	

}
