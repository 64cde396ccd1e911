/* Stand-in for com.ibm.cics.core.comm (not the real product code): one set of login details. */
package com.ibm.cics.core.comm;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * One set of login details: a user ID with a password, a one-time password or a client
 * certificate. Two configurations are equal when all their fields are equal, the password
 * included, so that a store can tell whether anything changed.
 */
public class CredentialsConfiguration {

	private final String id;
	private String name;
	private String userID;
	private char[] password;
	private boolean savePassword;
	private boolean oneTimePassword;
	private final CertificateDetails certificate;

	public CredentialsConfiguration(String id, String name, String userID, char[] password, boolean savePassword) {
		this(id, name, userID, password, savePassword, false, null);
	}

	public CredentialsConfiguration(String id, String name, String userID, CertificateDetails certificate) {
		this(id, name, userID, new char[0], false, false, certificate);
	}

	public CredentialsConfiguration(CredentialsConfiguration other) {
		this(other.id, other.name, other.userID, other.password, other.savePassword, other.oneTimePassword, other.certificate);
	}

	private CredentialsConfiguration(String id, String name, String userID, char[] password, boolean savePassword,
			boolean oneTimePassword, CertificateDetails certificate) {
		this.id = id;
		this.name = name;
		this.userID = userID;
		this.password = password == null ? null : password.clone();
		this.savePassword = savePassword;
		this.oneTimePassword = oneTimePassword;
		this.certificate = certificate;
	}

	private static String newId() {
		return UUID.randomUUID().toString();
	}

	public static CredentialsConfiguration createCredentialsConfigurationWithNewId(String name, String userID, char[] password, boolean savePassword) {
		return new CredentialsConfiguration(newId(), name, userID, password, savePassword);
	}

	public static CredentialsConfiguration createCredentialsConfigurationWithNewId(String name, String userID, CertificateDetails certificate) {
		return new CredentialsConfiguration(newId(), name, userID, certificate);
	}

	/**
	 * @return login details for a one-time password, which is never saved, with a new id
	 */
	public static CredentialsConfiguration createOneTimePasswordCredential(String name, String userID) {
		return createOneTimePasswordCredential(newId(), name, userID);
	}

	/**
	 * @return login details for a one-time password, which is never saved
	 */
	public static CredentialsConfiguration createOneTimePasswordCredential(String id, String name, String userID) {
		return new CredentialsConfiguration(id, name, userID, new char[0], false, true, null);
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public boolean isSavePassword() {
		return savePassword;
	}

	public void setSavePassword(boolean savePassword) {
		this.savePassword = savePassword;
	}

	public boolean isOneTimePassword() {
		return oneTimePassword;
	}

	public void setOneTimePassword(boolean oneTimePassword) {
		this.oneTimePassword = oneTimePassword;
	}

	/**
	 * @return the client certificate, or null for password login details
	 */
	public CertificateDetails getCertificate() {
		return certificate;
	}

	public boolean isCertificateCredential() {
		return certificate != null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CredentialsConfiguration)) {
			return false;
		}
		CredentialsConfiguration other = (CredentialsConfiguration) obj;
		return Objects.equals(id, other.id) && Objects.equals(name, other.name) && Objects.equals(userID, other.userID)
				&& Arrays.equals(password, other.password) && savePassword == other.savePassword
				&& oneTimePassword == other.oneTimePassword && Objects.equals(certificate, other.certificate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, userID);
	}

	@Override
	public String toString() {
		return name + " (" + userID + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
