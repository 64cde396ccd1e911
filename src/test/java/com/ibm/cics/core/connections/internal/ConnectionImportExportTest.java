package com.ibm.cics.core.connections.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.TestPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

/**
 * V23 with V19, and L4: connections exported to a file and imported again, and connections kept in the old
 * preference layout imported at start.
 */
class ConnectionImportExportTest {

	static final String SECOND_TYPE = "com.ibm.cics.core.comm.standin.secondary.connection"; //$NON-NLS-1$

	/** V23 with V19: exported connections, once removed, come back from the file as new local connections. */
	@Test
	void exportedConnectionsImportAgain() throws Exception {
		InternalConnectionsPlugin plugin = (InternalConnectionsPlugin) TestPlatform.start();
		WritableConnectionProvider local = plugin.getConnectionProviderRegistry().getLocalConnectionProvider();
		ConnectionParameters first = local.createConnectionParameters("V23 first", ConnectionServiceTest.TYPE, Map.of("host", "v23a.example.org", "port", "1435", "ATTEMPT_SECURE", "true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		ConnectionParameters second = local.createConnectionParameters("V23 second", SECOND_TYPE, Map.of("host", "v23b.example.org", "port", "1436")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		Path file = new Path(TestPlatform.workspace().resolve("v23.pref").toString()); //$NON-NLS-1$
		List<ConnectionProfile> imported = new ArrayList<>();
		try {
			ConnectionParametersExporter exporter = new ConnectionParametersExporter(List.of(plugin.getConnectionManager().getConnectionProfile(first.getId()).getConnectionParameters(),
					plugin.getConnectionManager().getConnectionProfile(second.getId()).getConnectionParameters()), ConnectionRegistry.getConnectionRegistry());
			new FileConnectionXMLSerializer(file).save(exporter.getConnections());
			local.removeConfiguration(first.getId());
			local.removeConfiguration(second.getId());

			new ConnectionParameterImporter(ConnectionRegistry.getConnectionRegistry(), local).importConnections(new FileConnectionXMLDeserializer(file), true);
			for (ConnectionProfile profile : plugin.getConnectionManager().getConnectionProfiles()) {
				if (profile.getName().startsWith("V23")) { //$NON-NLS-1$
					imported.add(profile);
				}
			}
			assertEquals(2, imported.size());
			for (ConnectionParameters original : List.of(first, second)) {
				ConnectionProfile copy = imported.stream().filter(p -> p.getName().equals(original.getName())).findFirst().orElseThrow();
				assertEquals(original.getConnectionTypeId(), copy.getConnectionDescriptor().getId());
				assertEquals(original.getAttributes(), copy.getConnectionParameters().getAttributes());
				assertNotEquals(original.getId(), copy.getId());
			}
		} finally {
			for (ConnectionProfile profile : imported) {
				local.removeConfiguration(profile.getId());
			}
			local.removeConfiguration(first.getId());
			local.removeConfiguration(second.getId());
		}
	}

	/**
	 * L4: connections saved as connections/&lt;type&gt;/&lt;id&gt; preference nodes are local connections after a
	 * start, the same id under two types included, and the old nodes are gone.
	 */
	@Test
	void oldPreferenceLayoutIsImported() throws Exception {
		Preferences connections = InstanceScope.INSTANCE.getNode(TestPlatform.PLUGIN_ID).node("connections"); //$NON-NLS-1$
		Preferences old = connections.node(ConnectionServiceTest.TYPE).node("l4conn"); //$NON-NLS-1$
		old.put("CONFIG_NAME", "L4 system"); //$NON-NLS-1$ //$NON-NLS-2$
		old.put("SERVER_NAME", "l4.example.org"); //$NON-NLS-1$ //$NON-NLS-2$
		old.put("PORT_NAME", "1490"); //$NON-NLS-1$ //$NON-NLS-2$
		old.putInt("CONFIRM_SSL", 1); //$NON-NLS-1$
		old.put("APPLID", "L4APPL"); //$NON-NLS-1$ //$NON-NLS-2$
		Preferences twin = connections.node(SECOND_TYPE).node("l4conn"); //$NON-NLS-1$
		twin.put("CONFIG_NAME", "L4 twin"); //$NON-NLS-1$ //$NON-NLS-2$
		twin.put("SERVER_NAME", "l4twin.example.org"); //$NON-NLS-1$ //$NON-NLS-2$
		twin.put("PORT_NAME", "1491"); //$NON-NLS-1$ //$NON-NLS-2$

		InternalConnectionsPlugin plugin = (InternalConnectionsPlugin) TestPlatform.restart();
		List<ConnectionProfile> imported = new ArrayList<>();
		try {
			for (ConnectionProfile profile : plugin.getConnectionManager().getConnectionProfiles()) {
				if (profile.getId().startsWith("l4conn")) { //$NON-NLS-1$
					imported.add(profile);
				}
			}
			assertEquals(2, imported.size());
			ConnectionProfile system = imported.stream().filter(p -> p.getName().equals("L4 system")).findFirst().orElseThrow(); //$NON-NLS-1$
			assertEquals(ConnectionServiceTest.TYPE, system.getConnectionDescriptor().getId());
			assertEquals("l4.example.org", system.getAttribute("host")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("1490", system.getAttribute("port")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("true", system.getAttribute("ATTEMPT_SECURE")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("true", system.getAttribute("ssl_confirmed")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("L4APPL", system.getAttribute("APPLID")); //$NON-NLS-1$ //$NON-NLS-2$
			assertNotNull(imported.stream().filter(p -> p.getName().equals("L4 twin")).findFirst().orElse(null)); //$NON-NLS-1$
			assertFalse(connections.nodeExists(ConnectionServiceTest.TYPE));
		} finally {
			for (ConnectionProfile profile : imported) {
				plugin.getConnectionProviderRegistry().getLocalConnectionProvider().removeConfiguration(profile.getId());
			}
		}
	}
}
