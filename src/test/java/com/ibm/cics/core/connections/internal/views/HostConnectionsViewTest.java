/*
 * Drives the connections view and the dialog for connection sources on the UI thread, inside
 * TestWorkbench.run, which supplies a workbench window. The tests find widgets by type and
 * predicate with TestWorkbench.find, then act on them by setting a selection or text, or by firing
 * SWT events. They assert the resulting enablement, whether the dialog is still open, its error
 * message, or what the registry holds. A source added by a test is a temporary file registered
 * with the default ConnectionProviderRegistry, which every test shares. That is why each such
 * source is removed in a finally block.
 */
package com.ibm.cics.core.connections.internal.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.connections.ConnectionManagerListener;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.IConnectionProvider;
import com.ibm.cics.core.connections.TestPlatform;
import com.ibm.cics.core.connections.TestWorkbench;
import com.ibm.cics.core.connections.internal.ConnectionProviderRegistry;
import com.ibm.cics.core.connections.internal.ILocationConnectionProvider;
import com.ibm.cics.core.connections.internal.WritableConnectionProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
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
 * V17 with V5, V19 and V20: connection sources in the view. V8: a removed connection matched in the view's tree.
 */
class HostConnectionsViewTest {

	@Test
	void viewOpensWithTheCategories() throws Exception {
		TestWorkbench.run(window -> {
			assertEquals("Host Connections", PlatformUI.getWorkbench().getViewRegistry().find(HostConnectionsView.ID).getLabel()); //$NON-NLS-1$
			assertTrue(window.getActivePage().showView(HostConnectionsView.ID) instanceof HostConnectionsView);

			// The predicate picks the tree whose first item holds a connection category, which
			// tells it apart from any other tree in the window.
			Tree tree = TestWorkbench.find(window.getShell(), Tree.class, t -> t.getItemCount() > 0 && t.getItem(0).getData() instanceof IConnectionCategory);
			assertNotNull(tree, "a tree of connection categories"); //$NON-NLS-1$
			// The two are compared as sets, so the order of items does not matter, but each
			// registered category must appear and each root item must be one of them.
			assertEquals(Set.of(ConnectionRegistry.getConnectionRegistry().getConnectionCategories()),
					Arrays.stream(tree.getItems()).map(item -> item.getData()).collect(Collectors.toSet()));
		});
	}

	/** V17 with V5: with the sources shown, Add is offered under the local source and not under a file source. */
	@Test
	void addFollowsTheSelectedSource() throws Exception {
		TestPlatform.start();
		ConnectionProviderRegistry registry = ConnectionProviderRegistry.getDefault();
		// createTempFile creates an empty file on disk, and its path becomes the location of a
		// file-based source.
		IConnectionProvider source = registry.addConnectionProvider(File.createTempFile("source", ".pref").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			TestWorkbench.run(window -> {
				HostConnectionsView view = (HostConnectionsView) window.getActivePage().showView(HostConnectionsView.ID);
				// The toolbar is searched for the ShowProvidersAction, which is checked and run
				// the way a click on a toggle button would, so the tree shows sources as its
				// roots.
				for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
					if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() instanceof ShowProvidersAction) {
						((ActionContributionItem) item).getAction().setChecked(true);
						((ActionContributionItem) item).getAction().run();
					}
				}
				ConnectionsTreeAndButtonsComposite composite = TestWorkbench.find(window.getShell(), ConnectionsTreeAndButtonsComposite.class, c -> true);
				TreeViewer viewer = composite.getTreeViewer();
				// The Add button is found by its localised label, so the test follows any change
				// to that message.
				Button add = TestWorkbench.find(composite, Button.class, b -> Messages.ConnectionsViewPart_Add.equals(b.getText()));

				viewer.setSelection(new StructuredSelection(registry.getLocalConnectionProvider()));
				assertTrue(add.isEnabled(), "Add under the local source"); //$NON-NLS-1$
				// Selecting the file source must disable Add; only the local source accepts new
				// connections.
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
				// With blocking off, open returns at once, so the test can go on to drive the
				// dialog on the same thread.
				dialog.setBlockOnOpen(false);
				dialog.open();
				// The new location is one the dialog is expected to refuse; the first Text in the
				// dialog is assumed to be the location field.
				TestWorkbench.find(dialog.getShell(), Text.class, t -> true).setText("http://host:port/connections.pref"); //$NON-NLS-1$
				// Firing Selection on OK runs the button's listeners, just as a click would.
				dialog.getButton(IDialogConstants.OK_ID).notifyListeners(SWT.Selection, new Event());

				// JFace clears a window's shell when it closes, so a shell that is not null means
				// the OK was refused.
				assertNotNull(dialog.getShell(), "the dialog stays open"); //$NON-NLS-1$
				assertNotNull(dialog.getErrorMessage());
				assertTrue(registry.getConnectionProviders().contains(source), "the old source is kept"); //$NON-NLS-1$
				// The dialog stayed open, so it has to be closed here before the workbench run
				// ends.
				dialog.close();
			});
		} finally {
			registry.removeConnectionProvider(source);
		}
	}

	/** V19: an import from a URL that cannot be read is refused in the open dialog, with its error. */
	@Test
	void importFromUnreadableUrlKeepsTheDialog() throws Exception {
		TestPlatform.start();
		TestWorkbench.run(window -> {
			AddProviderDialog dialog = new AddProviderDialog(window.getShell(), ConnectionProviderRegistry.getDefault());
			dialog.setBlockOnOpen(false);
			dialog.open();
			// Setting a radio button from code neither fires events nor clears the other radio
			// buttons, so the first one is cleared and the other selected explicitly to switch to
			// importing from a URL.
			Button load = TestWorkbench.find(dialog.getShell(), Button.class, b -> (b.getStyle() & SWT.RADIO) != 0);
			load.setSelection(false);
			TestWorkbench.find(dialog.getShell(), Button.class, b -> (b.getStyle() & SWT.RADIO) != 0 && b != load).setSelection(true);
			// Port 1 on loopback is expected to have no listener, so reading this URL fails.
			TestWorkbench.find(dialog.getShell(), Text.class, t -> true).setText("https://127.0.0.1:1/connections.pref"); //$NON-NLS-1$
			dialog.getButton(IDialogConstants.OK_ID).notifyListeners(SWT.Selection, new Event());

			assertNotNull(dialog.getShell(), "the dialog stays open"); //$NON-NLS-1$
			assertNotNull(dialog.getErrorMessage());
			dialog.close();
		});
	}

	/** V8: the tree matches a connection's configuration with the event that removes its profile. */
	@Test
	void removedProfileMatchesItsConfiguration() throws Exception {
		ConnectionsPlugin plugin = TestPlatform.start();
		WritableConnectionProvider local = ConnectionProviderRegistry.getDefault().getLocalConnectionProvider();
		// This profile is never connected, so its host and port only need to be present.
		String id = local.createConnectionParameters("V8 system", "com.ibm.cics.core.comm.standin.password", Map.of("host", "v8.example.org", "port", "1490")).getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		try {
			ConnectionProfile profile = plugin.getConnectionManager().getConnectionProfile(id);
			// A configuration and a removal event for the same profile must be matched by the
			// comparer's equals.
			assertTrue(new ConnectionConfigurationElementComparer().equals(profile.getConnectionConfiguration(),
					new ConnectionManagerListener.ConnectionProfileRemovedEvent(profile)));
		} finally {
			local.removeConfiguration(id);
		}
	}
}
