package com.ibm.cics.core.connections.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.TestPlatform;
import com.ibm.cics.core.connections.TestWorkbench;
import com.ibm.cics.core.connections.internal.views.ConnectionsTreeAndButtonsComposite;
import com.ibm.cics.core.connections.internal.views.HostConnectionsView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * V4 and V7: the connection dialog, opened by the user interface service in a running workbench and
 * answered through its widgets, saves to the local provider, and the connections view lists the result.
 */
class EditConnectionDialogTest {

	static final String TYPE = "com.ibm.cics.core.comm.standin.password"; //$NON-NLS-1$

	private final List<String> profiles = new ArrayList<>();

	/** What went wrong inside the dialog's own event loop, which would otherwise only be logged. */
	private Throwable failure;

	@AfterEach
	void removeProfiles() throws Exception {
		TestPlatform.start();
		for (String id : profiles) {
			ConnectionProviderRegistry.getDefault().getLocalConnectionProvider().removeConfiguration(id);
		}
	}

	/** V4: a new connection typed into the dialog is saved and listed. */
	@Test
	void newConnectionIsSavedAndListed() throws Exception {
		TestWorkbench.run(window -> {
			window.getActivePage().showView(HostConnectionsView.ID);
			answer(dialog -> {
				Button save = button(dialog, Messages.ConnectionDialog_save_and_close);
				assertFalse(save.isEnabled(), "nothing typed yet"); //$NON-NLS-1$
				field(dialog, Messages.ConnectionPreferencePage_name).setText("V4 system"); //$NON-NLS-1$
				field(dialog, Messages.ConnectionPreferencePage_host).setText("v4.example.org"); //$NON-NLS-1$
				field(dialog, Messages.ConnectionPreferencePage_port).setText("1490"); //$NON-NLS-1$
				assertTrue(save.isEnabled());
				press(save);
			});
			ConnectionParameters saved = ConnectionsPlugin.getDefault().getConnectionUserInterfaceService().createConnectionConfiguration(TYPE);
			rethrow();
			assertNotNull(saved, "the dialog returns what it saved"); //$NON-NLS-1$
			profiles.add(saved.getId());
			assertEquals("v4.example.org", ConnectionProviderRegistry.getDefault().getLocalConnectionProvider().getConnection(saved.getId()).getAttribute("host")); //$NON-NLS-1$ //$NON-NLS-2$

			// The view expands and reveals the new profile itself. Expanding here on every try would
			// keep GTK events pending, and SWT runs the view's queued update only when none are.
			TreeViewer viewer = TestWorkbench.find(window.getShell(), ConnectionsTreeAndButtonsComposite.class, c -> true).getTreeViewer();
			assertTrue(TestWorkbench.waitFor(() -> {
				TreeItem item = item(viewer.getTree().getItems(), saved.getId());
				return item != null && item.getText().startsWith("V4 system"); //$NON-NLS-1$
			}), "the connections view lists the new connection"); //$NON-NLS-1$
		});
	}

