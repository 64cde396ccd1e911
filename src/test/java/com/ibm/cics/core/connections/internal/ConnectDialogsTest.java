package com.ibm.cics.core.connections.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * D1, D2 and D3: the dialogs a connect opens with syncExec over the workbench, answered on the UI
 * thread as a user would, through the connection service that InternalConnectionsPlugin.start builds,
 * against a stand-in host on a free loopback port. D4: the change-password dialog, and V25: the dialog that adds login
 * details, answered the same way.
 */
class ConnectDialogsTest {

	static final String TYPE = "com.ibm.cics.core.comm.standin.password"; //$NON-NLS-1$
	static final String CATEGORY = "com.ibm.cics.sm.connection"; //$NON-NLS-1$
	static final String CERTIFICATE_TYPE = "com.ibm.cics.core.comm.standin.certificate"; //$NON-NLS-1$
	static final String SECONDARY_TYPE = "com.ibm.cics.core.comm.standin.secondary.connection"; //$NON-NLS-1$
	static final String SECONDARY = "com.ibm.cics.core.comm.standin.secondary"; //$NON-NLS-1$
	static final String USER = "DIALOGUSER"; //$NON-NLS-1$
	static final String PASSWORD = "dialog-pw"; //$NON-NLS-1$

	private InternalConnectionsPlugin plugin;
	private ConnectionService service;
	private StandInHost host;
	private Certificate hostCertificate;
	private final List<String> profiles = new ArrayList<>();
	private final List<String> logins = new ArrayList<>();
	private final List<Class<?>> answered = new CopyOnWriteArrayList<>();
	/** What the user types into the sign-on dialog before pressing OK: by default the password. */
	private Consumer<PasswordDialog> signOn = dialog -> TestWorkbench.find(dialog.getShell(), Text.class,
			t -> (t.getStyle() & SWT.PASSWORD) != 0 && t.isVisible()).setText(PASSWORD);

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
		service.forceImmediateDisconnection(SECONDARY, false);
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

	/**
	 * D1 where the connection's login details cannot serve its type, and no other can: the login details created in
	 * the prompt become the connection's.
	 */
	@Test
	void firstLoginFromPromptReplacesUnusableOne() throws Exception {
		CredentialsConfiguration oneTime = CredentialsConfiguration.createOneTimePasswordCredential("Dialog one-time", USER); //$NON-NLS-1$
		plugin.getCredentialsManager().update(oneTime);
		logins.add(oneTime.getID());
		String id = profile("D1 secondary", SECONDARY_TYPE, host.listen(InetAddress.getLoopbackAddress(), 0), oneTime, false, true); //$NON-NLS-1$
		signOn = dialog -> { };

		connectInWorkbench(id);

		CredentialsConfiguration created = plugin.getConnectionManager().getConnectionProfile(id).getCredentials();
		logins.add(created.getID());
		assertEquals(List.of(PasswordDialog.class), answered);
		assertFalse(oneTime.getID().equals(created.getID()));
		assertEquals(USER, created.getUserID());
	}

