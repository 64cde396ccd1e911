package com.ibm.cics.core.connections.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.TestPlatform;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** L1: the plug-in starts in Equinox and hands out the services its start builds. */
class InternalConnectionsPluginTest {

	@Test
	void startsAndHandsOutItsServices() throws Exception {
		ConnectionsPlugin plugin = TestPlatform.start();
		assertEquals(Bundle.ACTIVE, TestPlatform.bundle(TestPlatform.PLUGIN_ID).getState());
		assertSame(plugin, ConnectionsPlugin.getDefault());
		assertNotNull(plugin.getConnectionManager());
		assertNotNull(plugin.getCredentialsManager());
		assertNotNull(plugin.getConnectionCredentialsManager());
		assertNotNull(plugin.getConnectionProviderRegistry().getLocalConnectionProvider());
		assertNotNull(plugin.getConnectionUserInterfaceService());
		assertNotNull(plugin.getActiveConnectionCategoryService());
		assertNotNull(((InternalConnectionsPlugin) plugin).getPassphraseManager());

		// every category gets its connectable through the plug-in's extension point
		assertFalse(plugin.getConnectionService().getConnectionCategories().isEmpty());
		for (IConnectionCategory category : plugin.getConnectionService().getConnectionCategories()) {
			assertNotNull(plugin.getConnectionService().getConnectable(category.getId()), category.getId());
		}
	}
}
