package com.ibm.cics.core.connections.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.ConnectionParameters;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.TestPlatform;
import com.ibm.cics.core.connections.internal.views.ConnectionsLabelProvider;

import java.util.Map;

import org.eclipse.jface.window.Window;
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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * V4 and V7: the connection dialog, driven through its widgets, saves to the local provider and the
 * connection manager lists the result.
 */
class EditConnectionDialogTest {

	private ConnectionsPlugin plugin;
	private Shell parent;

	@BeforeEach
	void start() throws Exception {
		plugin = TestPlatform.start();
		parent = new Shell(Display.getDefault());
	}

	@AfterEach
	void close() {
		parent.dispose();
	}

	/** V4: a new connection typed into the dialog is saved and listed. */
	@Test
	void newConnectionIsSavedAndListed() {
		IConnectionDescriptor descriptor = ConnectionRegistry.getConnectionRegistry().getConnections()[0];
		EditConnectionDialog dialog = EditConnectionDialog.createNew(parent, descriptor);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		Button save = button(shell, Messages.ConnectionDialog_save_and_close);
		assertFalse(save.isEnabled(), "nothing typed yet");

		field(shell, Messages.ConnectionPreferencePage_name).setText("V4 system");
		field(shell, Messages.ConnectionPreferencePage_host).setText("v4.example.org");
		field(shell, Messages.ConnectionPreferencePage_port).setText("1490");
		assertTrue(save.isEnabled(), dialog.getErrorMessage());
		press(save);

		assertEquals(Window.OK, dialog.getReturnCode());
		ConnectionParameters saved = dialog.getConnectionConfiguration();
		assertEquals("v4.example.org", saved.getAttribute("host"));
		ConnectionProfile listed = plugin.getConnectionManager().getConnectionProfile(saved.getId());
		assertNotNull(listed, "listed by the connection manager");
		assertEquals(descriptor, listed.getConnectionDescriptor());
		assertEquals("1490", listed.getAttribute("port"));
		assertEquals("V4 system", new ConnectionsLabelProvider().getText(listed));
		assertNotNull(ConnectionProviderRegistry.getDefault().getLocalConnectionProvider().getConnection(saved.getId()));
		ConnectionProviderRegistry.getDefault().getLocalConnectionProvider().removeConfiguration(saved.getId());
	}

	/** V7: an edit is saved; a bad port is refused with its message. */
	@Test
	void editIsSavedAndBadPortRefused() {
		IConnectionDescriptor descriptor = ConnectionRegistry.getConnectionRegistry().getConnections()[0];
		WritableConnectionProvider local = ConnectionProviderRegistry.getDefault().getLocalConnectionProvider();
		String id = local.createConnectionParameters("V7 system", descriptor.getId(), Map.of("host", "old.example.org", "port", "1490")).getId(); //$NON-NLS-1$
		ConnectionProfile profile = plugin.getConnectionManager().getConnectionProfile(id);

		EditConnectionDialog dialog = EditConnectionDialog.editExisting(parent, profile, false);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		Button save = button(shell, Messages.ConnectionDialog_save_and_close);
		assertTrue(save.isEnabled(), dialog.getErrorMessage());
		assertEquals("old.example.org", field(shell, Messages.ConnectionPreferencePage_host).getText());

		field(shell, Messages.ConnectionPreferencePage_port).setText("14x0");
		assertFalse(save.isEnabled());
		assertEquals(NLS.bind(Messages.ConnectionPreferencePage_IZE0401E_invalidPort, "14x0"), dialog.getErrorMessage());

		field(shell, Messages.ConnectionPreferencePage_port).setText("1491");
		field(shell, Messages.ConnectionPreferencePage_host).setText("new.example.org");
		assertNull(dialog.getErrorMessage());
		press(save);

		ConnectionProfile edited = plugin.getConnectionManager().getConnectionProfile(id);
		assertEquals("new.example.org", edited.getAttribute("host"));
		assertEquals("1491", edited.getAttribute("port"));
		assertEquals("new.example.org", local.getConnection(id).getAttribute("host"));
		local.removeConfiguration(id);
	}

	private static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The text field that follows the label with the given text. */
	private static Text field(Composite composite, String label) {
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Label && label.equals(((Label) children[i]).getText())) {
				return (Text) children[i + 1];
			}
			if (children[i] instanceof Composite) {
				Text found = field((Composite) children[i], label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Button button(Composite composite, String text) {
		for (Control child : composite.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText())) {
				return (Button) child;
			}
			if (child instanceof Composite) {
				Button found = button((Composite) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
