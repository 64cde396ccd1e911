package com.ibm.cics.core.connections.internal.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.connections.TestWorkbench;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** V1: the connections view is registered, opens in the workbench and shows the connection categories. */
class HostConnectionsViewTest {

	@Test
	void viewOpensWithTheCategories() throws Exception {
		TestWorkbench.run(window -> {
			assertEquals("Host Connections", PlatformUI.getWorkbench().getViewRegistry().find(HostConnectionsView.ID).getLabel()); //$NON-NLS-1$
			assertTrue(window.getActivePage().showView(HostConnectionsView.ID) instanceof HostConnectionsView);

			Tree tree = TestWorkbench.find(window.getShell(), Tree.class, t -> t.getItemCount() > 0 && t.getItem(0).getData() instanceof IConnectionCategory);
			assertNotNull(tree, "a tree of connection categories"); //$NON-NLS-1$
			assertEquals(Set.of(ConnectionRegistry.getConnectionRegistry().getConnectionCategories()),
					Arrays.stream(tree.getItems()).map(item -> item.getData()).collect(Collectors.toSet()));
		});
	}
}
