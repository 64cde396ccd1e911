/* Stand-in for com.ibm.cics.core.comm (not the real product code): checks of the configured key and trust stores. */
package com.ibm.cics.core.comm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

import org.eclipse.core.runtime.Platform;

/**
 * Reads the security preferences (instance scope node <code>com.ibm.cics.core.comm</code>) and the
 * passphrases from the registered {@link IPassphraseManager}, and checks the stores.
 */
public final class ExplorerSecurityHelper {

	static final String SOURCE_FILE = "SOURCE_FILE"; //$NON-NLS-1$
	static final String SOURCE_CARD = "SOURCE_CARD"; //$NON-NLS-1$

	static final String TRUST_STORE = "javax.net.ssl.trustStore"; //$NON-NLS-1$
	static final String KEY_STORE = "javax.net.ssl.keyStore"; //$NON-NLS-1$
	static final String TRUST_STORE_TYPE = "com.ibm.cics.core.comm.truststore.dbType"; //$NON-NLS-1$
	static final String KEY_STORE_TYPE = "com.ibm.cics.core.comm.keystore.dbType"; //$NON-NLS-1$
	static final String TRUST_STORE_SAME = "com.ibm.cics.core.comm.truststore.same"; //$NON-NLS-1$
	static final String TRUST_STORE_IGNORE = "com.ibm.cics.core.comm.truststore.ignore"; //$NON-NLS-1$

	private static volatile IPassphraseManager passphraseManager;

	private ExplorerSecurityHelper() {
	}

	public static void setPassphraseManager(IPassphraseManager manager) {
		passphraseManager = manager;
	}

	/**
	 * @return the registered passphrase manager, or null; the stand-in connection reads the store
	 *         passphrases from it at every connect
	 */
	public static IPassphraseManager getPassphraseManager() {
		return passphraseManager;
	}

	private static String getPreference(String key) {
		return Platform.getPreferencesService().getString(Activator.PLUGIN_ID, key, "", null); //$NON-NLS-1$
	}

	/**
	 * @return the path of the configured trust store, or ""
	 */
	public static String getCurrentTrustStore() {
		return getPreference(TRUST_STORE);
	}

	/**
	 * @return the path of the configured key store, or ""
	 */
	public static String getCurrentKeyStore() {
		return getPreference(KEY_STORE);
	}

	/**
	 * @return "" when the configured trust store loads with its type and passphrase, otherwise a
	 *         message saying what is wrong
	 */
	public static String validateTrustStoreDetail() {
		if (Platform.getPreferencesService().getBoolean(Activator.PLUGIN_ID, TRUST_STORE_IGNORE, false, null)) {
			return "The trust store is disabled."; //$NON-NLS-1$
		}
		IPassphraseManager manager = passphraseManager;
		char[] passphrase = manager == null ? null : manager.getTrustStorePassphraseAsCharArray();
		return ExplorerKeyStoreManager.validate(getCurrentTrustStore(), passphrase, getPreference(TRUST_STORE_TYPE));
	}

	/**
	 * Checks the trust store, then the key store.
	 *
	 * @return "" when both load, "Invalid_store_format_message" when a file is not a store of its
	 *         type, otherwise a message saying what is wrong
	 */
	public static String validateStoreDetail(String trustStorePath, String trustStorePassphrase, String trustStoreType,
			String keyStorePath, String keyStorePassphrase, String keyStoreType) {
		String message = ExplorerKeyStoreManager.validateKeyStore(trustStorePath, trustStorePassphrase, trustStoreType);
		if (message.isEmpty()) {
			message = ExplorerKeyStoreManager.validateKeyStore(keyStorePath, keyStorePassphrase, keyStoreType);
		}
		return message;
	}

	/**
	 * @param source "SOURCE_FILE" for the configured key store file, "SOURCE_CARD" for a smart card
	 */
	public static ExplorerKeyStore getKeyStore(String source) throws GeneralSecurityException, IOException {
		if (SOURCE_CARD.equals(source)) {
			return new ExplorerKeyStore(source, null, null, null);
		}
		if (!SOURCE_FILE.equals(source)) {
			throw new KeyStoreException("Unknown certificate source: " + source); //$NON-NLS-1$
		}
		IPassphraseManager manager = passphraseManager;
		char[] passphrase = manager == null ? null : manager.getKeyStorePassphraseAsCharArray();
		return new ExplorerKeyStore(source, getCurrentKeyStore(), passphrase, getPreference(KEY_STORE_TYPE));
	}

	/**
	 * @return the smart card PIN, never null
	 */
	public static char[] getSmartcardPinAsCharArray() {
		IPassphraseManager manager = passphraseManager;
		char[] pin = manager == null ? null : manager.getSmartcardPINAsCharArray();
		return pin == null ? new char[0] : pin;
	}

	public static void setSmartcardPin(char[] pin) {
		IPassphraseManager manager = passphraseManager;
		if (manager != null) {
			manager.setSmartcardPin(pin);
		}
	}
}
