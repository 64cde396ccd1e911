/*
 * Drives the status-line trim widget (ConnectionStatus) in a running workbench. With no current
 * category, its menu holds only the Manage entry. After a profile connects and a view that names
 * the category is activated, the trim follows that category and shows the profile's name. Next, a
 * profile of a second category connects, and it disconnects while the trim shows the first
 * category. After switching back, its menu item must not carry a ConnectedState. The finally block
 * disconnects both categories, removes both profiles and the login, and stops the host.
 */
package com.ibm.cics.core.connections.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.standin.StandInHost;
import com.ibm.cics.core.connections.IConnectionState;
import com.ibm.cics.core.connections.TestPlatform;
import com.ibm.cics.core.connections.TestWorkbench;
import com.ibm.cics.core.connections.internal.views.HostConnectionsView;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.part.ViewPart;
import org.junit.jupiter.api.Test;

/**
 * T1 with T2: the trim widget in the workbench's status line shows the state of the category the active part names.
 * T4: where nothing names a category, its drop-down menu offers only Manage; a connection of another category that
 * ends is not marked connected in the menu.
 */
class ConnectionTrimWidgetTest {

	/**
	 * Shares ConnectionServiceTest's category, so that the expected category of TYPE is defined in
	 * one place.
	 */
	static final String CATEGORY = ConnectionServiceTest.CATEGORY;

	@Test
	void trimShowsTheActiveCategorysState() throws Exception {
		StandInHost host = new StandInHost();
		host.addUser("T1USER", "t1secret"); //$NON-NLS-1$ //$NON-NLS-2$
		int port = host.listen(InetAddress.getLoopbackAddress(), 0);
		InternalConnectionsPlugin plugin = (InternalConnectionsPlugin) TestPlatform.start();
		CredentialsConfiguration login = CredentialsConfiguration.createCredentialsConfigurationWithNewId("T1 login", "T1USER", "t1secret".toCharArray(), false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		plugin.getCredentialsManager().update(login, true);
		WritableConnectionProvider local = plugin.getConnectionProviderRegistry().getLocalConnectionProvider();
		String profileId = local.createConnectionParameters("T1 system", ConnectionServiceTest.TYPE, //$NON-NLS-1$
				Map.of("host", "127.0.0.1", "port", String.valueOf(port), "ssl_confirmed", "true")).getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		plugin.getConnectionCredentialsManager().associate(profileId, login.getID());
		// The secondary profile uses the other test's type so that it falls under a second
		// category, but it reaches the same host with the same login.
		String secondaryId = local.createConnectionParameters("T4 secondary", ConnectDialogsTest.SECONDARY_TYPE, //$NON-NLS-1$
				Map.of("host", "127.0.0.1", "port", String.valueOf(port), "ssl_confirmed", "true")).getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		plugin.getConnectionCredentialsManager().associate(secondaryId, login.getID());
		try {
			TestWorkbench.run(window -> {
				// The trim is found by polling, because it may appear in the status line only
				// after the window opens.
				assertTrue(TestWorkbench.waitFor(() -> TestWorkbench.find(window.getShell(), ConnectionStatus.class, status -> true) != null),
						"the trim widget in the status line"); //$NON-NLS-1$
				ConnectionStatus trim = TestWorkbench.find(window.getShell(), ConnectionStatus.class, status -> true);
				Hyperlink name = TestWorkbench.find(trim, Hyperlink.class, link -> true);
				// With the current category cleared, fillConnectionsMenu adds only the Manage
				// item, so the count is 1.
				plugin.getActiveConnectionCategoryService().setCurrentCategory(null);
				Menu menu = new Menu(window.getShell(), SWT.POP_UP);
				// The menu is filled into a throwaway pop-up and disposed after checking.
				trim.controller.fillConnectionsMenu(menu);
				assertEquals(1, menu.getItemCount());
				assertEquals(Messages.ManageConnections_dsc, menu.getItem(0).getText());
				menu.dispose();

				plugin.getConnectionService().connect(profileId);
				IWorkbenchPage page = window.getActivePage();
				ViewPart view = (ViewPart) page.showView(HostConnectionsView.ID);
				// The part property with the IConnectionCategory class name as its key is how the
				// view names its category.
				view.setPartProperty(IConnectionCategory.class.getName(), CATEGORY);
				IWorkbenchPart other = page.getViewReferences()[0].getPart(true);
				// Activates some other view first, taking the second view reference if the first
				// is this view, so that re-activating the view counts as an activation change. At
				// least two views must be open.
				page.activate(other != view ? other : page.getViewReferences()[1].getPart(true));
				page.activate(view);

				// The category source updates after activation, so the test polls until it reports
				// CATEGORY.
				assertTrue(TestWorkbench.waitFor(() -> CATEGORY.equals(ConnectionTrimWidgetCategorySource.getActiveConnectionCategory())));
				assertEquals(CATEGORY, plugin.getActiveConnectionCategoryService().getActiveConnectionCategory());
				assertTrue(plugin.getConnectionService().getConnectionState(CATEGORY) instanceof ConnectedState);
				// The hyperlink shows the connected profile's name, and its current text is the
				// failure message.
				assertTrue(TestWorkbench.waitFor(() -> "T1 system".equals(name.getText())), name.getText()); //$NON-NLS-1$

				// T4: a connection that ends while the trim shows another category is not marked connected in its menu
				plugin.getActiveConnectionCategoryService().setCurrentCategory(ConnectDialogsTest.SECONDARY);
				// The secondary category is current while its profile connects.
				plugin.getConnectionService().connect(secondaryId);
				plugin.getActiveConnectionCategoryService().setCurrentCategory(CATEGORY);
				// The secondary connection ends while the trim shows CATEGORY, which is the case
				// T4 covers.
				plugin.getConnectionService().disconnect(ConnectDialogsTest.SECONDARY);
				// Switching back and rebuilding the menu shows the state the menu holds for the
				// secondary profile after its disconnect.
				plugin.getActiveConnectionCategoryService().setCurrentCategory(ConnectDialogsTest.SECONDARY);
				menu = new Menu(window.getShell(), SWT.POP_UP);
				trim.controller.fillConnectionsMenu(menu);
				// get() throws if no menu item is labelled with the secondary profile's name, so
				// the item must be listed.
				MenuItem item = Arrays.stream(menu.getItems()).filter(i -> "T4 secondary".equals(i.getText())).findFirst().get(); //$NON-NLS-1$
				// Each menu item keeps its connection state as data under the IConnectionState
				// class name.
				assertFalse(item.getData(IConnectionState.class.getName()) instanceof ConnectedState);
				menu.dispose();
			});
		} finally {
			// The body can fail before connecting, so disconnect runs only if the category is
			// still connected.
			if (plugin.getConnectionService().getConnectable(CATEGORY).isConnected()) {
				plugin.getConnectionService().disconnect(CATEGORY);
			}
			// The secondary category is closed whatever state the body left it in.
			plugin.getConnectionService().forceImmediateDisconnection(ConnectDialogsTest.SECONDARY, false);
			local.removeConfiguration(profileId);
			local.removeConfiguration(secondaryId);
			plugin.getCredentialsManager().remove(login.getID());
			host.stop();
		}
	}
}
