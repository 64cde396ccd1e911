package com.ibm.cics.core.connections.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.TestPlatform;

import java.util.Arrays;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * L1: the plug-in starts in Equinox and hands out the services its start builds. L3: the preferences its connection
 * sources are kept in.
 */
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

	/** L3 with V21: a source that the defaults hold and that is removed no longer exists, as its parent's children say. */
	@Test
	void sourceRemovedFromDefaultsNoLongerExists() throws Exception {
		TestPlatform.start();
		DefaultScope.INSTANCE.getNode(TestPlatform.PLUGIN_ID).node("connections/CONNECTION_SOURCES/L3source").put("LOCATION", "/l3.pref"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ConnectionPreferences sources = new ConnectionPreferences(TestPlatform.PLUGIN_ID).node("CONNECTION_SOURCES"); //$NON-NLS-1$
		sources.node("L3source").removeNode(); //$NON-NLS-1$
		assertFalse(Arrays.asList(sources.childrenNames()).contains("L3source")); //$NON-NLS-1$
		assertFalse(sources.nodeExists("L3source")); //$NON-NLS-1$
	}
}
