package com.ibm.cics.core.connections.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.ExplorerSecurityHelper;
import com.ibm.cics.core.comm.standin.StandInHost;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.TestPlatform;
import com.ibm.cics.core.connections.TestWorkbench;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * D1, D2 and D3: the dialogs a connect opens with syncExec over the workbench, answered on the UI
 * thread as a user would, through the connection service that InternalConnectionsPlugin.start builds,
 * against a stand-in host on a free loopback port. D4: the change-password dialog, answered the same way.
 */
class ConnectDialogsTest {

	static final String TYPE = "com.ibm.cics.core.comm.standin.password"; //$NON-NLS-1$
	static final String CATEGORY = "com.ibm.cics.sm.connection"; //$NON-NLS-1$
	static final String USER = "DIALOGUSER"; //$NON-NLS-1$
	static final String PASSWORD = "dialog-pw"; //$NON-NLS-1$

	private InternalConnectionsPlugin plugin;
	private ConnectionService service;
	private StandInHost host;
	private Certificate hostCertificate;
	private final List<String> profiles = new ArrayList<>();
	private final List<String> logins = new ArrayList<>();
	private final List<Class<?>> answered = new CopyOnWriteArrayList<>();

	@BeforeEach
	void start() throws Exception {
		plugin = (InternalConnectionsPlugin) TestPlatform.start();
		service = plugin.getConnectionService();
		host = new StandInHost();
		host.addUser(USER, PASSWORD);
	}

	@AfterEach
	void stop() throws Exception {
		service.forceImmediateDisconnection(CATEGORY, false);
		host.stop();
		for (String id : profiles) {
			plugin.getConnectionProviderRegistry().getLocalConnectionProvider().removeConfiguration(id);
		}
		for (String id : logins) {
			plugin.getCredentialsManager().remove(id);
		}
	}

	/** D1: with no saved password the sign-on dialog asks for it, and the connect uses the answer. */
	@Test
	void signOnPrompt() throws Exception {
		String id = profile("D1 system", host.listen(InetAddress.getLoopbackAddress(), 0), login(null), false, true); //$NON-NLS-1$

		connectInWorkbench(id);

		assertEquals(List.of(PasswordDialog.class), answered);
		assertTrue(service.getConnectionState(CATEGORY) instanceof ConnectedState, service.getConnectionState(CATEGORY).getMessage());
		assertEquals(USER, service.getConnectable(CATEGORY).getConnection().getUserID());
	}

	/** D2: an untrusted host certificate is offered, accepted into the trust store, and the connect goes on over TLS. */
	@Test
	void untrustedCertificateAccepted() throws Exception {
		String id = profile("D2 system", tlsPort(), login(PASSWORD), true, true); //$NON-NLS-1$

		connectInWorkbench(id);

		assertEquals(List.of(AcceptCertificateDialog.class), answered);
		assertTrue(service.getConnectionState(CATEGORY) instanceof ConnectedState, service.getConnectionState(CATEGORY).getMessage());
		assertTrue(service.getConnectable(CATEGORY).getConnection().isSecure());
		KeyStore trust = KeyStore.getInstance("JKS"); //$NON-NLS-1$
		try (InputStream in = new FileInputStream(ExplorerSecurityHelper.getCurrentTrustStore())) {
			trust.load(in, plugin.getPassphraseManager().getTrustStorePassphraseAsCharArray());
		}
		assertNotNull(trust.getCertificateAlias(hostCertificate), "the host certificate is in the trust store"); //$NON-NLS-1$
	}

