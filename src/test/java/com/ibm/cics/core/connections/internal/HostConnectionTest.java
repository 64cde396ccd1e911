/*
 * Each test runs the connection service against a StandInHost and checks connecting, disconnecting
 * and three ways a connect fails. Before each test the host gets one user and listens on a
 * loopback port that the system picks, and the platform is started. The tests store login details
 * and a connection profile through the login and profile helpers, which record their IDs so that
 * stop can remove them again. A test connects or disconnects either synchronously or by scheduling
 * a job and then joining the connection job family. It then checks the state of CATEGORY, the
 * connection itself and what the credentials manager holds.
 */
package com.ibm.cics.core.connections.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.core.comm.AuthenticationException;
import com.ibm.cics.core.comm.ConnectionException;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.IConnection;
import com.ibm.cics.core.comm.standin.StandInHost;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.TestPlatform;
import com.ibm.cics.eclipse.common.IConnectionPasswordStorage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * V9, V10 and the failed connects, through the connection service that InternalConnectionsPlugin.start
 * builds, against a stand-in host on a free loopback port.
 */
class HostConnectionTest {

	/**
	 * The tests expect a profile of this connection type to be connected under CATEGORY, which is
	 * the category every assertion queries.
	 */
	static final String TYPE = "com.ibm.cics.core.comm.standin.password"; //$NON-NLS-1$
	static final String CATEGORY = "com.ibm.cics.sm.connection"; //$NON-NLS-1$
	/**
	 * The host is given this user and password in start, and wrongPassword builds a different
	 * password by adding a prefix.
	 */
	static final String USER = "HOSTUSER"; //$NON-NLS-1$
	static final String PASSWORD = "host-pw"; //$NON-NLS-1$

	private InternalConnectionsPlugin plugin;
	private ConnectionService service;
	private StandInHost host;
	private int port;
	/**
	 * JUnit creates a new instance for each test, so these lists start empty every time, and stop
	 * also runs after a test that fails.
	 */
	private final List<String> profiles = new ArrayList<>();
	private final List<String> logins = new ArrayList<>();

	@BeforeEach
	void start() throws Exception {
		host = new StandInHost();
		host.addUser(USER, PASSWORD);
		// Port 0 lets the system choose a free port, and listen returns the port it actually
		// bound, which the profiles then use.
		port = host.listen(InetAddress.getLoopbackAddress(), 0);
		plugin = (InternalConnectionsPlugin) TestPlatform.start();
		service = plugin.getConnectionService();
	}

	@AfterEach
	void stop() throws Exception {
		// This disconnects before the host stops, so the connection is closed while the host is
		// still up; false leaves the login details as they are, unlike the true passed in
		// forcedDisconnectInvalidatesLogin.
		service.forceImmediateDisconnection(CATEGORY, false);
		host.stop();
		for (String id : profiles) {
			plugin.getConnectionProviderRegistry().getLocalConnectionProvider().removeConfiguration(id);
		}
		for (String id : logins) {
			plugin.getCredentialsManager().remove(id);
		}
	}

	/** V9: connect signs on to the host with the saved login details. */
	@Test
	void connect() throws Exception {
		String id = profile("V9 system", "127.0.0.1", port, login(PASSWORD));

		// connectAsync only schedules a job, and joining the job family (with no progress monitor)
		// waits until that job has finished, so the assertions see the final state.
		service.connectAsync(id);
		Job.getJobManager().join(ConnectionService.CONNECTION_JOB_FAMILY, null);

		// If the state is not ConnectedState, the failure message shows the exception the service
		// recorded.
		assertTrue(service.getConnectionState(CATEGORY) instanceof ConnectedState, String.valueOf(service.getConnectionException(CATEGORY)));
		IConnection connection = service.getConnectable(CATEGORY).getConnection();
		assertTrue(connection.isConnected());
		assertEquals(USER, connection.getUserID());
		// The profile is not secure because profile always sets ATTEMPT_SECURE to false.
		assertFalse(connection.isSecure());
		assertEquals(id, connection.getConfiguration().getID());
	}

	/** V10: disconnect closes the connection and the category is disconnected. */
	@Test
	void disconnect() throws Exception {
		String id = profile("V10 system", "127.0.0.1", port, login(PASSWORD));
		// connect runs synchronously here, so no join is needed before checking the connection.
		service.connect(id);
		IConnection connection = service.getConnectable(CATEGORY).getConnection();
		assertTrue(connection.isConnected());

		service.disconnectAsync(CATEGORY);
		Job.getJobManager().join(ConnectionService.CONNECTION_JOB_FAMILY, null);

		assertFalse(connection.isConnected());
		// After the disconnect the connectable holds no connection, yet the state still carries
		// the profile ID, as the next lines check.
		assertNull(service.getConnectable(CATEGORY).getConnection());
		assertTrue(service.getConnectionState(CATEGORY) instanceof DisconnectedState);
		assertEquals(id, service.getConnectionState(CATEGORY).getID());
	}

