package com.ibm.cics.core.connections.internal;

/**
 * Registry of the connection customizers. The plug-in only creates it, on the first call to
 * {@link InternalConnectionsPlugin#getConnectionCustomizerRegistry()}; no customizer is looked up
 * through it.
 */
public class ConnectionCustomizerRegistry {

	/**
	 * Creates the (empty) registry.
	 */
	public ConnectionCustomizerRegistry() {
	}
}