	/** V7: an edit is saved; a bad port is refused with its message. */
	@Test
	void editIsSavedAndBadPortRefused() throws Exception {
		TestWorkbench.run(window -> {
			WritableConnectionProvider local = ConnectionProviderRegistry.getDefault().getLocalConnectionProvider();
			String id = local.createConnectionParameters("V7 system", TYPE, Map.of("host", "old.example.org", "port", "1490")).getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			profiles.add(id);
			answer(dialog -> {
				EditConnectionDialog editor = (EditConnectionDialog) dialog.getData();
				Button save = button(dialog, Messages.ConnectionDialog_save_and_close);
				assertTrue(save.isEnabled());
				assertEquals("old.example.org", field(dialog, Messages.ConnectionPreferencePage_host).getText()); //$NON-NLS-1$

				field(dialog, Messages.ConnectionPreferencePage_port).setText("14x0"); //$NON-NLS-1$
				assertFalse(save.isEnabled());
				assertEquals(NLS.bind(Messages.ConnectionPreferencePage_IZE0401E_invalidPort, "14x0"), editor.getErrorMessage()); //$NON-NLS-1$

				field(dialog, Messages.ConnectionPreferencePage_port).setText("1491"); //$NON-NLS-1$
				field(dialog, Messages.ConnectionPreferencePage_host).setText("new.example.org"); //$NON-NLS-1$
				assertNull(editor.getErrorMessage());
				press(save);
			});
			ConnectionsPlugin.getDefault().getConnectionUserInterfaceService().editConnectionParameters(id);
			rethrow();

			ConnectionProfile edited = ConnectionsPlugin.getDefault().getConnectionManager().getConnectionProfile(id);
			assertEquals("new.example.org", edited.getAttribute("host")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("1491", edited.getAttribute("port")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("new.example.org", local.getConnection(id).getAttribute("host")); //$NON-NLS-1$ //$NON-NLS-2$
		});
	}

	/** V7: a connection that shares its name with another (an import keeps duplicates) can still be edited. */
	@Test
	void sharedNameCanBeEdited() throws Exception {
		TestWorkbench.run(window -> {
			WritableConnectionProvider local = ConnectionProviderRegistry.getDefault().getLocalConnectionProvider();
			Map<String, String> attributes = Map.of("host", "twin.example.org", "port", "1490"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			String id = local.createConnectionParameters("V7 twin", TYPE, attributes).getId(); //$NON-NLS-1$
			profiles.add(id);
			profiles.add(local.createConnectionParameters("V7 twin", TYPE, attributes).getId()); //$NON-NLS-1$
			answer(dialog -> {
				field(dialog, Messages.ConnectionPreferencePage_port).setText("1491"); //$NON-NLS-1$
				assertNull(((EditConnectionDialog) dialog.getData()).getErrorMessage());
				press(button(dialog, Messages.ConnectionDialog_save_and_close));
			});
			ConnectionsPlugin.getDefault().getConnectionUserInterfaceService().editConnectionParameters(id);
			rethrow();
			assertEquals("1491", local.getConnection(id).getAttribute("port")); //$NON-NLS-1$ //$NON-NLS-2$
		});
	}

	/** V7: Undo in the connections view undoes the last edit made through the dialog. */
	@Test
	void editIsUndoneInView() throws Exception {
		TestWorkbench.run(window -> {
			WritableConnectionProvider local = ConnectionProviderRegistry.getDefault().getLocalConnectionProvider();
			String id = local.createConnectionParameters("V7 undone", TYPE, Map.of("host", "undo.example.org", "port", "1490")).getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			profiles.add(id);
			IViewPart view = window.getActivePage().showView(HostConnectionsView.ID);
			answer(dialog -> {
				field(dialog, Messages.ConnectionPreferencePage_port).setText("1491"); //$NON-NLS-1$
				press(button(dialog, Messages.ConnectionDialog_save_and_close));
			});
			ConnectionsPlugin.getDefault().getConnectionUserInterfaceService().editConnectionParameters(id);
			rethrow();
			assertEquals("1491", local.getConnection(id).getAttribute("port")); //$NON-NLS-1$ //$NON-NLS-2$

			view.getViewSite().getActionBars().getGlobalActionHandler(ActionFactory.UNDO.getId()).run();
			assertEquals("1490", local.getConnection(id).getAttribute("port")); //$NON-NLS-1$ //$NON-NLS-2$
		});
	}

	/** V7: editing by an id that no connection has opens the connections view instead. */
	@Test
	void unknownIdOpensView() throws Exception {
		TestWorkbench.run(window -> {
			ConnectionsPlugin.getDefault().getConnectionUserInterfaceService().editConnectionParameters("no.such.id"); //$NON-NLS-1$
			assertNotNull(window.getActivePage().findView(HostConnectionsView.ID));
		});
	}

	interface Answer {
		void run(Shell dialog) throws Exception;
	}

	/**
	 * Answers the connection dialog once it is open. A failure closes the dialog and is kept for
	 * {@link #rethrow()}.
	 */
	private void answer(Answer answer) {
		Display display = Display.getCurrent();
		display.asyncExec(new Runnable() {
			int tries;

			@Override
			public void run() {
				Shell dialog = null;
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof EditConnectionDialog) {
						dialog = shell;
					}
				}
				if (dialog == null && tries++ < 100) {
					display.timerExec(100, this);
					return;
				}
				try {
					assertNotNull(dialog, "the connection dialog opens"); //$NON-NLS-1$
					answer.run(dialog);
				} catch (Throwable t) {
					failure = t;
					if (dialog != null && !dialog.isDisposed()) {
						((EditConnectionDialog) dialog.getData()).close();
					}
				}
			}
		});
	}

	private void rethrow() throws Exception {
		if (failure instanceof Exception) {
			throw (Exception) failure;
		} else if (failure != null) {
			throw (Error) failure;
		}
	}

	private static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The text field that follows the label with the given text. */
	private static Text field(Composite composite, String label) {
		Label found = TestWorkbench.find(composite, Label.class, l -> label.equals(l.getText()));
		Control[] siblings = found.getParent().getChildren();
		for (int i = 0; i < siblings.length - 1; i++) {
			if (siblings[i] == found) {
				return (Text) siblings[i + 1];
			}
		}
		return null;
	}

	private static Button button(Composite composite, String text) {
		return TestWorkbench.find(composite, Button.class, b -> text.equals(b.getText()));
	}

	private static TreeItem item(TreeItem[] items, String profileId) {
		for (TreeItem item : items) {
			if (item.getData() instanceof ConnectionProfile && profileId.equals(((ConnectionProfile) item.getData()).getId())) {
				return item;
			}
			TreeItem found = item(item.getItems(), profileId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
