/* Stand-in connection (not the real product code): signs on to a stand-in host over TCP, with TLS when the profile asks for it. */
package com.ibm.cics.core.comm.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.comm.AuthenticationException;
import com.ibm.cics.core.comm.CertificateDetails;
import com.ibm.cics.core.comm.ConnectionConfiguration;
import com.ibm.cics.core.comm.ConnectionException;
import com.ibm.cics.core.comm.ExplorerHostnameVerifier;
import com.ibm.cics.core.comm.ExplorerKeyStoreManager;
import com.ibm.cics.core.comm.ExplorerSecurityHelper;
import com.ibm.cics.core.comm.IConnection;
import com.ibm.cics.core.comm.IPassphraseManager;
import com.ibm.cics.core.comm.SecureCertificateException;

/**
 * A connection to a {@link StandInHost}: a TCP socket to the profile's host and port, TLS when the
 * profile's secure hint ({@code ATTEMPT_SECURE}) is set, and a sign-on with the user ID and password,
 * or with a client certificate, in the host's line protocol.
 * <p>
 * The trust store, key store, their types, the TLS protocol and the hostname verification setting
 * are read from the {@code com.ibm.cics.core.comm} preferences, and the passphrases from the
 * passphrase manager, at every connect, so a certificate accepted into the trust store counts at the
 * next attempt. Failures are reported so the connection service can tell them apart: a refused
 * sign-on is an {@link AuthenticationException}; an untrusted server certificate is a
 * {@link SecureCertificateException} under the handshake's {@link SSLException}; TLS talking to a
 * plain port gives an {@link SSLException}; plain talking to a TLS port gives a
 * {@link SocketException}; an unknown host is an {@link UnknownHostException} cause.
 */
public class StandInConnection implements IConnection {

	private static final Debug debug = new Debug(StandInConnection.class);

	private static final String PREFERENCES = "com.ibm.cics.core.comm"; //$NON-NLS-1$

	private static final int CONNECT_TIMEOUT = 15000;

	private static final int ANSWER_TIMEOUT = 30000;

	private static final int MAX_ANSWER = 4096;

	private volatile ConnectionConfiguration configuration;

	private volatile Socket socket;

	private volatile boolean connected;

	private volatile boolean closing;

	private volatile boolean secure;

	private volatile String signedOnUser;

	private volatile Runnable lossListener;

	/**
	 * Created by the connection type's {@code class} attribute.
	 */
	public StandInConnection() {
	}

