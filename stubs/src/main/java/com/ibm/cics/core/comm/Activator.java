/* Stand-in for com.ibm.cics.core.comm (not the real product code): the activator of the stand-in bundle. */
package com.ibm.cics.core.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.framework.BundleContext;

/**
 * The activator of bundle <code>com.ibm.cics.core.comm</code>. It sets the default security
 * preferences (instance scope node <code>com.ibm.cics.core.comm</code>): by default one JKS file,
 * <code>explorer_keystore.jks</code> in this bundle's state location, is both the key store and
 * the trust store.
 */
public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.cics.core.comm"; //$NON-NLS-1$

	static final String DEFAULT_STORE_FILE = "explorer_keystore.jks"; //$NON-NLS-1$

	private static final Logger LOGGER = Logger.getLogger(Activator.class.getName());

	private static Activator plugin;

	/**
	 * @return the started activator, or null when the bundle is not active
	 */
	public static Activator getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		String defaultStore = getDefaultStoreFile().getAbsolutePath();
		IEclipsePreferences defaults = DefaultScope.INSTANCE.getNode(PLUGIN_ID);
		defaults.put(ExplorerSecurityHelper.TRUST_STORE, defaultStore);
		defaults.put(ExplorerSecurityHelper.KEY_STORE, defaultStore);
		defaults.put(ExplorerSecurityHelper.TRUST_STORE_TYPE, "JKS"); //$NON-NLS-1$
		defaults.put(ExplorerSecurityHelper.KEY_STORE_TYPE, "JKS"); //$NON-NLS-1$
		defaults.putBoolean(ExplorerSecurityHelper.TRUST_STORE_SAME, true);
		defaults.putBoolean(ExplorerSecurityHelper.TRUST_STORE_IGNORE, false);
		defaults.putBoolean("com.ibm.cics.core.comm.usePKCS11Driver", false); //$NON-NLS-1$
		defaults.put("com.ibm.cics.core.comm.smartcardDriverPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.putBoolean("com.ibm.cics.core.comm.overrideHostnameVerification", false); //$NON-NLS-1$
		defaults.put("com.ibm.cics.core.comm.security.protocol", ""); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.putBoolean("com.ibm.cics.core.comm.restrictCertificateImport", false); //$NON-NLS-1$
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	private File getDefaultStoreFile() {
		return getStateLocation().append(DEFAULT_STORE_FILE).toFile();
	}

	/**
	 * Creates the default key and trust store, an empty JKS file with passphrase
	 * {@link IPassphraseManager#DEFAULT_PASSWORD_CHAR}, when the configured trust store or key
	 * store is that file and it does not exist yet.
	 *
	 * @return true when the default store has just been created, so its passphrases are now the
	 *         default one
	 */
	public boolean initialiseTrust() {
		File store = getDefaultStoreFile();
		String path = store.getAbsolutePath();
		if (store.exists() || !(path.equals(ExplorerSecurityHelper.getCurrentTrustStore()) || path.equals(ExplorerSecurityHelper.getCurrentKeyStore()))) {
			return false;
		}
		try {
			KeyStore keyStore = KeyStore.getInstance("JKS"); //$NON-NLS-1$
			keyStore.load(null, null);
			store.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(store)) {
				keyStore.store(out, IPassphraseManager.DEFAULT_PASSWORD_CHAR);
			}
			LOGGER.info("Created the default key and trust store " + path); //$NON-NLS-1$
			return true;
		} catch (GeneralSecurityException | IOException e) {
			LOGGER.log(Level.WARNING, "Cannot create the default key and trust store " + path, e); //$NON-NLS-1$
			return false;
		}
	}
}
