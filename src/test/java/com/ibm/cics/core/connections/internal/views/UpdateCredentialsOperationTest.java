package com.ibm.cics.core.connections.internal.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.TestPlatform;
import com.ibm.cics.core.connections.internal.ConnectionCredentialsManager;
import com.ibm.cics.core.connections.internal.ConnectionProviderRegistry;
import com.ibm.cics.core.connections.internal.InternalConnectionsPlugin;
import com.ibm.cics.core.connections.internal.WritableConnectionProvider;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.commands.operations.UndoContext;
import org.junit.jupiter.api.Test;

/**
 * V14: login details given to two connections through the view's operation, then undone.
 */
class UpdateCredentialsOperationTest {

	@Test
	void loginDetailsGivenToTwoConnectionsThenUndone() throws Exception {
		ConnectionsPlugin plugin = TestPlatform.start();
		String typeId = ConnectionRegistry.getConnectionRegistry().getConnections()[0].getId();
		WritableConnectionProvider local = ConnectionProviderRegistry.getDefault().getLocalConnectionProvider();
		String first = local.createConnectionParameters("V14 first", typeId, Map.of("host", "a.example.org", "port", "1490")).getId(); //$NON-NLS-1$
		String second = local.createConnectionParameters("V14 second", typeId, Map.of("host", "b.example.org", "port", "1490")).getId(); //$NON-NLS-1$
		CredentialsConfiguration earlier = CredentialsConfiguration.createCredentialsConfigurationWithNewId("V14 earlier", "USERA", "pw".toCharArray(), false);
		CredentialsConfiguration chosen = CredentialsConfiguration.createCredentialsConfigurationWithNewId("V14 chosen", "USERB", "pw".toCharArray(), false);
		plugin.getCredentialsManager().update(earlier);
		plugin.getCredentialsManager().update(chosen);
		ConnectionCredentialsManager links = InternalConnectionsPlugin.getDefault().getConnectionManager().getConnectionCredentialsManager();
		links.associate(first, earlier.getID());

		List<ConnectionProfile> profiles = List.of(plugin.getConnectionManager().getConnectionProfile(first), plugin.getConnectionManager().getConnectionProfile(second));
		UpdateCredentialsOperation operation = new UpdateCredentialsOperation(profiles, chosen, links);
		UndoContext context = new UndoContext();
		operation.addContext(context);
		IOperationHistory history = OperationHistoryFactory.getOperationHistory();
		history.execute(operation, null, null);
		assertEquals(chosen.getID(), plugin.getConnectionManager().getConnectionProfile(first).getCredentials().getID());
		assertEquals(chosen.getID(), plugin.getConnectionManager().getConnectionProfile(second).getCredentials().getID());

		history.undo(context, null, null);
		assertEquals(earlier.getID(), plugin.getConnectionManager().getConnectionProfile(first).getCredentials().getID());
		assertNull(plugin.getConnectionManager().getConnectionProfile(second).getCredentials());

		local.removeConfiguration(first);
		local.removeConfiguration(second);
	}
}
