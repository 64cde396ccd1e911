package com.ibm.cics.core.connections.internal.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.connections.IConnectionProvider;
import com.ibm.cics.core.connections.TestPlatform;
import com.ibm.cics.core.connections.TestWorkbench;
import com.ibm.cics.core.connections.internal.ConnectionProviderRegistry;
import com.ibm.cics.core.connections.internal.ILocationConnectionProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * V1: the connections view is registered, opens in the workbench and shows the connection categories.
 * V17 with V5, and V20: connection sources in the view.
 */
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

	/** V17 with V5: with the sources shown, Add is offered under the local source and not under a file source. */
	@Test
	void addFollowsTheSelectedSource() throws Exception {
		TestPlatform.start();
		ConnectionProviderRegistry registry = ConnectionProviderRegistry.getDefault();
		IConnectionProvider source = registry.addConnectionProvider(File.createTempFile("source", ".pref").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			TestWorkbench.run(window -> {
				HostConnectionsView view = (HostConnectionsView) window.getActivePage().showView(HostConnectionsView.ID);
				for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
					if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() instanceof ShowProvidersAction) {
						((ActionContributionItem) item).getAction().setChecked(true);
						((ActionContributionItem) item).getAction().run();
					}
				}
				ConnectionsTreeAndButtonsComposite composite = TestWorkbench.find(window.getShell(), ConnectionsTreeAndButtonsComposite.class, c -> true);
				TreeViewer viewer = composite.getTreeViewer();
				Button add = TestWorkbench.find(composite, Button.class, b -> Messages.ConnectionsViewPart_Add.equals(b.getText()));

				viewer.setSelection(new StructuredSelection(registry.getLocalConnectionProvider()));
				assertTrue(add.isEnabled(), "Add under the local source"); //$NON-NLS-1$
				viewer.setSelection(new StructuredSelection(source));
				assertFalse(add.isEnabled(), "no Add under a file source"); //$NON-NLS-1$
			});
		} finally {
			registry.removeConnectionProvider(source);
		}
	}

	/** V20: a new location that cannot be added is refused in the open dialog, and the source keeps its old one. */
	@Test
	void editToABadLocationKeepsTheSource() throws Exception {
		TestPlatform.start();
		ConnectionProviderRegistry registry = ConnectionProviderRegistry.getDefault();
		IConnectionProvider source = registry.addConnectionProvider(File.createTempFile("source", ".pref").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			TestWorkbench.run(window -> {
				AddProviderDialog dialog = new AddProviderDialog(window.getShell(), registry);
				dialog.setConnectionProvider((ILocationConnectionProvider) source);
				dialog.setBlockOnOpen(false);
				dialog.open();
				TestWorkbench.find(dialog.getShell(), Text.class, t -> true).setText("http://host:port/connections.pref"); //$NON-NLS-1$
				dialog.getButton(IDialogConstants.OK_ID).notifyListeners(SWT.Selection, new Event());

				assertNotNull(dialog.getShell(), "the dialog stays open"); //$NON-NLS-1$
				assertNotNull(dialog.getErrorMessage());
				assertTrue(registry.getConnectionProviders().contains(source), "the old source is kept"); //$NON-NLS-1$
				dialog.close();
			});
		} finally {
			registry.removeConnectionProvider(source);
		}
	}
}
