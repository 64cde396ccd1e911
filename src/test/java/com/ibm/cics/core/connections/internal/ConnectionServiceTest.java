/*
 * Tests of the connection service, run through the plugin that TestPlatform starts. The first test
 * opens a real connection to a StandInHost on the loopback address and records the events for one
 * profile. It has a second listener veto a disconnect, then lets the disconnect through, and
 * finally points the profile at a closed port so that connect fails. The second test sets a
 * category's default profile, restarts the platform, and checks that the default is read back from
 * saved state. Each test undoes its profiles, credentials and listeners in finally.
 */
package com.ibm.cics.core.connections.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.DisconnectVetoedException;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.standin.StandInHost;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionServiceListener;
import com.ibm.cics.core.connections.TestPlatform;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * A5 and V11: connection events and a vetoed disconnect, and a default connection kept over a restart, through the
 * services InternalConnectionsPlugin.start builds.
 */
class ConnectionServiceTest {

	/**
	 * ConnectionTrimWidgetTest reuses both constants. CATEGORY is the id the tests expect
	 * connections of TYPE to fall under, and the service's connect state is addressed by that
	 * category id.
	 */
	static final String TYPE = "com.ibm.cics.core.comm.standin.password"; //$NON-NLS-1$
	static final String CATEGORY = "com.ibm.cics.sm.connection"; //$NON-NLS-1$

