/* Stand-in for com.ibm.cics.core.comm (not the real product code): keeper of the key store and trust store passphrases. */
package com.ibm.cics.core.comm;

/**
 * Keeps the passphrases of the key store and trust store and the smart card PIN, which are not
 * kept in preferences.
 */
public interface IPassphraseManager {

	/**
	 * The passphrase of the default key and trust store that {@link Activator#initialiseTrust()}
	 * creates.
	 */
	char[] DEFAULT_PASSWORD_CHAR = "changeit".toCharArray(); //$NON-NLS-1$

	char[] getTrustStorePassphraseAsCharArray();

	char[] getKeyStorePassphraseAsCharArray();

	void setTrustStorePassphrase(char[] phrase);

	void setKeyStorePassphrase(char[] phrase);

	char[] getSmartcardPINAsCharArray();

	void setSmartcardPin(char[] pin);
}
