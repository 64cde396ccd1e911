package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.DebugEncrypter;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.IPassphraseManager;
import com.ibm.cics.core.connections.ICredentialsManager;
import com.ibm.cics.eclipse.common.IConnectionPasswordStorage;

import java.util.Arrays;

/**
 * Holds the truststore password, keystore password and smart card PIN. Each one is cached in a
 * field and kept in the credentials manager under a fixed ID, which is the same string as the key
 * it is stored under.
 */
public class PassphraseManager implements IPassphraseManager {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$
			"5655EX1" + //$NON-NLS-1$
			" (c) Copyright IBM Corp. 2012, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private static final Debug debug = new Debug(PassphraseManager.class);
	private static DebugEncrypter debugEncrypter = new DebugEncrypter();

	private ICredentialsManager credentialsManager;

	/**
	 * Each cache starts at the default so it is never null before the first get or set. A getter
	 * may still replace it with whatever the stored credential returns.
	 */
	private char[] trustPhrase = DEFAULT_PASSWORD_CHAR;
	private char[] keyPhrase = DEFAULT_PASSWORD_CHAR;
	private char[] pin = DEFAULT_PASSWORD_CHAR;
	
	public PassphraseManager(ICredentialsManager cm) {
		credentialsManager = cm;
	}

	/**
	 * Gets the password used to protect the stored truststore. If this password has not yet been
	 * specified then the default password is returned.
	 * 
	 * @return the truststore password
	 */
	@Deprecated
	public String getTrustStorePassphrase() {
		debug.enter("getTrustStorePassphrase");
		// A get is not read-only. A missing or unusable entry is written back as the default, so
		// the store may change even when the caller only reads.
		CredentialsConfiguration tscredential = credentialsManager.findCredentialsConfigurationByID("javax.net.ssl.trustStorePassword");
		
		if (tscredential == null) {
			debug.event("getTrustStorePassphrase", debugEncrypter.encryptLogMessage("Node: javax.net.ssl.trustStorePassword does not exist. Setting password to default."));
			// The setter both caches the default and creates and stores a new entry. The second
			// lookup then normally finds it.
			setTrustStorePassphrase(DEFAULT_PASSWORD_CHAR);
			// If this lookup still returns null, the field keeps the default the setter just
			// assigned. The method therefore still returns the default rather than failing.
			tscredential = credentialsManager.findCredentialsConfigurationByID("javax.net.ssl.trustStorePassword");
		} 
		
		// The stored credential always wins over the cached value, so a change made elsewhere in
		// the store is picked up on the next get.
		if (tscredential != null) {
			trustPhrase = tscredential.getPasswordAsCharArray();
		}
		
		// A null result and the NO_PASSWD marker both count as unreadable. Either one resets the
		// store and the cache to the default, so the returned value is never null.
		if (trustPhrase == null || Arrays.equals(trustPhrase, IConnectionPasswordStorage.NO_PASSWD)) {
			debug.event("getTrustStorePassphrase", debugEncrypter.encryptLogMessage("Failed to read truststore password. Resetting password to the default value."));
			setTrustStorePassphrase(DEFAULT_PASSWORD_CHAR);
			trustPhrase = DEFAULT_PASSWORD_CHAR;
		}
		debug.exit("getTrustStorePassphrase");
		// This builds a new String from the cached characters, so changes to the returned value
		// cannot reach the cache.
		return new String(trustPhrase);
	}
	
	/**
	 * Gets the password used to protect the stored keystore. If this password has not yet been
	 * specified then the default password is returned.
	 * 
	 * @return the keystore password
	 */
	@Deprecated
	public String getKeyStorePassphrase() {
		debug.enter("getKeyStorePassphrase");
		// Same lookup, default-on-missing and reset-on-unreadable sequence as the truststore
		// getter, using the keystore password ID.
		CredentialsConfiguration kscredential = credentialsManager.findCredentialsConfigurationByID("javax.net.ssl.keyStorePassword");
		
		if (kscredential == null) {
			debug.event("getKeyStorePassphrase", debugEncrypter.encryptLogMessage("Node: javax.net.ssl.keyStorePassword does not exist. Setting password to default."));
			setKeyStorePassphrase(DEFAULT_PASSWORD_CHAR);
			kscredential = credentialsManager.findCredentialsConfigurationByID("javax.net.ssl.keyStorePassword");
		}

		if (kscredential != null) {
			keyPhrase = kscredential.getPasswordAsCharArray();
		}
		
		if (keyPhrase == null || Arrays.equals(keyPhrase, IConnectionPasswordStorage.NO_PASSWD)) {
			debug.event("getKeyStorePassphrase", debugEncrypter.encryptLogMessage("Failed to read keystore password. Resetting password to the default value."));
			setKeyStorePassphrase(DEFAULT_PASSWORD_CHAR);
			keyPhrase = DEFAULT_PASSWORD_CHAR;
		}
			
		debug.exit("getKeyStorePassphrase");
		return new String(keyPhrase);
	}
	
