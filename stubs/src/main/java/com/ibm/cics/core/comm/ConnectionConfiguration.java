/* Stand-in for com.ibm.cics.core.comm (not the real product code): what one connect is made with. */
package com.ibm.cics.core.comm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What one connect is made with: the profile's host, port and attributes and the login details.
 * Two configurations are equal when their ids are equal, that is when they are made from the same
 * connection profile.
 */
public class ConnectionConfiguration {

	private final String id;
	private final String name;
	private final String host;
	private final int port;
	private final String credentialsID;
	private String userID;
	private char[] password;
	private CertificateDetails certificateDetails;
	private boolean oneTimePassword;
	private boolean secureHint;
	private boolean sslConfirmed;
	private final Map<String, String> extendedAttributes = new LinkedHashMap<String, String>();

	/**
	 * @param id the connection profile id
	 * @param credentialsID the login details id, or "" when there are none
	 */
	public ConnectionConfiguration(String id, String name, String host, int port, String credentialsID) {
		this.id = id;
		this.name = name;
		this.host = host;
		this.port = port;
		this.credentialsID = credentialsID;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getCredentialsID() {
		return credentialsID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * @return the password, or null
	 */
	public char[] getPasswordAsCharArray() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password == null ? null : password.clone();
	}

	/**
	 * @return the client certificate to log in with, or null
	 */
	public CertificateDetails getCertificateDetails() {
		return certificateDetails;
	}

	public void setCertificateDetails(CertificateDetails certificateDetails) {
		this.certificateDetails = certificateDetails;
	}

	public boolean isOneTimePassword() {
		return oneTimePassword;
	}

	public void setIsOneTimePassword(boolean oneTimePassword) {
		this.oneTimePassword = oneTimePassword;
	}

	/**
	 * @return whether to connect with TLS
	 */
	public boolean getSecureHint() {
		return secureHint;
	}

	public void setSecureHint(boolean secureHint) {
		this.secureHint = secureHint;
	}

	/**
	 * @return whether the user has confirmed the TLS setting
	 */
	public boolean isSSLConfirmed() {
		return sslConfirmed;
	}

	public void setSslConfirmation(boolean sslConfirmed) {
		this.sslConfirmed = sslConfirmed;
	}

	public Set<String> getExtendedKeys() {
		return extendedAttributes.keySet();
	}

	/**
	 * @return the value, or null when the attribute is not set
	 */
	public String getExtendedAttribute(String key) {
		return extendedAttributes.get(key);
	}

	public void setExtendedAttribute(String key, String value) {
		extendedAttributes.put(key, value);
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || obj instanceof ConnectionConfiguration && id != null && id.equals(((ConnectionConfiguration) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return name + " (" + host + ":" + port + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
