/*
 * Combines one immutable ConnectionParameters with the descriptor, credentials and provider it was
 * resolved against, and turns them into a ConnectionConfiguration for the wider API. Attribute
 * lookups go to the wrapped parameters, so ConfigurationUtils reads host, port and the SSL flags
 * through this object as an IConnectionParameters. getConnectionConfiguration builds a fresh
 * configuration on each call. It copies credential details only when credentials exist, and passes
 * every remaining attribute across as an extended attribute. Equality and hashing take in all four
 * fields.
 */
package com.ibm.cics.core.connections;

import com.ibm.cics.core.comm.ConnectionConfiguration;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.internal.IConnectionParameters;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a complete configuration of a live connection to the outside
 * world. Generally does not contain any state, and represents a static snapshot
 * of the configuration used to make its connection to the outside world.
 */
public class ConnectionProfile implements IConnectionParameters {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2013, 2023 "
			+ "All Rights Reserved. US Government Users "
			+ "Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule "
			+ "Contract with Example Vendor.";
	
	private final ConnectionParameters connectionParameters;
	private final CredentialsConfiguration credentials;
	private final IConnectionDescriptor descriptor;
	private final IConnectionProvider provider;
	
	/**
	 * Keys that ConfigurationUtils reads into dedicated ConnectionConfiguration fields; they are
	 * filtered out of the extended-attribute copy so they are not sent twice. A new key read that
	 * way must be added here too.
	 */
	private static final Set<String> nonExtendedAttributes = new HashSet<String>();
	
	static {
		nonExtendedAttributes.add("host");
		nonExtendedAttributes.add("port");
		nonExtendedAttributes.add("ssl_confirmed");
		nonExtendedAttributes.add("ATTEMPT_SECURE");
	}

	/**
	 * Constructor
	 * @param connectionParameters the connection parameters
	 * @param descriptor the descriptor
	 * @param credentials the credentials
	 * @param provider the provider
	 */
	public ConnectionProfile(ConnectionParameters connectionParameters,
			IConnectionDescriptor descriptor, CredentialsConfiguration credentials, IConnectionProvider provider) {
		this.connectionParameters = connectionParameters;
		this.descriptor = descriptor;
		this.credentials = credentials;
		this.provider = provider;
	}

	/**
	 * Obtain the {@link com.ibm.cics.core.comm.ConnectionConfiguration} used to 
	 * represent this profile to the rest of the API.
	 * @return a new ConnectionConfiguration - note that the same profile 
	 * returned by multiple calls will return distinct instances
	 */
	public ConnectionConfiguration getConnectionConfiguration() {
		// The port goes through ConfigurationUtils.getPort, so a missing or non-numeric port
		// becomes 0. With no credentials, the credentials id passed is the empty string.
		ConnectionConfiguration config = new ConnectionConfiguration(getId(),
				getName(),
				ConfigurationUtils.getHost(this),
				ConfigurationUtils.getPort(this),
				credentials != null ? credentials.getID() : "");
		
		// When credentials is null, the user id, password, certificate and one-time-password flag
		// are never set on the configuration.
		if (credentials != null) {
			config.setUserID(credentials.getUserID());
			config.setPassword(credentials.getPasswordAsCharArray());
			config.setCertificateDetails(credentials.getCertificate());
			config.setIsOneTimePassword(credentials.isOneTimePassword());
		}

		// Both flags are parsed with Boolean.parseBoolean, so an absent attribute or any value
		// other than "true" (case-insensitive) gives false.
		config.setSecureHint(ConfigurationUtils.isSecureHint(this));
		config.setSslConfirmation(ConfigurationUtils.isSecureConfirmed(this));
		
		// Every attribute outside nonExtendedAttributes is copied. For example, attributes
		// {host=h, port=1, ssl_confirmed=true, foo=x} yield only the extended attribute foo=x.
		for (Map.Entry<String, String> attribute : getAttributes().entrySet()) {
			if (isExtendedAttribute(attribute.getKey())) {
				config.setExtendedAttribute(attribute.getKey(), attribute.getValue());
			}
		}

		return config;
	}

	private boolean isExtendedAttribute(String key) {
		return !nonExtendedAttributes.contains(key);
	}

	public IConnectionDescriptor getConnectionDescriptor() {
		return descriptor;
	}

	public String getId() {
		return connectionParameters.getId();
	}

	@Override
	public String getName() {
		return connectionParameters.getName();
	}

	@Override
	public String getAttribute(String attributeName) {
		return connectionParameters.getAttribute(attributeName);
	}
	
	public CredentialsConfiguration getCredentials() {
		return credentials;
	}

	public IConnectionProvider getConnectionProvider() {
		return provider;
	}

	public ConnectionParameters getConnectionParameters() {
		return connectionParameters;
	}
	
	/**
	 * Return a short description, describing the host, port and credentials of the connection
	 * @return the description
	 */
	public String getDescription() {
		// StringBuffer.append(String) writes "null" for a null value, so a missing host or port
		// shows as "null". Example: host "h", port "1" and user "U" give "h:1 - U"; with no
		// credentials the result is "h:1 - ".
		StringBuffer buffer = new StringBuffer();
		buffer.append(getAttribute("host"));
		buffer.append(":");
		buffer.append(getAttribute("port"));
		buffer.append(" - ");
		if (credentials != null) {
			buffer.append(credentials.getUserID());	
		}
		return buffer.toString();
	}

	@Override
	public Map<String, String> getAttributes() {
		return connectionParameters.getAttributes();
	}

	@Override
	public int hashCode() {
		// Built from the same four fields that equals compares, so equal profiles hash alike; a
		// null field contributes 0.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((credentials == null) ? 0 : credentials.hashCode());
		result = prime * result
				+ ((descriptor == null) ? 0 : descriptor.hashCode());
		result = prime
				* result
				+ ((connectionParameters == null) ? 0 : connectionParameters
						.hashCode());
		result = prime * result
				+ ((provider == null) ? 0 : provider.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConnectionProfile other = (ConnectionProfile) obj;
		// Profiles with equal parameters but different credentials, descriptor or provider are not
		// equal.
		if (credentials == null) {
			if (other.credentials != null)
				return false;
		} else if (!credentials.equals(other.credentials))
			return false;
		if (descriptor == null) {
			if (other.descriptor != null)
				return false;
		} else if (!descriptor.equals(other.descriptor))
			return false;
		if (connectionParameters == null) {
			if (other.connectionParameters != null)
				return false;
		} else if (!connectionParameters.equals(other.connectionParameters))
			return false;
		if (provider == null) {
			if (other.provider != null)
				return false;
		} else if (!provider.equals(other.provider))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Reads connectionParameters directly, so it throws if the profile was built with null
		// parameters.
		return getClass().getName() + "["
				+ connectionParameters.getName() + " (" + getAttribute("host") + ":" + getAttribute("port") + ") ]";
	}
}
