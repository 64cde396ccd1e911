package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.comm.ConnectionConfiguration;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.IConnectionProvider;
import com.ibm.cics.core.connections.IConnectionState;
import com.ibm.cics.core.connections.internal.ExplorerConnectionProvider;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

/**
 * Plain text and image of the elements of the connections tree: categories, connection types,
 * connection profiles, connection sources and the connection types under a source. The
 * credentials, default and count suffixes and the state overlays are added by
 * {@link ConnectionsLabelDecorator}, so they are not repeated here. Other elements get their
 * toString and no image.
 */
public class ConnectionsLabelProvider extends CellLabelProvider implements ILabelProvider {

	@Override
	public Image getImage(Object element) {
		if (element instanceof IConnectionCategory) {
			return ConnectionsImages.getImage((IConnectionCategory) element);
		}
		if (element instanceof IConnectionDescriptor) {
			return ConnectionsImages.getImage((IConnectionDescriptor) element);
		}
		if (element instanceof ConnectionsContentProvider.ConnectionProviderDescriptorNode) {
			return ConnectionsImages.getImage(((ConnectionsContentProvider.ConnectionProviderDescriptorNode) element).getConnectionDescriptor());
		}
		if (element instanceof ConnectionProfile) {
			// The profile shows its own state (connected, connecting, failed, or disconnected with
			// or without the secure hint). The tree is refreshed on every connection service event.
			IConnectionState state = ConnectionsPlugin.getDefault().getConnectionService().getConnectionState((ConnectionProfile) element);
			return state.getImage();
		}
		if (element instanceof IConnectionProvider) {
			// The preset connections next to the launcher have their own image.
			if (element instanceof ExplorerConnectionProvider) {
				return ConnectionsImages.getImage(ConnectionsImages.PRESET_CONNECTIONS);
			}
			return ConnectionsImages.getImage(ConnectionsImages.CONNECTION_PROVIDER);
		}
		return null;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof IConnectionCategory) {
			return ((IConnectionCategory) element).getName();
		}
		if (element instanceof IConnectionDescriptor) {
			return ((IConnectionDescriptor) element).getName();
		}
		if (element instanceof ConnectionsContentProvider.ConnectionProviderDescriptorNode) {
			return ((ConnectionsContentProvider.ConnectionProviderDescriptorNode) element).getConnectionDescriptor().getName();
		}
		if (element instanceof ConnectionProfile) {
			return ((ConnectionProfile) element).getName();
		}
		if (element instanceof IConnectionProvider) {
			return ((IConnectionProvider) element).getDescription();
		}
		return element == null ? "" : element.toString(); //$NON-NLS-1$
	}

	/**
	 * The text the tree filter matches against. A profile adds its host, port and user ID to its
	 * name, so a connection can be found by any of them.
	 * 
	 * @param element a tree element
	 * @return the text to search, or null when there is none
	 */
	public String getDetails(Object element) {
		if (element instanceof ConnectionProfile) {
			ConnectionProfile profile = (ConnectionProfile) element;
			return profile.getName() + " " + profile.getDescription(); //$NON-NLS-1$
		}
		return getText(element);
	}

	/**
	 * The text the tree filter matches against for a connection configuration: its name, host and
	 * port.
	 * 
	 * @param configuration the configuration
	 * @return the text to search
	 */
	public String toFilterString(ConnectionConfiguration configuration) {
		return configuration.getName() + " " + configuration.getHost() + ":" + configuration.getPort(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void update(ViewerCell cell) {
		cell.setText(getText(cell.getElement()));
		cell.setImage(getImage(cell.getElement()));
	}

}