	/**
	 * D1 with login details to choose from, for a type that may switch the kind of new login details: new
	 * one-time-password login details take the name and user ID typed for them.
	 */
	@Test
	void newOneTimePasswordLoginFromPrompt() throws Exception {
		login(PASSWORD);
		String id = profile("D1 one-time", CERTIFICATE_TYPE, host.listen(InetAddress.getLoopbackAddress(), 0), null, true, true); //$NON-NLS-1$
		signOn = dialog -> {
			TestWorkbench.find(dialog.getShell(), Button.class, b -> Messages.PasswordComposite_UseExistingCredentialsInfo.equals(b.getText())).setSelection(false);
			Button create = TestWorkbench.find(dialog.getShell(), Button.class, b -> Messages.PasswordComposite_CreateLoginDetailsInfo.equals(b.getText()));
			create.setSelection(true);
			create.notifyListeners(SWT.Selection, new Event());
			Combo types = TestWorkbench.find(dialog.getShell(), Combo.class, c -> c.isEnabled() && Arrays.asList(c.getItems()).contains(Messages.PasswordComposite_usernameMultiFactor));
			types.select(Arrays.asList(types.getItems()).indexOf(Messages.PasswordComposite_usernameMultiFactor));
			types.notifyListeners(SWT.Selection, new Event());
			dialog.getPasswordComposite().getOneTimePasswordComposite().setUserID("OTPUSER"); //$NON-NLS-1$
			dialog.getPasswordComposite().getOneTimePasswordComposite().setCredentialsName("One-time login"); //$NON-NLS-1$
		};

		connectInWorkbench(id);

		CredentialsConfiguration created = plugin.getConnectionManager().getConnectionProfile(id).getCredentials();
		logins.add(created.getID());
		assertTrue(created.isOneTimePassword());
		assertEquals("OTPUSER", created.getUserID()); //$NON-NLS-1$
		assertEquals("One-time login", created.getName()); //$NON-NLS-1$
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

	/** D2: a host certificate that names no one, by common or alternative name, is still offered. */
	@Test
	void certificateWithoutNamesOffered() throws Exception {
		File keystore = new File(Files.createTempDirectory("standin-host").toFile(), "host.p12"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, keytool("-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "standin", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"-alias", "unnamed", "-keyalg", "RSA", "-dname", "O=Stand-in host")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		String id = profile("D2 unnamed", host.listenSecure(InetAddress.getLoopbackAddress(), 0, keystore, "standin".toCharArray()), login(PASSWORD), true, true); //$NON-NLS-1$ //$NON-NLS-2$

		connectInWorkbench(id);

		assertEquals(List.of(AcceptCertificateDialog.class), answered);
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
			whenShown(window.getShell().getDisplay(), ChangePasswordDialog.class, shell -> {
				// the existing password is filled in; the new one and its confirmation are not
				for (int i = 0; i < 2; i++) {
					TestWorkbench.find(shell, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0 && t.isVisible() && t.getText().isEmpty()).setText("new-pw"); //$NON-NLS-1$
				}
				press(shell, IDialogConstants.OK_ID);
			});
			plugin.getConnectionUserInterfaceService().displayChangePasswordDialog(login.getID(), monitor -> changed[0] = true);
		});
		assertTrue(changed[0], "the caller's change ran"); //$NON-NLS-1$
		assertEquals("new-pw", new String(plugin.getCredentialsManager().findCredentialsConfigurationByID(login.getID()).getPasswordAsCharArray())); //$NON-NLS-1$
	}

	/** V25: adding certificate login details, the details shown follow the certificate chosen after the name is typed. */
	@Test
	void certificateDetailsFollowTheChosenCertificate() throws Exception {
		String store = ExplorerSecurityHelper.getCurrentKeyStore();
		String type = Platform.getPreferencesService().getString("com.ibm.cics.core.comm", "com.ibm.cics.core.comm.keystore.dbType", "JKS", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String passphrase = new String(plugin.getPassphraseManager().getKeyStorePassphraseAsCharArray());
		for (String name : List.of("One", "Two")) { //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(0, keytool("-genkeypair", "-keystore", store, "-storetype", type, "-storepass", passphrase, "-keypass", passphrase, "-alias", name, "-keyalg", "RSA", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
					"-dname", "CN=" + name)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		final String[] chosenAndShown = new String[2];
		try {
			TestWorkbench.run(window -> {
				whenShown(window.getShell().getDisplay(), CredentialsDialog.class, shell -> {
					Combo types = TestWorkbench.find(shell, Combo.class, c -> Arrays.asList(c.getItems()).contains(Messages.PasswordComposite_certificateFromKeystore));
					types.select(Arrays.asList(types.getItems()).indexOf(Messages.PasswordComposite_certificateFromKeystore));
					types.notifyListeners(SWT.Selection, new Event());
					CertificateComposite keystore = TestWorkbench.find(shell, CertificateComposite.class, c -> c.isVisible());
					keystore.getCertificateCombo().select(0);
					keystore.getCertificateCombo().notifyListeners(SWT.Modify, new Event());
					keystore.getCredentialsText().setText("My certificate"); //$NON-NLS-1$
					keystore.getCertificateCombo().select(1);
					keystore.getCertificateCombo().notifyListeners(SWT.Modify, new Event());
					chosenAndShown[0] = keystore.getCertificate().getSubject();
					chosenAndShown[1] = TestWorkbench.find(keystore, Label.class, l -> l.getText().startsWith("CN=")).getText(); //$NON-NLS-1$
					press(shell, IDialogConstants.CANCEL_ID);
				});
				plugin.getConnectionUserInterfaceService().createCredentialsConfiguration();
			});
			assertEquals(chosenAndShown[0], chosenAndShown[1], "the details show the chosen certificate"); //$NON-NLS-1$
		} finally {
			for (String name : List.of("One", "Two")) { //$NON-NLS-1$ //$NON-NLS-2$
				keytool("-delete", "-keystore", store, "-storetype", type, "-storepass", passphrase, "-alias", name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
		}
	}

	/** Answers the first visible dialog of the type, on the UI thread, once it is shown. */
	private static void whenShown(final Display display, final Class<?> dialogType, final Consumer<Shell> answer) {
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && dialogType.isInstance(shell.getData())) {
						answer.accept(shell);
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	/** Runs the JDK's keytool with the arguments; returns its exit code. */
	private static int keytool(String... arguments) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool")); //$NON-NLS-1$ //$NON-NLS-2$
		command.addAll(List.of(arguments));
		return new ProcessBuilder(command).inheritIO().start().waitFor();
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
							signOn.accept((PasswordDialog) dialog);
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
		return profile(name, TYPE, port, login, secure, confirmed);
	}

	/** A connection of the type to 127.0.0.1, given the login details unless they are null. */
	private String profile(String name, String type, int port, CredentialsConfiguration login, boolean secure, boolean confirmed) {
		Map<String, String> attributes = new HashMap<>();
		attributes.put("host", "127.0.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		attributes.put("port", String.valueOf(port)); //$NON-NLS-1$
		attributes.put("ATTEMPT_SECURE", String.valueOf(secure)); //$NON-NLS-1$
		if (confirmed) {
			attributes.put("ssl_confirmed", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ConnectionParameters parameters = plugin.getConnectionProviderRegistry().getLocalConnectionProvider().createConnectionParameters(name, type, attributes);
		if (login != null) {
			plugin.getConnectionCredentialsManager().associate(parameters.getId(), login.getID());
		}
		profiles.add(parameters.getId());
		return parameters.getId();
	}
}