	/** A5: connecting, connected, a vetoed then a real disconnect, and a failed connect. */
	@Test
	void connectionEventsAndVetoedDisconnect() throws Exception {
		StandInHost host = new StandInHost();
		host.addUser("A5USER", "a5secret"); //$NON-NLS-1$ //$NON-NLS-2$
		// Port 0 lets the host choose any free port, and the port it returns goes into the
		// profile's attributes so that connect reaches this host.
		int port = host.listen(InetAddress.getLoopbackAddress(), 0);
		InternalConnectionsPlugin plugin = (InternalConnectionsPlugin) TestPlatform.start();
		ConnectionService service = plugin.getConnectionService();
		CredentialsConfiguration login = CredentialsConfiguration.createCredentialsConfigurationWithNewId("A5 login", "A5USER", "a5secret".toCharArray(), false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		plugin.getCredentialsManager().update(login, true);
		WritableConnectionProvider local = plugin.getConnectionProviderRegistry().getLocalConnectionProvider();
		final ConnectionParameters parameters = local.createConnectionParameters("A5 system", TYPE, //$NON-NLS-1$
				Map.of("host", "127.0.0.1", "port", String.valueOf(port), "ssl_confirmed", "true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Links the profile to the stored login so that connecting uses these credentials.
		plugin.getConnectionCredentialsManager().associate(parameters.getId(), login.getID());
		// A CopyOnWriteArrayList lets the listener add events while the test thread reads the
		// list, even if the service calls listeners on another thread.
		final List<ConnectionServiceListener.ConnectionServiceEvent> events = new CopyOnWriteArrayList<>();
		ConnectionServiceListener recorder = new ConnectionServiceListener() {
			@Override
			public void event(ConnectionServiceEvent event) {
				// Only this profile's events are kept, so events for other profiles cannot break
				// the ordered assertions.
				if (parameters.getId().equals(event.getConnectionProfile().getId())) {
					events.add(event);
				}
			}
		};
		// This listener vetoes every disconnect. It is added only after the connect, so the
		// connect is not affected.
		ConnectionServiceListener vetoer = new ConnectionServiceListener() {
			@Override
			public void event(ConnectionServiceEvent event) {
				if (event instanceof DisconnectingEvent) {
					((DisconnectingEvent) event).veto();
				}
			}
		};
		service.addConnectionServiceListener(recorder);
		try {
			service.connect(parameters.getId());
			// The assertion expects both events to have been delivered by the time connect
			// returns.
			assertEquals(List.of(ConnectionServiceListener.ConnectingEvent.class, ConnectionServiceListener.ConnectedEvent.class), types(events));
			assertEquals(CATEGORY, events.get(1).getConnectionCategoryId());
			assertTrue(service.getConnectable(CATEGORY).isConnected());

			events.clear();
			service.addConnectionServiceListener(vetoer);
			// Disconnect is addressed by category, not by profile id.
			assertThrows(DisconnectVetoedException.class, () -> service.disconnect(CATEGORY));
			assertTrue(service.getConnectable(CATEGORY).isConnected(), "a vetoed disconnect leaves the connection open"); //$NON-NLS-1$
			// Once the vetoer is stale it no longer receives events, so the next disconnect is
			// allowed to complete.
			vetoer.makeStale();
			service.disconnect(CATEGORY);
			// There are two DisconnectingEvents, one from the vetoed attempt and one from the
			// allowed one, and only the second leads to a DisconnectedEvent.
			assertEquals(List.of(ConnectionServiceListener.DisconnectingEvent.class, ConnectionServiceListener.DisconnectingEvent.class,
					ConnectionServiceListener.DisconnectedEvent.class), types(events));
			assertFalse(service.getConnectable(CATEGORY).isConnected());

			int closedPort;
			// The socket binds a free port and then closes, which leaves a port that nothing
			// listens on, so the next connect fails.
			try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				closedPort = unused.getLocalPort();
			}
			local.updateConnectionParameters(parameters.setAttribute("port", String.valueOf(closedPort))); //$NON-NLS-1$
			events.clear();
			service.connect(parameters.getId());
			// Only the last event is checked, because a ConnectingEvent may come before the
			// failure; the whole list serves as the failure message.
			ConnectionServiceListener.ConnectionServiceEvent last = events.get(events.size() - 1);
			assertTrue(last instanceof ConnectionServiceListener.ExceptionEvent, events.toString());
			Exception failure = ((ConnectionServiceListener.ExceptionEvent) last).getException();
			assertNotNull(failure);
			assertTrue(ConnectionExceptionMessageHelper.getMessage(failure, "A5 system").contains("A5 system")); //$NON-NLS-1$ //$NON-NLS-2$
			// After a failed connect, the category's state is an ExceptionState rather than a
			// disconnected one.
			assertTrue(service.getConnectionState(CATEGORY) instanceof ExceptionState);
		} finally {
			// Stale listeners stop receiving events from the shared platform that later tests
			// reuse.
			recorder.makeStale();
			vetoer.makeStale();
			host.stop();
			local.removeConfiguration(parameters.getId());
			plugin.getCredentialsManager().remove(login.getID());
		}
	}

	/** V11: a profile set as its category's default is the default again after a restart. */
	@Test
	void defaultConnectionLastsRestart() throws Exception {
		InternalConnectionsPlugin plugin = (InternalConnectionsPlugin) TestPlatform.start();
		WritableConnectionProvider local = plugin.getConnectionProviderRegistry().getLocalConnectionProvider();
		// Nothing is ever connected to this host and port; the profile only has to exist.
		ConnectionParameters parameters = local.createConnectionParameters("V11 system", TYPE, Map.of("host", "v11.example.org", "port", "1490")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		try {
			ConnectionProfile profile = plugin.getConnectionManager().getConnectionProfile(parameters.getId());
			IConnectionCategory category = profile.getConnectionDescriptor().getCategory();
			plugin.getConnectionService().getDefaultConnectionService().setDefaultConnectionProfile(category, profile);

			// A restart yields a new plugin instance, so the default-connection service is fetched
			// again from it and must load the default from saved state.
			plugin = (InternalConnectionsPlugin) TestPlatform.restart();
			DefaultConnectionService defaults = plugin.getConnectionService().getDefaultConnectionService();
			assertEquals(parameters.getId(), defaults.getDefaultConnectionProfile(category).getId());
			assertTrue(defaults.isDefault(plugin.getConnectionManager().getConnectionProfile(parameters.getId())));
			// The preference key is "defaultConnections/" followed by the category id, and its
			// value is the profile id.
			assertEquals(parameters.getId(), ConnectionManagerTest.savedPreference("defaultConnections/" + CATEGORY)); //$NON-NLS-1$
		} finally {
			local.removeConfiguration(parameters.getId());
		}
	}

	/**
	 * Maps each event to its runtime class, so the event sequence can be compared in order with
	 * List.equals.
	 */
	private static List<Class<?>> types(List<?> events) {
		return events.stream().<Class<?>> map(Object::getClass).toList();
	}
}