	/**
	 * Gets the PIN used for further authentication following a successful SSL/TLS handshake with client authentication using
	 * a smart card. If this PIN has not yet been specified then the default password is returned.
	 * 
	 * @return the smart card PIN
	 */
	@Deprecated
	public String getSmartcardPIN() {
		debug.enter("getSmartcardPIN");
		// Same sequence as the truststore getter, using the smart card PIN ID.
		CredentialsConfiguration sccredential = credentialsManager.findCredentialsConfigurationByID("com.ibm.cics.core.comm.smartcardPIN"); //$NON-NLS-1$
		
		if (sccredential == null) {
			debug.event("getSmartcardPIN", debugEncrypter.encryptLogMessage("Node: com.ibm.cics.core.comm.smartcardPIN does not exist. Setting password to default."));
			setSmartcardPin(DEFAULT_PASSWORD_CHAR);
			sccredential = credentialsManager.findCredentialsConfigurationByID("com.ibm.cics.core.comm.smartcardPIN"); //$NON-NLS-1$
		}

		if (sccredential != null) {
			pin = sccredential.getPasswordAsCharArray();
		}
		
		if (pin == null || Arrays.equals(pin, IConnectionPasswordStorage.NO_PASSWD)) {
			debug.event("getSmartcardPIN", debugEncrypter.encryptLogMessage("Failed to read smartcard PIN. Resetting password to the default value."));
			setSmartcardPin(DEFAULT_PASSWORD_CHAR);
			pin = DEFAULT_PASSWORD_CHAR;
		}
			
		debug.exit("getSmartcardPIN");
		return new String(pin);
	}
	
	/**
	 * Gets the password used to protect the stored truststore. If this password has not yet been
	 * specified then the default password is returned.
	 * 
	 * @return the truststore password as a charArray
	 */
	@Override
	public char[] getTrustStorePassphraseAsCharArray() {
		debug.enter("getTrustStorePassphrase");
		// Follows the same steps as the String form, but hands back an array rather than a copy.
		CredentialsConfiguration tscredential = credentialsManager.findCredentialsConfigurationByID("javax.net.ssl.trustStorePassword"); 
		
		if (tscredential == null) {
			debug.event("getTrustStorePassphrase", debugEncrypter.encryptLogMessage("Node: javax.net.ssl.trustStorePassword does not exist. Setting password to default."));
			setTrustStorePassphrase(DEFAULT_PASSWORD_CHAR);
			tscredential = credentialsManager.findCredentialsConfigurationByID("javax.net.ssl.trustStorePassword"); 
		} 
		if (tscredential != null) {
			trustPhrase = tscredential.getPasswordAsCharArray();
		}
		
		if (trustPhrase == null || Arrays.equals(trustPhrase, IConnectionPasswordStorage.NO_PASSWD)) {
			debug.event("getTrustStorePassphrase", debugEncrypter.encryptLogMessage("Failed to read truststore password. Resetting password to the default value."));
			setTrustStorePassphrase(DEFAULT_PASSWORD_CHAR);
			trustPhrase = DEFAULT_PASSWORD_CHAR;
		}
		debug.exit("getTrustStorePassphrase");
		// This returns the cached array itself, which may be the shared default constant. Callers
		// that clear or overwrite it would change the cache and possibly the default too.
		return trustPhrase;
	}
	
