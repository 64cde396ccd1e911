/* Stand-in for com.ibm.cics.core.comm (not the real product code): loads and checks key store files. */
package com.ibm.cics.core.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;

/**
 * Loads and checks key store and trust store files with {@link KeyStore}.
 */
public final class ExplorerKeyStoreManager {

	/** Returned by the checks for a file that is not a store of the given type. */
	static final String INVALID_STORE_FORMAT = "Invalid_store_format_message"; //$NON-NLS-1$

	private ExplorerKeyStoreManager() {
	}

	/**
	 * Drops the smart card providers loaded so far. This stand-in has no smart card support and
	 * loads none, so there is nothing to drop.
	 */
	public static void removeAllSmartcardProviders() {
	}

	/**
	 * @return "" when the file loads as a store of that type with that passphrase,
	 *         "Invalid_store_format_message" when it is not a store of that type, otherwise a
	 *         message saying what is wrong
	 */
	public static String validateKeyStore(String path, String passphrase, String type) {
		return validate(path, passphrase == null ? null : passphrase.toCharArray(), type);
	}

	static String validate(String path, char[] passphrase, String type) {
		if (path == null || path.trim().isEmpty()) {
			return "No store file is specified."; //$NON-NLS-1$
		}
		if (!new File(path).isFile()) {
			return "The store file " + path + " does not exist."; //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			KeyStore.getInstance(type);
		} catch (KeyStoreException | RuntimeException e) {
			return "Unknown store type: " + type; //$NON-NLS-1$
		}
		try {
			load(path, passphrase, type);
			return ""; //$NON-NLS-1$
		} catch (IOException e) {
			if (e.getCause() instanceof UnrecoverableKeyException) {
				return "The passphrase of " + path + " is not correct."; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return INVALID_STORE_FORMAT;
		} catch (GeneralSecurityException e) {
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	/**
	 * @return the store read from the file (also used by the stand-in connection)
	 */
	public static KeyStore load(String path, char[] passphrase, String type) throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, passphrase);
		}
		return keyStore;
	}
}