	/** D3: a plain connection to a TLS port offers to turn TLS on; said yes, it is saved and the connect goes on. */
	@Test
	void plainToTlsPortOffersSsl() throws Exception {
		String id = profile("D3 system", tlsPort(), login(PASSWORD), false, false); //$NON-NLS-1$

		connectInWorkbench(id);

		assertEquals(List.of(AcceptSSLDialog.class, AcceptCertificateDialog.class), answered);
		assertEquals("true", plugin.getConnectionManager().getConnectionProfile(id).getAttribute("ATTEMPT_SECURE")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(service.getConnectionState(CATEGORY) instanceof ConnectedState, service.getConnectionState(CATEGORY).getMessage());
		assertTrue(service.getConnectable(CATEGORY).getConnection().isSecure());
	}

	/** D4: the change-password dialog of A15 runs the caller's change, then saves the new password. */
	@Test
	void changePasswordSavesTheNewPassword() throws Exception {
		CredentialsConfiguration login = login(PASSWORD);
		boolean[] changed = new boolean[1];
		TestWorkbench.run(window -> {
			final Display display = window.getShell().getDisplay();
			display.timerExec(100, new Runnable() {
				@Override
				public void run() {
					for (Shell shell : display.getShells()) {
						if (shell.isVisible() && shell.getData() instanceof ChangePasswordDialog) {
							// the existing password is filled in; the new one and its confirmation are not
							for (int i = 0; i < 2; i++) {
								TestWorkbench.find(shell, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0 && t.isVisible() && t.getText().isEmpty()).setText("new-pw"); //$NON-NLS-1$
							}
							press(shell, IDialogConstants.OK_ID);
							return;
						}
					}
					display.timerExec(100, this);
				}
			});
			plugin.getConnectionUserInterfaceService().displayChangePasswordDialog(login.getID(), monitor -> changed[0] = true);
		});
		assertTrue(changed[0], "the caller's change ran"); //$NON-NLS-1$
		assertEquals("new-pw", new String(plugin.getCredentialsManager().findCredentialsConfigurationByID(login.getID()).getPasswordAsCharArray())); //$NON-NLS-1$
	}

	/**
	 * Connects off the UI thread, as the connect job does, while the UI thread answers the dialogs
	 * the connect opens.
	 */
	private void connectInWorkbench(final String id) throws Exception {
		TestWorkbench.run(window -> {
			final Display display = window.getShell().getDisplay();
			final Exception[] failure = new Exception[1];
			Thread connect = new Thread(() -> {
				try {
					service.connect(id);
				} catch (Exception e) {
					failure[0] = e;
				}
			}, "connect"); //$NON-NLS-1$
			connect.start();
			display.timerExec(100, answer(display, connect));
			assertTrue(TestWorkbench.waitFor(() -> !connect.isAlive()), "the connect ends"); //$NON-NLS-1$
			if (failure[0] != null) {
				throw failure[0];
			}
		});
	}

	/**
	 * Answers the connect dialogs as a user would: types the password into the sign-on dialog,
	 * accepts the certificate, says Yes to turning TLS on; until the connect ends.
	 */
	private Runnable answer(final Display display, final Thread connect) {
		final List<Object> seen = new ArrayList<>();
		return new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					Object dialog = shell.getData();
					if (shell.isVisible() && dialog != null && !seen.contains(dialog)) {
						if (dialog instanceof PasswordDialog) {
							seen.add(dialog);
							answered.add(PasswordDialog.class);
							TestWorkbench.find(shell, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0 && t.isVisible()).setText(PASSWORD);
							press(shell, IDialogConstants.OK_ID);
						} else if (dialog instanceof AcceptCertificateDialog) {
							seen.add(dialog);
							answered.add(AcceptCertificateDialog.class);
							press(shell, IDialogConstants.OK_ID);
						} else if (dialog instanceof AcceptSSLDialog) {
							seen.add(dialog);
							answered.add(AcceptSSLDialog.class);
							press(shell, IDialogConstants.YES_ID);
						}
					}
				}
				if (connect.isAlive() && !display.isDisposed()) {
					display.timerExec(100, this);
				}
			}
		};
	}

	private static void press(Shell shell, int id) {
		TestWorkbench.find(shell, Button.class, b -> Integer.valueOf(id).equals(b.getData())).notifyListeners(SWT.Selection, new Event());
	}

	/** Starts the host's TLS port with a new self-signed certificate. */
	private int tlsPort() throws Exception {
		File keystore = new File(Files.createTempDirectory("standin-host").toFile(), "host.p12"); //$NON-NLS-1$ //$NON-NLS-2$
		int port = host.listenSecure(InetAddress.getLoopbackAddress(), 0, keystore, "standin".toCharArray()); //$NON-NLS-1$
		KeyStore ks = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, "standin".toCharArray()); //$NON-NLS-1$
		}
		hostCertificate = ks.getCertificate(ks.aliases().nextElement());
		return port;
	}

	/** Saves login details for USER; a null password is not saved, so the sign-on dialog asks for it. */
	private CredentialsConfiguration login(String password) {
		CredentialsConfiguration login = CredentialsConfiguration.createCredentialsConfigurationWithNewId("Dialog login " + logins.size(), USER, //$NON-NLS-1$
				password == null ? null : password.toCharArray(), password != null);
		plugin.getCredentialsManager().update(login, password != null);
		logins.add(login.getID());
		return login;
	}

	private String profile(String name, int port, CredentialsConfiguration login, boolean secure, boolean confirmed) {
		Map<String, String> attributes = new HashMap<>();
		attributes.put("host", "127.0.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		attributes.put("port", String.valueOf(port)); //$NON-NLS-1$
		attributes.put("ATTEMPT_SECURE", String.valueOf(secure)); //$NON-NLS-1$
		if (confirmed) {
			attributes.put("ssl_confirmed", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ConnectionParameters parameters = plugin.getConnectionProviderRegistry().getLocalConnectionProvider().createConnectionParameters(name, TYPE, attributes);
		plugin.getConnectionCredentialsManager().associate(parameters.getId(), login.getID());
		profiles.add(parameters.getId());
		return parameters.getId();
	}
}