	/**
	 * Gets the password used to protect the stored keystore. If this password has not yet been
	 * specified then the default password is returned.
	 * 
	 * @return the keystore password as a charArray
	 */
	@Override
	public char[] getKeyStorePassphraseAsCharArray() {
		debug.enter("getKeyStorePassphrase");
		CredentialsConfiguration kscredential = credentialsManager.findCredentialsConfigurationByID("javax.net.ssl.keyStorePassword");

		if (kscredential == null) {
			debug.event("getKeyStorePassphrase", debugEncrypter.encryptLogMessage("Node: javax.net.ssl.keyStorePassword does not exist. Setting password to default."));
			setKeyStorePassphrase(DEFAULT_PASSWORD_CHAR);
			kscredential = credentialsManager.findCredentialsConfigurationByID("javax.net.ssl.keyStorePassword");
		}
		
		if (kscredential != null) {
			keyPhrase = kscredential.getPasswordAsCharArray();
		}
		
		if (keyPhrase == null || Arrays.equals(keyPhrase, IConnectionPasswordStorage.NO_PASSWD)) {
			debug.event("getKeyStorePassphrase", debugEncrypter.encryptLogMessage("Failed to read keystore password. Resetting password to the default value."));
			setKeyStorePassphrase(DEFAULT_PASSWORD_CHAR);
			keyPhrase = DEFAULT_PASSWORD_CHAR;
		}
		
		debug.exit("getKeyStorePassphrase");
		// Returns the cached array itself, as in the truststore variant.
		return keyPhrase;
	}
	
	/**
	 * Gets the PIN used for further authentication following a successful SSL/TLS handshake with client authentication using
	 * a smart card. If this PIN has not yet been specified then the default password is returned.
	 * 
	 * @return the smart card PIN as a charArray
	 */
	public char[] getSmartcardPINAsCharArray() {
		debug.enter("getSmartcardPIN");
		CredentialsConfiguration sccredential = credentialsManager.findCredentialsConfigurationByID("com.ibm.cics.core.comm.smartcardPIN"); //$NON-NLS-1$
		
		if (sccredential == null) {
			debug.event("getSmartcardPIN", debugEncrypter.encryptLogMessage("Node: com.ibm.cics.core.comm.smartcardPIN does not exist. Setting password to default."));
			setSmartcardPin(DEFAULT_PASSWORD_CHAR);
			sccredential = credentialsManager.findCredentialsConfigurationByID("com.ibm.cics.core.comm.smartcardPIN"); //$NON-NLS-1$
		}

		if (sccredential != null) {
			pin = sccredential.getPasswordAsCharArray();
		}
		
		if (pin == null || Arrays.equals(pin, IConnectionPasswordStorage.NO_PASSWD)) {
			debug.event("getSmartcardPIN", debugEncrypter.encryptLogMessage("Failed to read smartcard PIN. Resetting password to the default value."));
			setSmartcardPin(DEFAULT_PASSWORD_CHAR);
			pin = DEFAULT_PASSWORD_CHAR;
		}
			
		debug.exit("getSmartcardPIN");
		// Returns the cached array itself, as in the truststore variant.
		return pin;
	}
	
	/**
	 * Sets the password used to protect the stored truststore.
	 * 
	 * @param phrase the truststore phrase
	 */
	@Deprecated
	public void setTrustStorePassphrase(String phrase) {
		debug.enter("setTrustStorePassphrase");
		// A null phrase throws here, before anything is cached or stored. The cache and the stored
		// credential each get their own array from toCharArray.
		trustPhrase = phrase.toCharArray();
		CredentialsConfiguration tscredential = credentialsManager.findCredentialsConfigurationByID("javax.net.ssl.trustStorePassword"); 
		if (tscredential == null) {
			// A new entry uses the ID for its first three arguments. update below persists new and
			// existing entries alike.
			tscredential = new CredentialsConfiguration(
					"javax.net.ssl.trustStorePassword",
					"javax.net.ssl.trustStorePassword",
					"javax.net.ssl.trustStorePassword",
					phrase.toCharArray(),
					true);
		}else {
			tscredential.setPassword(phrase.toCharArray());
		}
		// The store is updated in both branches. Skipping this for an existing entry would leave
		// the change only in the in-memory credential object.
		credentialsManager.update(tscredential);
		debug.exit("setTrustStorePassphrase");
	}
	
	/**
	 * Sets the password used to protect the stored keystore.
	 * 
	 * @param phrase the keystore phrase
	 */
	@Deprecated
	public void setKeyStorePassphrase(String phrase) {
		debug.enter("setKeyStorePassphrase");
		// Same flow as the String truststore setter, using the keystore password ID.
		keyPhrase = phrase.toCharArray();
		CredentialsConfiguration kscredential = credentialsManager.findCredentialsConfigurationByID("javax.net.ssl.keyStorePassword"); 
		if (kscredential == null) {
			kscredential = new CredentialsConfiguration(
					"javax.net.ssl.keyStorePassword",
					"javax.net.ssl.keyStorePassword",
					"javax.net.ssl.keyStorePassword",
					phrase.toCharArray(),
					true);
		}else {
			kscredential.setPassword(phrase.toCharArray());
		}
		credentialsManager.update(kscredential);
		debug.exit("setKeyStorePassphrase");
	}
	
