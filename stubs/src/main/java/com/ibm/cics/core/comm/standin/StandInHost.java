/* Stand-in host system (not the real product code): a small sign-on server that the stand-in connection talks to. */
package com.ibm.cics.core.comm.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Listens on a plain port and, when asked, on a TLS port whose self-signed certificate is made with
 * keytool on first use. Accepts the user IDs and passwords given on the command line, and on the TLS
 * port the client certificates given on the command line.
 * <p>
 * Line protocol (UTF-8, one request and one answer per line; the client speaks first):
 * <ul>
 * <li>{@code LOGIN <base64 user ID> <base64 password>} answered by {@code OK <user ID>} or
 * {@code REFUSED <reason>} (the host then closes the socket);</li>
 * <li>{@code CERT} (TLS only, after presenting a client certificate) answered the same way;</li>
 * <li>{@code QUIT} closes the session.</li>
 * </ul>
 * Usage: {@code StandInHost [--bind ADDRESS] [--port N] [--tls-port N --keystore FILE [--storepass PASS]]
 * [--user ID:PASSWORD]... [--client-cert FILE]...}. A port of 0 picks a free port; the chosen ports are
 * printed as {@code PORT n} and {@code TLS-PORT n}.
 */
public class StandInHost {

	private static final int MAX_LINE = 4096;

	private final Map<String, String> users = new HashMap<>();

	private final List<X509Certificate> clientCertificates = new ArrayList<>();

	private final List<ServerSocket> serverSockets = new CopyOnWriteArrayList<>();