	/** V10: a forced disconnect that invalidates the login details drops the connected profile's password. */
	@Test
	void forcedDisconnectInvalidatesLogin() throws Exception {
		// The login object is kept so that its ID can be used afterwards to look up what the
		// manager holds.
		CredentialsConfiguration login = login(PASSWORD);
		service.connect(profile("Forced system", "127.0.0.1", port, login)); //$NON-NLS-1$ //$NON-NLS-2$

		// Passing true invalidates the login details in addition to disconnecting.
		service.forceImmediateDisconnection(CATEGORY, true);

		assertFalse(service.getConnectable(CATEGORY).isConnected());
		assertFalse(plugin.getCredentialsManager().isAuthenticatedInthisSession(login.getID()));
		// assertArrayEquals compares contents, so the password must be an empty array equal to
		// NO_PASSWD, not just another array object.
		assertArrayEquals(IConnectionPasswordStorage.NO_PASSWD, plugin.getCredentialsManager().findCredentialsConfigurationByID(login.getID()).getPasswordAsCharArray());
	}

	/** V9 failing: nothing listens on the port (IZE0106E). */
	@Test
	void closedPort() throws Exception {
		int closed;
		// Binding to port 0 and then closing the socket in try-with-resources leaves a port number
		// that was free and now has no listener.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = free.getLocalPort();
		}
		String id = profile("Closed system", "127.0.0.1", closed, login(PASSWORD));

		service.connect(id);

		ConnectionException failure = service.getConnectionException(CATEGORY);
		assertTrue(service.getConnectionState(CATEGORY) instanceof ExceptionState);
		// The expected text is built from the same message pattern, filled with the cause's
		// message and the profile name, so only the message that was built is compared.
		assertEquals(MessageFormat.format(Messages.ConnectionExceptionMessageHelper_IZE0106E_failedWithError, failure.getCause().getMessage(), "Closed system"), //$NON-NLS-1$
				failure.getMessage());
		// This also checks that the pattern itself starts with its message code, which the
		// formatted comparison alone would not catch.
		assertTrue(failure.getMessage().startsWith("IZE0106E"), failure.getMessage()); //$NON-NLS-1$
	}

	/** V9 failing: the host name does not resolve (IZE0104E). */
	@Test
	void unknownHost() throws Exception {
		// A name under the .invalid domain never resolves; the port is real but is never reached.
		String id = profile("Unknown system", "no-such-host.invalid", port, login(PASSWORD)); //$NON-NLS-1$

		service.connect(id);

		ConnectionException failure = service.getConnectionException(CATEGORY);
		assertTrue(service.getConnectionState(CATEGORY) instanceof ExceptionState);
		assertEquals(MessageFormat.format(Messages.ConnectionExceptionMessageHelper_IZE0104E_failedUnknownHost, "no-such-host.invalid", "Unknown system"), //$NON-NLS-1$ //$NON-NLS-2$
				failure.getMessage());
	}

	/** V9 failing: the host refuses the password; the saved password is dropped. */
	@Test
	void wrongPassword() throws Exception {
		// With PASSWORD set to host-pw this gives not-host-pw, which the host does not accept for
		// USER.
		CredentialsConfiguration login = login("not-" + PASSWORD); //$NON-NLS-1$
		String id = profile("Refusing system", "127.0.0.1", port, login);

		service.connect(id);

		assertTrue(service.getConnectionException(CATEGORY) instanceof AuthenticationException, String.valueOf(service.getConnectionException(CATEGORY)));
		assertTrue(service.getConnectionState(CATEGORY) instanceof ExceptionState);
		assertFalse(service.getConnectable(CATEGORY).isConnected());
		// The invalidated state is read back from the credentials manager, not from the local
		// object, so the checks cover what the manager now stores.
		CredentialsConfiguration invalidated = plugin.getCredentialsManager().findCredentialsConfigurationByID(login.getID());
		assertArrayEquals(IConnectionPasswordStorage.NO_PASSWD, invalidated.getPasswordAsCharArray());
		assertFalse(invalidated.isSavePassword());
		assertFalse(plugin.getCredentialsManager().isAuthenticatedInthisSession(login.getID()));
	}

	/** Saves login details for USER with this password, as signed on in this session. */
	private CredentialsConfiguration login(String password) {
		// The name uses the count of logins so far, so a test with two logins gets Login 0 and
		// Login 1.
		CredentialsConfiguration login = CredentialsConfiguration.createCredentialsConfigurationWithNewId("Login " + logins.size(), USER, //$NON-NLS-1$
				password.toCharArray(), true);
		plugin.getCredentialsManager().update(login, true);
		logins.add(login.getID());
		return login;
	}

	/** Saves a plain (no TLS, confirmed) connection to the host and port, with the login details. */
	private String profile(String name, String hostName, int profilePort, CredentialsConfiguration login) {
		// Port is stored as a string in the parameter map; ATTEMPT_SECURE false and ssl_confirmed
		// true give a plain connection that needs no TLS confirmation.
		ConnectionParameters parameters = plugin.getConnectionProviderRegistry().getLocalConnectionProvider().createConnectionParameters(name, TYPE,
				Map.of("host", hostName, "port", String.valueOf(profilePort), "ATTEMPT_SECURE", "false", "ssl_confirmed", "true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// This association is how a connect to the profile finds its login details.
		plugin.getConnectionCredentialsManager().associate(parameters.getId(), login.getID());
		profiles.add(parameters.getId());
		return parameters.getId();
	}
}
