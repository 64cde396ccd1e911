/*
 * Reads connection definitions from an older preference layout, where each child of
 * connectionsNode is a connection type id and each of its children is one connection. Each
 * connection node is parsed by ConfigurationReader, and incomplete ones are dropped. The rest are
 * grouped by type, then flattened into ConnectionParameters whose attribute map carries host,
 * port, SSL state and extended attributes. The invertSSL flag flips the stored SSL override for
 * connections whose SSL choice was never confirmed.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.comm.ConnectionConfiguration;
import com.ibm.cics.core.connections.ConnectionParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class OldConnectionReader implements IConnectionDeserializer {

	static final String COPYRIGHT =
		"Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2009, 2013" + //$NON-NLS-1$
		" All Rights Reserved. US Government Users Restricted Rights -" + //$NON-NLS-1$
		" Use, duplication or disclosure restricted by GSA ADP" + //$NON-NLS-1$
		" Schedule Contract with IBM Corp."; //$NON-NLS-1$

	// Connection config parameters
	/** The name of the configuration*/
	public static final String CONFIG_NAME = "CONFIG_NAME"; //$NON-NLS-1$
	
	/** The name of the host*/
	public static final String SERVER_NAME = "SERVER_NAME"; //$NON-NLS-1$
	
	/** The port number of the host*/
	public static final String PORT_NAME = "PORT_NAME"; //$NON-NLS-1$
	
	/** Preference used to override the SSL setting*/
	public static final String OVERRIDE_SSL = "OVERRIDE_SSL"; //$NON-NLS-1$	
	
	/** The credentials id */
	public static final String CREDENTIAL_ID = "CREDENTIAL_ID"; //$NON-NLS-1$
	private final Preferences connectionsNode;
	private final boolean invertSSL;
	private static final Debug debug = new Debug(OldConnectionReader.class); 
	
	public OldConnectionReader(Preferences connectionsNode, boolean invertSSL){
		this.connectionsNode = connectionsNode;
		this.invertSSL = invertSSL;
	}
	
	@Override
	public List<ConnectionParameters> load() throws IOException {
		// Only types that yield at least one readable connection are added to this map.
		Map<String, List<ConnectionConfiguration>> connectionTypeIdToConnectionConfiguration = new HashMap<String, List<ConnectionConfiguration>>();
		try {
			for (String connectionTypeId : connectionsNode.childrenNames()) {
				Preferences typeNode = connectionsNode.node(connectionTypeId);
				String[] connectionIDs = typeNode.childrenNames();
				List<ConnectionConfiguration> connectionConfigurations = new ArrayList<ConnectionConfiguration>();
				for (String connectionID : connectionIDs) {

					Preferences connectionConfigurationNode = typeNode.node(connectionID);
					ConnectionConfiguration connectionConfiguration = new ConfigurationReader(
							connectionID, connectionConfigurationNode, invertSSL).readConfiguration();
					if (connectionConfiguration != null) {
						connectionConfigurations.add(connectionConfiguration);
					}
				}
				if(connectionConfigurations.size() > 0){
					connectionTypeIdToConnectionConfiguration.put(connectionTypeId, connectionConfigurations);
				}
			}
		} catch (BackingStoreException e) {
			debug.warning("getConnectionConfigurations", e);
			// The BackingStoreException is only logged, and the caller sees a plain IOException.
			throw new IOException();
		}
		return parameterify(connectionTypeIdToConnectionConfiguration);
	}

	/**
	 * The list order follows HashMap iteration over type ids, so it is not tied to the preference
	 * order. fixDuplicateIDs is given the combined list from every type at once.
	 */
	private List<ConnectionParameters> parameterify(Map<String, List<ConnectionConfiguration>> connectionTypeIdToConnectionConfiguration) {
		ArrayList<ConnectionParameters> list = new ArrayList<ConnectionParameters>();
		for(Map.Entry<String, List<ConnectionConfiguration>> entry : connectionTypeIdToConnectionConfiguration.entrySet()){
			String connectionTypeId = entry.getKey();
			for(ConnectionConfiguration connectionConfiguration : entry.getValue()){
				list.add(new ConnectionParameters(connectionConfiguration.getID(), connectionConfiguration.getName(), connectionTypeId, getAttributes(connectionConfiguration)));
			}
		}
		ConnectionsXMLSerializer.fixDuplicateIDs(list);
		return list;
	}

	/**
	 * The four fixed keys are put first, so an extended attribute with the same name replaces
	 * them. For example, port 1490 is stored as "1490". ssl_confirmed is the attribute
	 * MisconfiguredSecurityResolver later checks.
	 */
	private Map<String, String> getAttributes(ConnectionConfiguration connectionConfiguration) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("host", connectionConfiguration.getHost()); //$NON-NLS-1$
		attributes.put("port", String.valueOf(connectionConfiguration.getPort())); //$NON-NLS-1$
		attributes.put("ATTEMPT_SECURE", String.valueOf(connectionConfiguration.getSecureHint())); //$NON-NLS-1$
		attributes.put("ssl_confirmed", String.valueOf(connectionConfiguration.isSSLConfirmed())); //$NON-NLS-1$
		for(String key : connectionConfiguration.getExtendedKeys()){
			attributes.put(key, connectionConfiguration.getExtendedAttribute(key));
		}
		return attributes;
	}
	
	/**
	 * Tracks which preference keys of one connection node are still unread. readPreference removes
	 * each key it reads, so whatever remains after the fixed values are read becomes extended
	 * attributes. Because reading consumes keys, one reader serves one readConfiguration call.
	 */
	static class ConfigurationReader
	{
		/**
		 * CONFIRM_SSL is read with getInt, and OVERRIDE_SSL is read in only one branch, so neither
		 * is always removed from keys; this set keeps them and the other fixed keys out of the
		 * extended attributes.
		 */
		static final Set<String> nonExtendedKeys;
		static{

			Set<String> keys = new HashSet<String>();
			keys.add(CONFIG_NAME);
			keys.add(SERVER_NAME);
			keys.add(PORT_NAME);
			keys.add(CREDENTIAL_ID);
			keys.add(OVERRIDE_SSL);
			keys.add("CONFIRM_SSL"); //$NON-NLS-1$
			nonExtendedKeys = Collections.unmodifiableSet(keys);
		}
		private final Set<String> keys = new HashSet<String>();
		private final Preferences connectionConfigurationNode;
		private final String connectionID;
		private final boolean invertSSL;

		public ConfigurationReader(String connectionID, Preferences connectionConfigurationNode, boolean invertSSL){
			this.connectionID = connectionID;
			this.connectionConfigurationNode = connectionConfigurationNode;
			this.invertSSL = invertSSL;
			try {
				// If the key listing fails, keys stays empty and no extended attributes are read,
				// but the fixed values are still read with get.
				keys.addAll(Arrays.asList(connectionConfigurationNode.keys()));
			} catch (BackingStoreException ex) {
				debug.warning("readConfiguration", "Exception trying to read ssl override", ex);
			}
		}

		/**
		 * Read the contents of the preferences into the object. 
		 * If there is a problem, warn
		 */
		public ConnectionConfiguration readConfiguration()
		{
			// Each missing value is warned about and reading continues, so one pass logs every
			// problem before returning null.
			String configName = readPreference(CONFIG_NAME);
			if(configName == null){
				debug.warning("readConfiguration", "config name was null", "connectionConfigurationId=" + connectionID);
			}
			String host = readPreference(SERVER_NAME);
			if(host == null){
				debug.warning("readConfiguration", "host was null", "connectionConfigurationId=" + connectionID);
			}
			String portString = readPreference(PORT_NAME);
			int port;
			try {
				// parseInt(null) also throws NumberFormatException, so both a missing port and a
				// value like "abc" become -1. A stored "-1" is rejected the same way.
				port = Integer.parseInt(portString);
			} catch (NumberFormatException ex) {
				port = -1;
			}
			if(port == -1){
				debug.warning("readConfiguration", "port was invalid", "connectionConfigurationId=" + connectionID);
			}
			String credentialID = readPreference(CREDENTIAL_ID);

			// Configurations may not have credentials attached yet;
			// use an empty string rather than null
			if (credentialID == null)
			{
				credentialID = ""; //$NON-NLS-1$
			}

			// Name, host and a valid port are required; without them the connection is skipped by
			// load.
			if((configName != null) && (host != null) && (port != -1)){
				ConnectionConfiguration configuration = new ConnectionConfiguration(connectionID, configName, host, port, credentialID);

				// We've confirmed ssl on a previous run so we want to keep that
				int secureConfirmed = connectionConfigurationNode.getInt("CONFIRM_SSL", 0); //$NON-NLS-1$
				// A positive value means secure was confirmed, and a negative one means insecure
				// was confirmed. For example, -1 gives hint false with confirmation true. Zero, or
				// no value, means unconfirmed.
				if (secureConfirmed != 0)
				{
					configuration.setSecureHint(secureConfirmed > 0);
					configuration.setSslConfirmation(true);
				}
				else
				{
					// A missing override parses as false. For example, invertSSL true with no
					// override gives a secure hint of true.
					boolean secureOverride = Boolean.parseBoolean(readPreference(OVERRIDE_SSL));
					// The hint follows the stored override, inverted
					// when the user has inverted their ssl config
					configuration.setSecureHint(invertSSL ^ secureOverride);
					configuration.setSslConfirmation(false);
				}
				
				// Only keys not consumed above and not listed in nonExtendedKeys reach this loop.
				for(String key : getExtendedKeys(keys)){
					String value = readPreference(key);
					if(value != null){
						configuration.setExtendedAttribute(key, value);
					}
					else{
						// Reached when a listed key has no value when read.
						debug.warning("readConfiguration", "couldn't read param", "param=" + key);
					}
				}
				return configuration;
			}
			return null;
		}


		private List<String> getExtendedKeys(Collection<String> keys) {
			return CollectionUtils.filter(keys, new Function<String, Boolean>() {
				@Override
				public Boolean evaluate(String s) {
					return !nonExtendedKeys.contains(s);
				}
			});
		}

		/**
		 * Removing the key here is what keeps every fixed value out of the extended-attribute
		 * pass.
		 */
		private String readPreference(String key)
		{
			String value = connectionConfigurationNode.get(key, null);
			keys.remove(key);
			return value;
		}
	}


}