	/**
	 * Sets the PIN used for further authentication following a successful SSL/TLS handshake with client authentication using
	 * a smart card.
	 * 
	 * @param phrase the PIN
	 */
	@Deprecated
	public void setSmartcardPin(String phrase) {
		debug.enter("setSmartcardPin");
		// Same flow as the String truststore setter, using the smart card PIN ID.
		pin = phrase.toCharArray();
		CredentialsConfiguration sccredential = credentialsManager.findCredentialsConfigurationByID("com.ibm.cics.core.comm.smartcardPIN"); //$NON-NLS-1$ 
		if (sccredential == null) {
			sccredential = new CredentialsConfiguration(
					"com.ibm.cics.core.comm.smartcardPIN",
					"com.ibm.cics.core.comm.smartcardPIN",
					"com.ibm.cics.core.comm.smartcardPIN",
					phrase.toCharArray(),
					true);
		}else {
			sccredential.setPassword(phrase.toCharArray());
		}
		credentialsManager.update(sccredential);
		debug.exit("setSmartcardPin");
	}
	
	/**
	 * Sets the password used to protect the stored truststore.
	 * 
	 * @param phrase the truststore phrase
	 */
	@Override
	public void setTrustStorePassphrase(char[] phrase) {
		debug.enter("setTrustStorePassphrase");
		// The caller's array becomes the cache as-is and is also passed to the credential.
		// Changing that array afterwards changes the cached value, and a null phrase is cached
		// before the store is touched.
		trustPhrase = phrase;
		CredentialsConfiguration tscredential = credentialsManager.findCredentialsConfigurationByID("javax.net.ssl.trustStorePassword"); 
		if (tscredential == null) {
			tscredential = new CredentialsConfiguration(
					"javax.net.ssl.trustStorePassword",
					"javax.net.ssl.trustStorePassword",
					"javax.net.ssl.trustStorePassword",
					phrase,
					true);
		}else {
			tscredential.setPassword(phrase);
		}
		credentialsManager.update(tscredential);
		debug.exit("setTrustStorePassphrase");
	}

	/**
	 * Sets the password used to protect the stored keystore.
	 * 
	 * @param phrase the keystore phrase
	 */
	@Override
	public void setKeyStorePassphrase(char[] phrase) {
		debug.enter("setKeyStorePassphrase");
		// Same flow as the char[] truststore setter, using the keystore password ID.
		keyPhrase = phrase;
		CredentialsConfiguration kscredential = credentialsManager.findCredentialsConfigurationByID("javax.net.ssl.keyStorePassword"); 
		if (kscredential == null) {
			kscredential = new CredentialsConfiguration(
					"javax.net.ssl.keyStorePassword",
					"javax.net.ssl.keyStorePassword",
					"javax.net.ssl.keyStorePassword",
					phrase,
					true);
		}else {
			kscredential.setPassword(phrase);
		}
		credentialsManager.update(kscredential);
		debug.exit("setKeyStorePassphrase");
	}
	
	/**
	 * Sets the PIN used for further authentication following a successful SSL/TLS handshake with client authentication using
	 * a smart card.
	 * 
	 * @param phrase the PIN
	 */
	public void setSmartcardPin(char[] phrase) {
		debug.enter("setSmartcardPin");
		// Same flow as the char[] truststore setter, using the smart card PIN ID.
		pin = phrase;
		CredentialsConfiguration sccredential = credentialsManager.findCredentialsConfigurationByID("com.ibm.cics.core.comm.smartcardPIN"); //$NON-NLS-1$ 
		if (sccredential == null) {
			sccredential = new CredentialsConfiguration(
					"com.ibm.cics.core.comm.smartcardPIN",
					"com.ibm.cics.core.comm.smartcardPIN",
					"com.ibm.cics.core.comm.smartcardPIN",
					phrase,
					true);
		}else {
			sccredential.setPassword(phrase);
		}
		credentialsManager.update(sccredential);
		debug.exit("setSmartcardPin");
	}
}
