/*
 * Drives the workbench preferences dialog on the certificates page by hand. An empty JKS trust
 * store is written to a temporary directory with a known passphrase. Its path and passphrase are
 * typed into the page and OK is pressed. The test then checks that the path reached the comm
 * node's trust store preference and the passphrase reached the passphrase manager. Finally it puts
 * back the node's earlier keys and both earlier passphrases.
 */
package com.ibm.cics.core.connections.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.core.comm.IPassphraseManager;
import com.ibm.cics.core.connections.TestWorkbench;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

/** P1: the certificates page, opened from the preferences, stores the trust store that is typed into it. */
class CertificatesPreferenceTest {

	static final String PAGE = "com.ibm.cics.core.connections.truststores"; //$NON-NLS-1$

	@Test
	void pageStoresTheTrustStore() throws Exception {
		Path trustStore = Files.createTempDirectory("p1").resolve("trust.jks"); //$NON-NLS-1$ //$NON-NLS-2$
		KeyStore store = KeyStore.getInstance("JKS"); //$NON-NLS-1$
		// Loading with a null stream initialises an empty store; an unloaded KeyStore throws on
		// store.
		store.load(null, null);
		try (OutputStream out = new FileOutputStream(trustStore.toFile())) {
			store.store(out, "p1secret".toCharArray()); //$NON-NLS-1$
		}
		TestWorkbench.run(window -> {
			IEclipsePreferences comm = InstanceScope.INSTANCE.getNode("com.ibm.cics.core.comm"); //$NON-NLS-1$
			// Snapshot taken before the dialog opens, because pressing OK writes into this same
			// node.
			Map<String, String> before = new HashMap<>();
			for (String key : comm.keys()) {
				before.put(key, comm.get(key, null));
			}
			IPassphraseManager passphrases = InternalConnectionsPlugin.getDefault().getPassphraseManager();
			char[] trustPassphrase = passphrases.getTrustStorePassphraseAsCharArray();
			char[] keyPassphrase = passphrases.getKeyStorePassphraseAsCharArray();
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window.getShell(), PAGE, new String[] { PAGE }, null);
			// Without this, open would run its own event loop until the dialog closed, and the
			// widgets below could not be driven from this thread.
			dialog.setBlockOnOpen(false);
			dialog.open();
			assertTrue(dialog.getSelectedPage() instanceof CertificatesPreference);
			Text file = TestWorkbench.find(dialog.getShell(), Text.class, t -> Messages.CertificatesPreference_trust_store_contains.equals(t.getToolTipText()));
			// The search is limited to the file field's parent, so a password field elsewhere in
			// the dialog is not picked.
			Text passphrase = TestWorkbench.find(file.getParent(), Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0);
			file.setText(trustStore.toString());
			passphrase.setText("p1secret"); //$NON-NLS-1$
			Button ok = TestWorkbench.find(dialog.getShell(), Button.class, b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()));
			// If the page rejects the input, OK stays disabled and its error message becomes the
			// failure text.
			assertTrue(ok.isEnabled(), ((CertificatesPreference) dialog.getSelectedPage()).getErrorMessage());
			// Runs OK's selection listeners synchronously, as a click would.
			ok.notifyListeners(SWT.Selection, new Event());

			try {
				assertEquals(trustStore.toString(), comm.get("javax.net.ssl.trustStore", null)); //$NON-NLS-1$
				assertEquals("p1secret", new String(passphrases.getTrustStorePassphraseAsCharArray())); //$NON-NLS-1$
			} finally {
				// the other tests connect with the stores set before
				comm.clear();
				// Clearing first also drops any keys the page added, not just the ones it
				// overwrote.
				before.forEach(comm::put);
				passphrases.setTrustStorePassphrase(trustPassphrase);
				passphrases.setKeyStorePassphrase(keyPassphrase);
			}
		});
	}
}