	@Override
	public ConnectionConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public void setConfiguration(ConnectionConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public void connect() throws ConnectionException {
		ConnectionConfiguration config = configuration;
		if (config == null) {
			throw new ConnectionException("No configuration is set for this connection"); //$NON-NLS-1$
		}
		if (connected) {
			return;
		}
		debug.enter("connect", config); //$NON-NLS-1$
		String host = config.getHost();
		int port = config.getPort();
		boolean tls = config.getSecureHint();
		CertificateDetails certificate = config.getCertificateDetails();
		if (certificate != null && !tls) {
			throw new ConnectionException("Certificate login details need a secure (TLS) connection"); //$NON-NLS-1$
		}
		SSLContext context = tls ? createContext(config, certificate) : null;

		Socket raw = new Socket();
		try {
			raw.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		} catch (UnknownHostException e) {
			close(raw);
			throw new ConnectionException(e);
		} catch (IOException e) {
			close(raw);
			// Nothing listens there, or it cannot be reached: that is not a security mismatch, so the
			// failure carries no SocketException for the security resolver to find.
			throw new ConnectionException(new IOException(e.getMessage() + " (" + host + ":" + port + ")")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (IllegalArgumentException e) {
			close(raw);
			throw new ConnectionException(e);
		}

		Socket s = raw;
		try {
			raw.setSoTimeout(ANSWER_TIMEOUT);
			if (tls) {
				SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(raw, host, port, true);
				String protocol = preferences().getString(PREFERENCES, "com.ibm.cics.core.comm.security.protocol", "", null); //$NON-NLS-1$ //$NON-NLS-2$
				if (!protocol.isEmpty()) {
					ssl.setEnabledProtocols(new String[] { protocol });
				}
				s = ssl;
				ssl.startHandshake();
				verifyHostname(host, ssl.getSession());
			}
			OutputStream out = s.getOutputStream();
			String request;
			if (certificate != null) {
				request = "CERT"; //$NON-NLS-1$
			} else {
				char[] password = config.getPasswordAsCharArray();
				String userID = config.getUserID();
				request = "LOGIN " + encode(userID == null ? "" : userID) + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ encode(password == null ? "" : new String(password)); //$NON-NLS-1$
			}
			out.write((request + "\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			out.flush();
			String answer = readAnswer(s.getInputStream());
			if (answer == null) {
				if (!tls) {
					// A TLS port drops a client that does not start with a TLS handshake.
					throw new SocketException("The host " + host + ":" + port //$NON-NLS-1$ //$NON-NLS-2$
							+ " closed the connection without answering; it may expect a secure connection"); //$NON-NLS-1$
				}
				throw new ConnectionException("The host " + host + ":" + port + " closed the connection without answering"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			if (answer.startsWith("REFUSED")) { //$NON-NLS-1$
				throw new AuthenticationException("The host " + host + " refused the sign-on: " //$NON-NLS-1$ //$NON-NLS-2$
						+ answer.substring("REFUSED".length()).trim()); //$NON-NLS-1$
			}
			if (!answer.startsWith("OK")) { //$NON-NLS-1$
				throw new ConnectionException("Unexpected answer from the host " + host + ": " + answer); //$NON-NLS-1$ //$NON-NLS-2$
			}
			signedOnUser = answer.length() > 3 ? answer.substring(3) : config.getUserID();
			s.setSoTimeout(0);
			secure = tls;
			closing = false;
			socket = s;
			connected = true;
			watch(s);
			debug.exit("connect", signedOnUser); //$NON-NLS-1$
		} catch (ConnectionException e) {
			close(s);
			throw e;
		} catch (IOException e) {
			close(s);
			throw new ConnectionException(e);
		}
	}

	/**
	 * Ends the session with the host and closes the socket. The configuration is kept.
	 */
	@Override
	public void disconnect() throws ConnectionException {
		Socket s = socket;
		closing = true;
		connected = false;
		socket = null;
		if (s == null) {
			return;
		}
		debug.enter("disconnect", configuration); //$NON-NLS-1$
		try {
			if (!s.isClosed()) {
				try {
					OutputStream out = s.getOutputStream();
					out.write("QUIT\n".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
					out.flush();
				} catch (IOException e) {
					// The host has gone already; closing is all that is left.
					debug.event("disconnect", e); //$NON-NLS-1$
				}
			}
			s.close();
		} catch (IOException e) {
			throw new ConnectionException("Could not close the connection to " + getName(), e); //$NON-NLS-1$
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public String getName() {
		ConnectionConfiguration config = configuration;
		return config == null ? null : config.getName();
	}

	/**
	 * @return the user ID the host signed on, or until then the configured one
	 */
	@Override
	public String getUserID() {
		if (signedOnUser != null) {
			return signedOnUser;
		}
		ConnectionConfiguration config = configuration;
		return config == null ? null : config.getUserID();
	}

	@Override
	public boolean isSecure() {
		return secure;
	}

	/**
	 * Run once when the host ends the session while it is connected (not when it is disconnected from
	 * this side). Set by the connectable that holds this connection.
	 */
	void setLossListener(Runnable listener) {
		this.lossListener = listener;
	}

	/**
	 * The host only speaks when asked, so anything arriving after the sign-on, or the end of the
	 * stream, means the host has ended the session.
	 */
	private void watch(final Socket s) {
		Thread watcher = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					InputStream in = s.getInputStream();
					while (in.read() != -1) {
						// unexpected data: keep waiting for the end
					}
				} catch (IOException e) {
					debug.event("watch", e); //$NON-NLS-1$
				}
				if (!closing && socket == s) {
					connected = false;
					socket = null;
					close(s);
					Runnable listener = lossListener;
					if (listener != null) {
						listener.run();
					}
				}
			}
		}, "Stand-in connection " + getName()); //$NON-NLS-1$
		watcher.setDaemon(true);
		watcher.start();
	}

	/**
	 * Reads the host's one-line answer. Returns null at the end of the stream, or when what arrives
	 * is not a line of text.
	 */
	private static String readAnswer(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				return sb.toString();
			}
			if (c < 0x20 || c > 0x7e || sb.length() >= MAX_ANSWER) {
				return null;
			}
			sb.append((char) c);
		}
		return null;
	}

	private static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			debug.event("close", e); //$NON-NLS-1$
		}
	}

	private static IPreferencesService preferences() {
		return Platform.getPreferencesService();
	}

	private static IPassphraseManager passphraseManager() throws ConnectionException {
		IPassphraseManager manager = ExplorerSecurityHelper.getPassphraseManager();
		if (manager == null) {
			throw new ConnectionException("No passphrase manager is registered for the key and trust stores"); //$NON-NLS-1$
		}
		return manager;
	}

	private static KeyStore loadStore(String kind, String path, String type, char[] passphrase) throws ConnectionException {
		try {
			return ExplorerKeyStoreManager.load(path, passphrase, type);
		} catch (GeneralSecurityException | IOException e) {
			throw new ConnectionException("Cannot read the " + kind + " " + path + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Builds the TLS context from the current preferences: the trust store (or the Java runtime's
	 * trust when the trust store is turned off or not set), and for certificate login the key entry
	 * named by the login details.
	 */
	private static SSLContext createContext(ConnectionConfiguration config, CertificateDetails certificate)
			throws ConnectionException {
		IPreferencesService prefs = preferences();
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			String trustPath = prefs.getString(PREFERENCES, "javax.net.ssl.trustStore", "", null); //$NON-NLS-1$ //$NON-NLS-2$
			boolean ignoreTrustStore = prefs.getBoolean(PREFERENCES, "com.ibm.cics.core.comm.truststore.ignore", false, null); //$NON-NLS-1$
			if (ignoreTrustStore || trustPath.isEmpty()) {
				tmf.init((KeyStore) null);
			} else {
				String trustType = prefs.getString(PREFERENCES, "com.ibm.cics.core.comm.truststore.dbType", "JKS", null); //$NON-NLS-1$ //$NON-NLS-2$
				tmf.init(loadStore("trust store", trustPath, trustType, passphraseManager().getTrustStorePassphraseAsCharArray())); //$NON-NLS-1$
			}
			X509TrustManager trust = null;
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					trust = (X509TrustManager) tm;
				}
			}
			KeyManager[] keys = null;
			if (certificate != null) {
				keys = new KeyManager[] { createKeyManager(certificate) };
			}
			SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
			context.init(keys, new TrustManager[] { new ServerTrust(trust, config.getName(), config.getHost()) }, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new ConnectionException("Cannot set up TLS: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	private static X509KeyManager createKeyManager(CertificateDetails certificate) throws ConnectionException, GeneralSecurityException {
		if (!"SOURCE_FILE".equals(certificate.getSource())) { //$NON-NLS-1$
			throw new ConnectionException("No smart card is present for the certificate " + certificate.getAlias()); //$NON-NLS-1$
		}
		IPreferencesService prefs = preferences();
		String keyPath = prefs.getString(PREFERENCES, "javax.net.ssl.keyStore", "", null); //$NON-NLS-1$ //$NON-NLS-2$
		String keyType = prefs.getString(PREFERENCES, "com.ibm.cics.core.comm.keystore.dbType", "JKS", null); //$NON-NLS-1$ //$NON-NLS-2$
		if (keyPath.isEmpty()) {
			throw new ConnectionException("No key store is set for the certificate " + certificate.getAlias()); //$NON-NLS-1$
		}
		char[] passphrase = passphraseManager().getKeyStorePassphraseAsCharArray();
		KeyStore store = loadStore("key store", keyPath, keyType, passphrase); //$NON-NLS-1$
		if (!store.isKeyEntry(certificate.getAlias())) {
			throw new ConnectionException("The key store " + keyPath + " has no key " + certificate.getAlias()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, passphrase);
		for (KeyManager km : kmf.getKeyManagers()) {
			if (km instanceof X509KeyManager) {
				return new ChosenKey((X509KeyManager) km, certificate.getAlias());
			}
		}
		throw new ConnectionException("No key manager for the key store " + keyPath); //$NON-NLS-1$
	}

	/**
	 * Checks the server certificate's names against the host name, unless hostname verification is
	 * turned off: by the preference when {@link ExplorerHostnameVerifier#ALLOW_OVERRIDE_HOSTNAME_VERIFICATION}
	 * allows it, or by {@link ExplorerHostnameVerifier#FORCE_OVERRIDE_HOSTNAME_VERIFICATION}.
	 */
	private static void verifyHostname(String host, SSLSession session) throws ConnectionException, IOException {
		boolean force = Boolean.parseBoolean(System.getProperty(ExplorerHostnameVerifier.FORCE_OVERRIDE_HOSTNAME_VERIFICATION, "false")); //$NON-NLS-1$
		boolean allow = Boolean.parseBoolean(System.getProperty(ExplorerHostnameVerifier.ALLOW_OVERRIDE_HOSTNAME_VERIFICATION, "true")); //$NON-NLS-1$
		boolean override = preferences().getBoolean(PREFERENCES, "com.ibm.cics.core.comm.overrideHostnameVerification", false, null); //$NON-NLS-1$
		if (force || (allow && override)) {
			return;
		}
		X509Certificate peer = (X509Certificate) session.getPeerCertificates()[0];
		boolean match;
		try {
			match = matches(host, peer);
		} catch (CertificateParsingException e) {
			throw new ConnectionException(e);
		}
		if (!match) {
			// Not a security-setting mismatch, so no SSLException: the failure is reported as it is.
			throw new ConnectionException(new CertificateException("The host name " + host //$NON-NLS-1$
					+ " does not match the names in the host's certificate " + peer.getSubjectX500Principal().getName())); //$NON-NLS-1$
		}
	}

	/**
	 * Matches an IP address against the certificate's IP address names, and a host name against its
	 * DNS names (a leading "*." matches one label), or its common name when it has no DNS names.
	 */
	static boolean matches(String host, X509Certificate certificate) throws CertificateParsingException {
		String name = host.toLowerCase(Locale.ROOT);
		boolean ipLiteral = name.indexOf(':') >= 0 || name.matches("[0-9.]+"); //$NON-NLS-1$
		boolean anyDns = false;
		java.util.Collection<List<?>> alternatives = certificate.getSubjectAlternativeNames();
		if (alternatives != null) {
			for (List<?> alternative : alternatives) {
				int type = ((Integer) alternative.get(0)).intValue();
				String value = String.valueOf(alternative.get(1)).toLowerCase(Locale.ROOT);
				if (ipLiteral && type == 7) {
					try {
						if (InetAddress.getByName(value).equals(InetAddress.getByName(name))) {
							return true;
						}
					} catch (UnknownHostException e) {
						// not an address
					}
				} else if (!ipLiteral && type == 2) {
					anyDns = true;
					if (dnsMatches(name, value)) {
						return true;
					}
				}
			}
		}
		if (!ipLiteral && !anyDns) {
			for (String part : certificate.getSubjectX500Principal().getName().split(",")) { //$NON-NLS-1$
				if (part.startsWith("CN=") && dnsMatches(name, part.substring(3).toLowerCase(Locale.ROOT))) { //$NON-NLS-1$
					return true;
				}
			}
		}
		return false;
	}

	private static boolean dnsMatches(String host, String pattern) {
		if (pattern.startsWith("*.")) { //$NON-NLS-1$
			int dot = host.indexOf('.');
			return dot > 0 && host.substring(dot).equals(pattern.substring(1));
		}
		return host.equals(pattern);
	}

	/**
	 * Checks server certificates with the trust store; an untrusted chain becomes a
	 * {@link SecureCertificateException} carrying it, so the user can be asked to accept it.
	 */
	private static final class ServerTrust extends X509ExtendedTrustManager {

		private final X509TrustManager delegate;
		private final String name;
		private final String host;

		ServerTrust(X509TrustManager delegate, String name, String host) {
			this.delegate = delegate;
			this.name = name;
			this.host = host;
		}

		private void check(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				delegate.checkServerTrusted(chain, authType);
			} catch (CertificateException | RuntimeException e) {
				throw new SecureCertificateException("The host's certificate is not trusted: " + e.getMessage(), e, name, host, chain); //$NON-NLS-1$
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			check(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			check(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			check(chain, authType);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("A connection does not accept clients"); //$NON-NLS-1$
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			checkClientTrusted(chain, authType);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			checkClientTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}
	}

	/**
	 * Presents the key entry named by the login details, whatever issuers the host asks for.
	 */
	private static final class ChosenKey extends X509ExtendedKeyManager {

		private final X509KeyManager delegate;
		private final String alias;

		ChosenKey(X509KeyManager delegate, String alias) {
			this.delegate = delegate;
			this.alias = alias;
		}

		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			return alias;
		}

		@Override
		public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
			return alias;
		}

		@Override
		public X509Certificate[] getCertificateChain(String name) {
			return delegate.getCertificateChain(name);
		}

		@Override
		public PrivateKey getPrivateKey(String name) {
			return delegate.getPrivateKey(name);
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return new String[] { alias };
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return null;
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			return null;
		}
	}
}
