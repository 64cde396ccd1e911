/* Stand-in for com.ibm.cics.eclipse.common (not the real product code): passwords kept in Eclipse secure storage. */
package com.ibm.cics.eclipse.common;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.equinox.security.storage.provider.IProviderHints;
import org.eclipse.osgi.service.datalocation.Location;

import com.ibm.cics.common.util.Debug;

/**
 * Saved passwords, keyed by credentials id within a namespace, each saved with the user id it
 * belongs to. Nothing here throws: a failure is logged, and a password that is missing, saved for
 * another user id or unreadable is read as {@link #NO_PASSWD}.
 */
public interface IConnectionPasswordStorage {

	/** Read when no password can be had; empty, so it is never typed into a password field. */
	char[] NO_PASSWD = new char[0];

	char[] readAsCharArray(String id, String userId);

	void save(String id, String userId, char[] password);

	/** Forgets the password of this id; an unknown id is ignored. */
	void delete(String id);

	/**
	 * Creates storages. All of them share one Eclipse secure storage file, {@code secure_storage} in
	 * this bundle's folder of the instance area (or of the configuration area when no instance area
	 * is set), with one node per namespace. The file is encrypted with a random password kept in
	 * {@code secure_storage.key} beside it, readable by the owner only, and is opened with
	 * {@link IProviderHints#PROMPT_USER} false, so it never prompts. Outside OSGi there is no secure
	 * storage: nothing is saved and every read gives {@link #NO_PASSWD}.
	 */
	class Factory {

		private static final Debug debug = new Debug(IConnectionPasswordStorage.class);
		private static final String BUNDLE = "com.ibm.cics.core.comm"; //$NON-NLS-1$
		private static final String USERID = "userid"; //$NON-NLS-1$
		private static final String PASSWORD = "password"; //$NON-NLS-1$

		private static ISecurePreferences root;
		private static boolean opened;

		private Factory() {
		}

		/**
		 * @param namespace keeps the ids of one user of the storage apart from those of another
		 */
		public static IConnectionPasswordStorage create(String namespace) {
			return new SecureStorage(namespace);
		}

		/** Opens the storage file on first use; null when it cannot be opened. */
		private static synchronized ISecurePreferences getRoot() {
			if (!opened) {
				opened = true;
				try {
					Location location = Platform.getInstanceLocation();
					if (location == null || !location.isSet()) {
						location = Platform.getConfigurationLocation();
					}
					if (location == null || location.getURL() == null) {
						debug.warning("getRoot", "No instance or configuration area: passwords are not saved"); //$NON-NLS-1$ //$NON-NLS-2$
						return null;
					}
					Path folder = new File(location.getURL().getFile(), ".metadata/.plugins/" + BUNDLE).toPath(); //$NON-NLS-1$
					Files.createDirectories(folder);
					Map<String, Object> options = new HashMap<>();
					options.put(IProviderHints.PROMPT_USER, Boolean.FALSE);
					options.put(IProviderHints.DEFAULT_PASSWORD, new PBEKeySpec(readOrCreateKey(folder.resolve("secure_storage.key")))); //$NON-NLS-1$
					URL url = folder.resolve("secure_storage").toUri().toURL(); //$NON-NLS-1$
					root = SecurePreferencesFactory.open(url, options);
				} catch (IOException | RuntimeException e) {
					debug.warning("getRoot", "Secure storage cannot be opened: passwords are not saved", e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return root;
		}

		private static char[] readOrCreateKey(Path keyFile) throws IOException {
			if (!Files.exists(keyFile)) {
				byte[] key = new byte[32];
				new SecureRandom().nextBytes(key);
				try {
					Files.createFile(keyFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))); //$NON-NLS-1$
				} catch (UnsupportedOperationException e) {
					Files.createFile(keyFile);
				} catch (FileAlreadyExistsException e) {
					return readKey(keyFile);
				}
				Files.write(keyFile, Base64.getEncoder().encode(key));
			}
			return readKey(keyFile);
		}

		private static char[] readKey(Path keyFile) throws IOException {
			return new String(Files.readAllBytes(keyFile), StandardCharsets.US_ASCII).trim().toCharArray();
		}

		private static final class SecureStorage implements IConnectionPasswordStorage {

			private final String namespace;

			private SecureStorage(String namespace) {
				this.namespace = namespace;
			}

			/** @return the node of this id, or null when it does not exist and create is false */
			private ISecurePreferences node(String id, boolean create) {
				ISecurePreferences storage = getRoot();
				if (storage == null) {
					return null;
				}
				String path = EncodingUtils.encodeSlashes(namespace) + "/" + EncodingUtils.encodeSlashes(id); //$NON-NLS-1$
				if (!create && !storage.nodeExists(path)) {
					return null;
				}
				return storage.node(path);
			}

			@Override
			public char[] readAsCharArray(String id, String userId) {
				try {
					ISecurePreferences node = node(id, false);
					if (node != null && Objects.equals(node.get(USERID, null), userIdOf(userId))) {
						String password = node.get(PASSWORD, null);
						if (password != null) {
							return password.toCharArray();
						}
					}
				} catch (StorageException | RuntimeException e) {
					debug.warning("readAsCharArray", id, e); //$NON-NLS-1$
				}
				return NO_PASSWD;
			}

			@Override
			public void save(String id, String userId, char[] password) {
				try {
					ISecurePreferences node = node(id, true);
					if (node == null) {
						return;
					}
					node.put(USERID, userIdOf(userId), false);
					node.put(PASSWORD, password == null ? "" : new String(password), true); //$NON-NLS-1$
					node.flush();
				} catch (StorageException | IOException | RuntimeException e) {
					debug.warning("save", id, e); //$NON-NLS-1$
				}
			}

			@Override
			public void delete(String id) {
				try {
					ISecurePreferences node = node(id, false);
					if (node != null) {
						node.removeNode();
						getRoot().flush();
					}
				} catch (IOException | RuntimeException e) {
					debug.warning("delete", id, e); //$NON-NLS-1$
				}
			}

			private static String userIdOf(String userId) {
				return userId == null ? "" : userId; //$NON-NLS-1$
			}
		}
	}
}
