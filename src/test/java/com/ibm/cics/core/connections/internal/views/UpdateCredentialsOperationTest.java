/*
 * Creates two connection profiles and two sets of login details, with only the first profile
 * linked to the earlier login. The test then opens the connections view and selects both profiles.
 * It opens the context menu and its login-details submenu by sending SWT.Show, and picks the
 * chosen login. It checks that both profiles now use the chosen login. After the view's Undo
 * handler runs, it checks that each profile is back to its previous login: earlier for the first
 * and none for the second. The finally block removes both profiles and both logins whether or not
 * the checks pass.
 */
package com.ibm.cics.core.connections.internal.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.IConnectionManager;
import com.ibm.cics.core.connections.TestPlatform;
import com.ibm.cics.core.connections.TestWorkbench;
import com.ibm.cics.core.connections.internal.ConnectionProviderRegistry;
import com.ibm.cics.core.connections.internal.InternalConnectionsPlugin;
import com.ibm.cics.core.connections.internal.WritableConnectionProvider;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.jupiter.api.Test;

/**
 * V14: login details given to two connections from the connections view's context menu, then undone
 * with the view's Undo.
 */
class UpdateCredentialsOperationTest {

	static final String TYPE = "com.ibm.cics.core.comm.standin.password"; //$NON-NLS-1$

	@Test
	void loginDetailsGivenToTwoConnectionsThenUndone() throws Exception {
		ConnectionsPlugin plugin = TestPlatform.start();
		IConnectionManager manager = plugin.getConnectionManager();
		WritableConnectionProvider local = ConnectionProviderRegistry.getDefault().getLocalConnectionProvider();
		// The hosts and port are only stored; nothing connects to them in this test.
		String first = local.createConnectionParameters("V14 first", TYPE, Map.of("host", "a.example.org", "port", "1490")).getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		String second = local.createConnectionParameters("V14 second", TYPE, Map.of("host", "b.example.org", "port", "1490")).getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		CredentialsConfiguration earlier = CredentialsConfiguration.createCredentialsConfigurationWithNewId("V14 earlier", "USERA", "pw".toCharArray(), false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		CredentialsConfiguration chosen = CredentialsConfiguration.createCredentialsConfigurationWithNewId("V14 chosen", "USERB", "pw".toCharArray(), false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		plugin.getCredentialsManager().update(earlier);
		plugin.getCredentialsManager().update(chosen);
		// Only the first profile gets a login, so Undo has two different previous states to
		// restore: a login ID on one profile and no login on the other.
		InternalConnectionsPlugin.getDefault().getConnectionManager().getConnectionCredentialsManager().associate(first, earlier.getID());
		try {
			TestWorkbench.run(window -> {
				IViewPart view = window.getActivePage().showView(HostConnectionsView.ID);
				TreeViewer viewer = TestWorkbench.find(window.getShell(), ConnectionsTreeAndButtonsComposite.class, c -> true).getTreeViewer();
				// Passing true also reveals the selection, and with both profiles selected the
				// menu acts on the two together.
				viewer.setSelection(new StructuredSelection(List.of(manager.getConnectionProfile(first), manager.getConnectionProfile(second))), true);

				Menu menu = viewer.getControl().getMenu();
				// The context menu and its submenu fill their items when they receive SWT.Show, so
				// the items can only be found after each Show event.
				menu.notifyListeners(SWT.Show, new Event());
				Menu loginDetails = item(menu, Messages.ConnectionsViewPart_Set_Logon_Details).getMenu();
				loginDetails.notifyListeners(SWT.Show, new Event());
				item(loginDetails, chosen.getName()).notifyListeners(SWT.Selection, new Event());
				// Sending SWT.Hide closes the menu the way the user dismissing it would, after the
				// selection has been made.
				menu.notifyListeners(SWT.Hide, new Event());

				assertEquals(chosen.getID(), manager.getConnectionProfile(first).getCredentials().getID());
				assertEquals(chosen.getID(), manager.getConnectionProfile(second).getCredentials().getID());

				// The Undo handler comes from the view's global action bars, and running it undoes
				// the most recent operation, which here is setting the login details.
				view.getViewSite().getActionBars().getGlobalActionHandler(ActionFactory.UNDO.getId()).run();
				assertEquals(earlier.getID(), manager.getConnectionProfile(first).getCredentials().getID());
				// The second profile had no login before, so undoing must leave it with none
				// rather than with the earlier login.
				assertNull(manager.getConnectionProfile(second).getCredentials());
			});
		} finally {
			local.removeConfiguration(first);
			local.removeConfiguration(second);
			plugin.getCredentialsManager().remove(earlier.getID());
			plugin.getCredentialsManager().remove(chosen.getID());
		}
	}

	private static MenuItem item(Menu menu, String text) {
		// Each item's text must equal the given text exactly, so a label with a mnemonic or an
		// accelerator would not match.
		for (MenuItem item : menu.getItems()) {
			if (text.equals(item.getText())) {
				return item;
			}
		}
		// Throwing AssertionError fails the test and names the menu item that was missing.
		throw new AssertionError("no menu item " + text); //$NON-NLS-1$
	}
}
