package com.ibm.cics.core.connections.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.standin.StandInHost;
import com.ibm.cics.core.connections.TestPlatform;

import java.net.InetAddress;
import java.util.Map;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * S1 and S2: the sign on and sign off actions, as the workbench sets up their delegates, for the active category
 * with a connection to a stand-in host.
 */
class SignonSignoffActionTest {

	static final String CATEGORY = ConnectionServiceTest.CATEGORY;

	private StandInHost host;
	private InternalConnectionsPlugin plugin;
	private ConnectionService service;
	private CredentialsConfiguration login;
	private String profileId;
	private final IAction signOn = new Action() {
	};
	private final IAction signOff = new Action() {
	};
	private SignonAction signonDelegate;
	private SignoffAction signoffDelegate;

	@BeforeEach
	void setUp() throws Exception {
		host = new StandInHost();
		host.addUser("SUSER", "ssecret"); //$NON-NLS-1$ //$NON-NLS-2$
		int port = host.listen(InetAddress.getLoopbackAddress(), 0);
		plugin = (InternalConnectionsPlugin) TestPlatform.start();
		service = plugin.getConnectionService();
		login = CredentialsConfiguration.createCredentialsConfigurationWithNewId("S login", "SUSER", "ssecret".toCharArray(), false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		plugin.getCredentialsManager().update(login, true);
		profileId = plugin.getConnectionProviderRegistry().getLocalConnectionProvider().createConnectionParameters("S system", //$NON-NLS-1$
				ConnectionServiceTest.TYPE, Map.of("host", "127.0.0.1", "port", String.valueOf(port), "ssl_confirmed", "true")).getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		plugin.getConnectionCredentialsManager().associate(profileId, login.getID());
		plugin.getActiveConnectionCategoryService().setCurrentCategory(CATEGORY);
		signonDelegate = new SignonAction();
		signoffDelegate = new SignoffAction();
		signonDelegate.init(signOn);
		signonDelegate.init((IWorkbenchWindow) null);
		signoffDelegate.init(signOff);
		signoffDelegate.init((IWorkbenchWindow) null);
	}

	@AfterEach
	void tearDown() throws Exception {
		signonDelegate.dispose();
		signoffDelegate.dispose();
		if (service.getConnectable(CATEGORY).isConnected()) {
			service.disconnect(CATEGORY);
		}
		plugin.getConnectionProviderRegistry().getLocalConnectionProvider().removeConfiguration(profileId);
		plugin.getCredentialsManager().remove(login.getID());
		host.stop();
	}

	/** S1: with the category's connection closed, sign on is enabled and opens it again. */
	@Test
	void signOnWhenDisconnected() throws Exception {
		service.connect(profileId);
		service.disconnect(CATEGORY);
		assertTrue(signOn.isEnabled());
		assertFalse(signOff.isEnabled());

		signonDelegate.runWithEvent(signOn, null);
		Job.getJobManager().join(ConnectionService.CONNECTION_JOB_FAMILY, null);
		assertTrue(service.getConnectable(CATEGORY).isConnected());
		assertTrue(signOff.isEnabled());
		assertFalse(signOn.isEnabled());
	}

	/** S2: with the category connected, sign off is enabled, disconnects and forgets the session's sign-on. */
	@Test
	void signOffWhenConnected() throws Exception {
		service.connect(profileId);
		assertTrue(signOff.isEnabled());
		assertFalse(signOn.isEnabled());

		signoffDelegate.runWithEvent(signOff, null);
		Job.getJobManager().join(ConnectionService.CONNECTION_JOB_FAMILY, null);
		assertFalse(service.getConnectable(CATEGORY).isConnected());
		assertFalse(plugin.getCredentialsManager().isAuthenticatedInthisSession(login.getID()));
		assertTrue(signOn.isEnabled());
	}

	/** S2: a lookup of a category that has no connectable does not stop sign off. */
	@Test
	void signOffAfterLookupOfCategoryWithoutConnectable() throws Exception {
		service.connect(profileId);
		assertNull(service.getConnectable("no.such.category")); //$NON-NLS-1$

		signoffDelegate.runWithEvent(signOff, null);
		Job.getJobManager().join(ConnectionService.CONNECTION_JOB_FAMILY, null);
		assertFalse(service.getConnectable(CATEGORY).isConnected());
		assertFalse(plugin.getCredentialsManager().isAuthenticatedInthisSession(login.getID()));
	}
}
