package com.ibm.cics.core.connections.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.core.comm.CertificateDetails;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.connections.ConnectionManagerListener;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.CredentialsManagerListener;
import com.ibm.cics.core.connections.TestPlatform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * A6, A7 and A18: profiles and their events, login details kept and changed, and the link between a connection and
 * its login details kept over a restart and in step both ways, through the services InternalConnectionsPlugin.start builds.
 */
class ConnectionManagerTest {

	/** A6: adding, changing and removing a connection in the local provider reaches the manager's listeners. */
	@Test
	void profilesAndTheirEvents() throws Exception {
		InternalConnectionsPlugin plugin = (InternalConnectionsPlugin) TestPlatform.start();
		ConnectionManager manager = plugin.getConnectionManager();
		final List<ConnectionManagerListener.ConnectionManagerEvent> events = new CopyOnWriteArrayList<>();
		ConnectionManagerListener recorder = new ConnectionManagerListener() {
			@Override
			public void event(ConnectionManagerEvent event) {
				if (event.getConnectionProfile().getName().startsWith("A6")) { //$NON-NLS-1$
					events.add(event);
				}
			}
		};
		manager.addListener(recorder);
		WritableConnectionProvider local = plugin.getConnectionProviderRegistry().getLocalConnectionProvider();
		try {
			ConnectionParameters parameters = local.createConnectionParameters("A6 system", ConnectionServiceTest.TYPE, Map.of("host", "a6.example.org", "port", "1435")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			ConnectionProfile added = manager.getConnectionProfile(parameters.getId());
			assertTrue(events.get(0) instanceof ConnectionManagerListener.ConnectionProfileAddedEvent);
			assertEquals(added, events.get(0).getConnectionProfile());
			assertEquals("a6.example.org", added.getAttribute("host")); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(manager.getConnectionProfiles(ConnectionServiceTest.TYPE).contains(added));
			assertTrue(manager.getConnectionProfilesByDescriptor().get(ConnectionRegistry.getConnectionRegistry().find(ConnectionServiceTest.TYPE)).contains(added));

			local.updateConnectionParameters(parameters.setAttribute("port", "1436")); //$NON-NLS-1$ //$NON-NLS-2$
			ConnectionManagerListener.ConnectionProfileUpdatedEvent updated = (ConnectionManagerListener.ConnectionProfileUpdatedEvent) events.get(1);
			assertEquals("1435", updated.getOldConnectionProfile().getAttribute("port")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("1436", updated.getConnectionProfile().getAttribute("port")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("1436", manager.getConnectionProfile(parameters.getId()).getAttribute("port")); //$NON-NLS-1$ //$NON-NLS-2$

			local.removeConfiguration(parameters.getId());
			assertTrue(events.get(2) instanceof ConnectionManagerListener.ConnectionProfileRemovedEvent);
			assertEquals(parameters.getId(), events.get(2).getConnectionProfile().getId());
			assertNull(manager.getConnectionProfile(parameters.getId()));
			assertEquals(3, events.size());
		} finally {
			recorder.makeStale();
		}
	}

	/** A7: login details are kept with their saved password, changed, and removed, with an event for each. */
	@Test
	void loginDetailsKeptAndChanged() throws Exception {
		InternalConnectionsPlugin plugin = (InternalConnectionsPlugin) TestPlatform.start();
		final List<CredentialsManagerListener.CredentialsManagerEvent> events = new CopyOnWriteArrayList<>();
		CredentialsManagerListener recorder = new CredentialsManagerListener() {
			@Override
			public void event(CredentialsManagerEvent event) {
				events.add(event);
			}
		};
		plugin.getCredentialsManager().addCredentialsManagerListener(recorder);
		CredentialsConfiguration login = CredentialsConfiguration.createCredentialsConfigurationWithNewId("A7 login", "A7USER", "a7secret".toCharArray(), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			plugin.getCredentialsManager().update(login);
			assertTrue(events.get(0) instanceof CredentialsManagerListener.CredentialAddedEvent);

			recorder.makeStale();
			plugin = (InternalConnectionsPlugin) TestPlatform.restart();
			CredentialsManager credentials = plugin.getCredentialsManager();
			CredentialsConfiguration kept = credentials.findCredentialsConfigurationByID(login.getID());
			assertEquals("A7 login", kept.getName()); //$NON-NLS-1$
			assertEquals("A7USER", kept.getUserID()); //$NON-NLS-1$
			assertArrayEquals("a7secret".toCharArray(), kept.getPasswordAsCharArray()); //$NON-NLS-1$
			assertTrue(credentials.isAuthenticatedInthisSession(login.getID()), "a saved password signs on without asking"); //$NON-NLS-1$

			events.clear();
			recorder = new CredentialsManagerListener() {
				@Override
				public void event(CredentialsManagerEvent event) {
					events.add(event);
				}
			};
			credentials.addCredentialsManagerListener(recorder);
			CredentialsConfiguration changed = new CredentialsConfiguration(kept);
			changed.setUserID("A7OTHER"); //$NON-NLS-1$
			credentials.update(changed);
			CredentialsManagerListener.CredentialModifiedEvent modified = (CredentialsManagerListener.CredentialModifiedEvent) events.get(0);
			assertEquals("A7USER", modified.getExisting().getUserID()); //$NON-NLS-1$
			assertEquals("A7OTHER", credentials.findCredentialsConfigurationByID(login.getID()).getUserID()); //$NON-NLS-1$

			credentials.remove(login.getID());
			assertTrue(events.get(1) instanceof CredentialsManagerListener.CredentialRemovedEvent);
			assertNull(credentials.findCredentialsConfigurationByID(login.getID()));
		} finally {
			recorder.makeStale();
			plugin.getCredentialsManager().remove(login.getID());
		}
	}

	/** A7: certificate login details whose certificate has no source are still certificate login details after a restart. */
	@Test
	void certificateLoginDetailsLastRestart() throws Exception {
		InternalConnectionsPlugin plugin = (InternalConnectionsPlugin) TestPlatform.start();
		CertificateDetails certificate = new CertificateDetails("CN=A7", "CN=A7 issuer", "a7", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		CredentialsConfiguration login = CredentialsConfiguration.createCredentialsConfigurationWithNewId("A7 certificate", "A7USER", certificate); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			plugin.getCredentialsManager().update(login);
			plugin = (InternalConnectionsPlugin) TestPlatform.restart();
			CredentialsConfiguration kept = plugin.getCredentialsManager().findCredentialsConfigurationByID(login.getID());
			assertTrue(kept.isCertificateCredential());
			assertEquals("a7", kept.getCertificate().getAlias()); //$NON-NLS-1$
		} finally {
			plugin.getCredentialsManager().remove(login.getID());
		}
	}

	/**
	 * A18: the two-way map the links are kept in. A key taken out through the values leaves the other keys of its
	 * value; a stored set of keys is found among the values; a key mapped to null leaves that mapping when removed.
	 */
	@Test
	void linkMapKeepsBothWaysInStep() {
		BiDiMap<String, String> links = new BiDiMap<String, String>();
		links.getKeysMap().put("c1", "login"); //$NON-NLS-1$ //$NON-NLS-2$
		links.getKeysMap().put("c2", "login"); //$NON-NLS-1$ //$NON-NLS-2$
		Iterator<String> values = links.getKeysMap().values().iterator();
		values.next();
		values.remove();
		assertEquals(1, links.getKeysMap().size());
		assertEquals(1, links.getValuesMap().get("login").size()); //$NON-NLS-1$
		assertTrue(links.getValuesMap().containsValue(new HashSet<>(links.getKeysMap().keySet())));

		links.getKeysMap().put("c3", null); //$NON-NLS-1$
		links.getKeysMap().remove("c3"); //$NON-NLS-1$
		assertFalse(links.getValuesMap().containsKey(null));
	}

	/**
	 * A18: login details linked to a connection are the profile's after a restart, follow a change of the login
	 * details, and go when the login details are removed.
	 */
	@Test
	void linkToLoginDetailsLastsRestart() throws Exception {
		InternalConnectionsPlugin plugin = (InternalConnectionsPlugin) TestPlatform.start();
		CredentialsConfiguration login = CredentialsConfiguration.createCredentialsConfigurationWithNewId("A18 login", "A18USER", new char[0], false); //$NON-NLS-1$ //$NON-NLS-2$
		plugin.getCredentialsManager().update(login);
		WritableConnectionProvider local = plugin.getConnectionProviderRegistry().getLocalConnectionProvider();
		ConnectionParameters parameters = local.createConnectionParameters("A18 system", ConnectionServiceTest.TYPE, Map.of("host", "a18.example.org", "port", "1490")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		String id = parameters.getId();
		try {
			assertNull(plugin.getConnectionManager().getConnectionProfile(id).getCredentials());
			plugin.getConnectionCredentialsManager().associate(id, login.getID());
			assertEquals(login.getID(), plugin.getConnectionManager().getConnectionProfile(id).getCredentials().getID());

			plugin = (InternalConnectionsPlugin) TestPlatform.restart();
			ConnectionManager manager = plugin.getConnectionManager();
			assertEquals("A18USER", manager.getConnectionProfile(id).getCredentials().getUserID()); //$NON-NLS-1$
			assertEquals(login.getID(), savedPreference("connectionCredentials/" + id)); //$NON-NLS-1$

			CredentialsConfiguration changed = new CredentialsConfiguration(login);
			changed.setUserID("A18OTHER"); //$NON-NLS-1$
			plugin.getCredentialsManager().update(changed);
			assertEquals("A18OTHER", manager.getConnectionProfile(id).getCredentials().getUserID()); //$NON-NLS-1$

			plugin.getCredentialsManager().remove(login.getID());
			assertNull(manager.getConnectionProfile(id).getCredentials());
			assertNull(savedPreference("connectionCredentials/" + id)); //$NON-NLS-1$
		} finally {
			local.removeConfiguration(id);
			plugin.getCredentialsManager().remove(login.getID());
		}
	}

	/**
	 * The value stored under the key in the plug-in's instance preferences file, as a new start reads it; the file is
	 * deleted when it would be empty.
	 */
	static String savedPreference(String key) throws IOException {
		java.nio.file.Path file = TestPlatform.workspace().resolve(".metadata/.plugins/org.eclipse.core.runtime/.settings/" + TestPlatform.PLUGIN_ID + ".prefs"); //$NON-NLS-1$ //$NON-NLS-2$
		Properties properties = new Properties();
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				properties.load(in);
			}
		}
		return properties.getProperty(key);
	}
}