	private final List<Socket> sessions = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		StandInHost host = new StandInHost();
		String bind = "127.0.0.1"; //$NON-NLS-1$
		Integer port = null;
		Integer tlsPort = null;
		String keystore = null;
		String storepass = "standin"; //$NON-NLS-1$
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			String v = i + 1 < args.length ? args[i + 1] : null;
			if (v == null) {
				usage("missing value after " + a); //$NON-NLS-1$
			}
			i++;
			switch (a) {
			case "--bind": bind = v; break; //$NON-NLS-1$
			case "--port": port = Integer.valueOf(v); break; //$NON-NLS-1$
			case "--tls-port": tlsPort = Integer.valueOf(v); break; //$NON-NLS-1$
			case "--keystore": keystore = v; break; //$NON-NLS-1$
			case "--storepass": storepass = v; break; //$NON-NLS-1$
			case "--user": //$NON-NLS-1$
				int colon = v.indexOf(':');
				if (colon <= 0) {
					usage("--user needs ID:PASSWORD"); //$NON-NLS-1$
				}
				host.users.put(v.substring(0, colon), v.substring(colon + 1));
				break;
			case "--client-cert": //$NON-NLS-1$
				try (InputStream in = new FileInputStream(v)) {
					host.clientCertificates.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)); //$NON-NLS-1$
				}
				break;
			default:
				usage("unknown option " + a); //$NON-NLS-1$
			}
		}
		if (port == null && tlsPort == null) {
			usage("give --port and/or --tls-port"); //$NON-NLS-1$
		}
		if (tlsPort != null && keystore == null) {
			usage("--tls-port needs --keystore FILE"); //$NON-NLS-1$
		}
		InetAddress address = InetAddress.getByName(bind);
		if (port != null) {
			System.out.println("PORT " + host.listen(address, port)); //$NON-NLS-1$
		}
		if (tlsPort != null) {
			System.out.println("TLS-PORT " + host.listenSecure(address, tlsPort, new File(keystore), storepass.toCharArray())); //$NON-NLS-1$
		}
		System.out.flush();
	}

	private static void usage(String problem) {
		System.err.println(problem);
		System.err.println("usage: StandInHost [--bind ADDRESS] [--port N] [--tls-port N --keystore FILE [--storepass PASS]]" //$NON-NLS-1$
				+ " [--user ID:PASSWORD]... [--client-cert FILE]..."); //$NON-NLS-1$
		System.exit(2);
	}

	/** Accepts this user ID with this password. */
	public void addUser(String userID, String password) {
		users.put(userID, password);
	}

	/** Accepts this client certificate on the TLS port. */
	public void addClientCertificate(X509Certificate certificate) {
		clientCertificates.add(certificate);
	}

	/** Starts a plain listener; returns the port it listens on. */
	public int listen(InetAddress address, int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress(address, port));
		start(server);
		return server.getLocalPort();
	}

	/**
	 * Starts a TLS listener with the key store file's first key, creating the file with a self-signed
	 * certificate (for localhost, 127.0.0.1 and this machine's name) when it does not exist.
	 */
	public int listenSecure(InetAddress address, int port, File keystore, char[] storepass)
			throws IOException, GeneralSecurityException, InterruptedException {
		if (!keystore.exists()) {
			createSelfSigned(keystore, storepass);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, storepass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, storepass);
		SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
		context.init(kmf.getKeyManagers(), new TrustManager[] { new ClientCertificateTrust() }, null);
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
		server.bind(new InetSocketAddress(address, port));
		server.setWantClientAuth(true);
		start(server);
		return server.getLocalPort();
	}

	private static void createSelfSigned(File keystore, char[] storepass) throws IOException, InterruptedException {
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String machine;
		try {
			machine = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			machine = "localhost"; //$NON-NLS-1$
		}
		String san = "SAN=dns:localhost,ip:127.0.0.1" + (machine.equals("localhost") ? "" : ",dns:" + machine); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"-storepass", new String(storepass), "-alias", "standin-host", "-keyalg", "RSA", "-keysize", "2048", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"-validity", "365", "-dname", "CN=" + machine + ", O=Stand-in host", "-ext", san) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				.inheritIO().start();
		if (p.waitFor() != 0 || !keystore.exists()) {
			throw new IOException("keytool could not create " + keystore); //$NON-NLS-1$
		}
	}

	/** Stops listening and ends every open session. */
	public void stop() {
		for (ServerSocket s : serverSockets) {
			closeQuietly(s);
		}
		for (Socket s : sessions) {
			closeQuietly(s);
		}
	}

	private void start(ServerSocket server) {
		serverSockets.add(server);
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread session = new Thread(() -> serve(socket), "stand-in host session"); //$NON-NLS-1$
					session.setDaemon(true);
					session.start();
				} catch (IOException e) {
					if (!server.isClosed()) {
						log("accept failed: " + e); //$NON-NLS-1$
					}
				}
			}
		}, "stand-in host on port " + server.getLocalPort()); //$NON-NLS-1$
		acceptor.setDaemon(false);
		acceptor.start();
	}

	private void serve(Socket socket) {
		sessions.add(socket);
		String peer = socket.getRemoteSocketAddress() + (socket instanceof SSLSocket ? " (TLS)" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			socket.setSoTimeout(0);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String signedOn = null;
			String line;
			while ((line = readLine(in)) != null) {
				String[] words = line.split(" ", -1); //$NON-NLS-1$
				if (signedOn == null && words.length == 3 && words[0].equals("LOGIN")) { //$NON-NLS-1$
					String user = decode(words[1]);
					String password = decode(words[2]);
					if (user != null && password != null && password.equals(users.get(user))) {
						signedOn = user;
						answer(out, "OK " + user); //$NON-NLS-1$
						log(peer + " signed on " + user); //$NON-NLS-1$
					} else {
						answer(out, "REFUSED user ID or password not valid"); //$NON-NLS-1$
						log(peer + " refused " + user); //$NON-NLS-1$
						break;
					}
				} else if (signedOn == null && line.equals("CERT")) { //$NON-NLS-1$
					String user = certificateUser(socket);
					if (user != null) {
						signedOn = user;
						answer(out, "OK " + user); //$NON-NLS-1$
						log(peer + " signed on " + user + " by certificate"); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						answer(out, "REFUSED no accepted client certificate"); //$NON-NLS-1$
						log(peer + " refused certificate login"); //$NON-NLS-1$
						break;
					}
				} else if (line.equals("QUIT")) { //$NON-NLS-1$
					log(peer + " signed off " + signedOn); //$NON-NLS-1$
					break;
				} else {
					answer(out, "ERROR unknown request"); //$NON-NLS-1$
				}
			}
		} catch (IOException e) {
			log(peer + " ended: " + e); //$NON-NLS-1$
		} finally {
			closeQuietly(socket);
			sessions.remove(socket);
		}
	}

	/**
	 * Reads one line of printable text. Returns null at the end of the stream, or when the client sends
	 * something that is not a line of text (for example a TLS hello on the plain port).
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				int end = sb.length();
				if (end > 0 && sb.charAt(end - 1) == '\r') {
					sb.setLength(end - 1);
				}
				return sb.toString();
			}
			if ((c < 0x20 && c != '\r') || c > 0x7e || sb.length() >= MAX_LINE) {
				return null;
			}
			sb.append((char) c);
		}
		return null;
	}

	private static void answer(OutputStream out, String text) throws IOException {
		out.write((text + "\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		out.flush();
	}

	private static String decode(String b64) {
		try {
			return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The common name of the accepted client certificate the peer presented, or null. */
	private String certificateUser(Socket socket) {
		if (!(socket instanceof SSLSocket)) {
			return null;
		}
		try {
			X509Certificate cert = (X509Certificate) ((SSLSocket) socket).getSession().getPeerCertificates()[0];
			if (!clientCertificates.contains(cert)) {
				return null;
			}
			cert.checkValidity();
			for (String part : cert.getSubjectX500Principal().getName().split(",")) { //$NON-NLS-1$
				if (part.startsWith("CN=")) { //$NON-NLS-1$
					return part.substring(3);
				}
			}
			return cert.getSubjectX500Principal().getName();
		} catch (SSLPeerUnverifiedException | CertificateException e) {
			return null;
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void log(String text) {
		System.out.println(text);
	}

	/**
	 * Lets any client certificate through the handshake (which still proves the client holds its key);
	 * whether it signs anybody on is decided by the CERT request, so a stranger gets a refusal rather
	 * than a failed handshake.
	 */
	private static class ClientCertificateTrust implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (chain == null || chain.length == 0) {
				throw new CertificateException("no client certificate"); //$NON-NLS-1$
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("this host trusts no servers"); //$NON-NLS-1$
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
