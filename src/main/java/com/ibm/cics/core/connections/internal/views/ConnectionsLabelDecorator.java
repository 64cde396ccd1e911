/*
 * Builds the label text and overlay images for the connections tree, including the
 * provider-descriptor nodes made by the content provider. Profiles get their credentials name and
 * a default marker. Categories, descriptors and provider-descriptor nodes get a count of profiles,
 * and categories also get the active profile's name and a connection-state overlay read from the
 * observable map. A listener on the default connection service fires label changes for the old and
 * new default profiles so the viewer redraws them. Dispose stops that listener and frees the
 * cached images.
 */
package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.IConnectionManager;
import com.ibm.cics.core.connections.IConnectionState;
import com.ibm.cics.core.connections.internal.DefaultConnectionService;
import com.ibm.cics.eclipse.common.ui.QueryCompositeImageDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Provides the label decorations for items in the view.
 * 
 */
public class ConnectionsLabelDecorator extends ObservableMapLabelProvider implements ILabelDecorator {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. (c) Copyright Example Corp. 2012, 2015 All Rights Reserved.";

	/**
	 * Keyed by category, this holds the IConnectionState of the category's active connection; it
	 * is also given to the superclass so changes in it relabel elements.
	 */
	private IObservableMap activeCategoryConnection;
	/**
	 * Owns the composite images made in decorateImage, at most one per category id, and is
	 * disposed with the decorator.
	 */
	private ImageRegistry imageRegistry=new ImageRegistry();
	private DefaultConnectionService defaultConnectionService;
	private DefaultConnectionService.DefaultConnectionServiceListener listener = new DefaultConnectionService.DefaultConnectionServiceListener() {
		
		@Override
		public void event(com.ibm.cics.core.connections.internal.DefaultConnectionService.DefaultConnectionChangedEvent event) {
			final ConnectionProfile newProfile = event.getNewProfile();
			final ConnectionProfile oldProfile = event.getOldProfile();
			
			// Both profiles need redrawing, since one gains and the other loses the default
			// suffix; a null side, such as no previous default, is skipped.
			final List<ConnectionProfile> changedProfiles = new ArrayList<ConnectionProfile>();
			if (newProfile!=null) {
				changedProfiles.add(newProfile);
			}
			if (oldProfile!=null) {
				changedProfiles.add(oldProfile);
			}
			// Label change notifications touch widgets, so they run on the UI thread, and the
			// service's caller blocks until the event is handled.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					fireLabelProviderChanged(new LabelProviderChangedEvent(ConnectionsLabelDecorator.this, changedProfiles.toArray()));
				}
			});
	
		}
	};
	
	public ConnectionsLabelDecorator(IObservableMap activeCategoryConnection, DefaultConnectionService defaultConnectionService) {
		super(new IObservableMap[] { activeCategoryConnection });
		this.activeCategoryConnection = activeCategoryConnection;
		this.defaultConnectionService = defaultConnectionService;
		// The listener is paired with makeStale in dispose, so it must be registered exactly once
		// per decorator.
		defaultConnectionService.addDefaultConnectionServiceListener(listener);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		listener.makeStale();
		imageRegistry.dispose();
	} 

	/** 
	 * Add a suffix to connections that show the connection is the default. 
	 * Add a number score to categories that shows how many connections are grouped under that category. 
	 * Add the name of the active profile to a CIS connection already connected to.
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelDecorator#decorateText(java.lang.String, java.lang.Object)
	 */
	public String decorateText(String text, Object element) {
		if (element instanceof ConnectionProfile) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(text);
			ConnectionProfile configuration = (ConnectionProfile) element;
			// For example, text "Dev" with credentials named "user1" that is also the default
			// becomes "Dev [user1]" followed by the default marker in parentheses.
			CredentialsConfiguration credentials = configuration.getCredentials();
			if (credentials != null) {
				buffer.append(" [");
				if (credentials != null) {
					buffer.append(credentials.getName());
				}
				buffer.append("]");
			}
			
			if (defaultConnectionService.isDefault(configuration)) {
				buffer.append(" (");
				buffer.append(Messages.ConnectionsLabelDecorator_Default);
				buffer.append(")");
			}
			
			return buffer.toString();
		}
		if (element instanceof IConnectionCategory) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(text);
			int totalNumberOfConnections=0;
			// check number of connections and append to category name.
			IConnectionCategory category = (IConnectionCategory)element;
			// Counts are summed over every descriptor of the category from the connection
			// manager's full per-descriptor lists, not the content provider's filtered tree;
			// descriptors with 2 and 0 profiles give " (2)".
			IConnectionDescriptor[] connections = category.getConnections();
			for (IConnectionDescriptor aConnectionDescriptor : connections) {
				totalNumberOfConnections += getNumberOfConnections(aConnectionDescriptor);
			}
			appendTotal(buffer, totalNumberOfConnections);
			
			// The active profile's name comes after the count, e.g. "CICS (3) (Prod)".
			IConnectionState activeConnection = (IConnectionState) activeCategoryConnection.get(category);
			// append name of active connection
			if (activeConnection!=null) {
				ConnectionProfile connectionProfile = activeConnection.getConnectionProfile();
				if (connectionProfile!=null) {
					buffer.append(" (" + connectionProfile.getName() + ")"); //$NON-NLS-1$
				}				
			}
			return buffer.toString();
		}
		if (element instanceof IConnectionDescriptor) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(text);
			final IConnectionDescriptor aConnectionDescriptor = (IConnectionDescriptor) element;
			int numberOfConnectionsForDescriptor = getNumberOfConnections(aConnectionDescriptor);
			appendTotal(buffer, numberOfConnectionsForDescriptor);
			return buffer.toString();
		}
		if (element instanceof ConnectionsContentProvider.ConnectionProviderDescriptorNode) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(text);
			ConnectionsContentProvider.ConnectionProviderDescriptorNode descriptorNode = (ConnectionsContentProvider.ConnectionProviderDescriptorNode) element;
			// This count comes from the content provider's provider-to-descriptor map, so it
			// covers only that provider's profiles for this descriptor.
			appendTotal(buffer, descriptorNode.getConnectionProfiles().size());
			return buffer.toString();
		}
		return text;
	}

	private void appendTotal(StringBuffer buffer, int numberOfConnections) {
		// A count of zero adds nothing, so empty groups show only their name.
		if (numberOfConnections>0) {
			buffer.append(" ("); //$NON-NLS-1$
			buffer.append(String.valueOf(numberOfConnections));
			buffer.append(")"); //$NON-NLS-1$
		}
	}

	private int getNumberOfConnections(IConnectionDescriptor aConnectionDescriptor) {
		// The manager is fetched from the plugin on each call, and a descriptor with no entry
		// counts as zero.
		IConnectionManager connectionManager = ConnectionsPlugin.getDefault().getConnectionService().getConnectionManager();
		Map<IConnectionDescriptor, List<ConnectionProfile>> configurationsByDescriptor = connectionManager.getConnectionProfilesByDescriptor();
		List<ConnectionProfile> list = configurationsByDescriptor.get(aConnectionDescriptor);
		return (list!=null ? list.size():0);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelDecorator#isLabelProperty(java.lang.Object, java.lang.String)
	 */
	public boolean isLabelProperty(Object element, String property) {
		// No property change alone forces a relabel; updates arrive through the default-service
		// listener and the observable map instead.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelDecorator#decorateImage(org.eclipse.swt.graphics.Image, java.lang.Object)
	 */
	public Image decorateImage(Image image, Object element) {
		if (element instanceof IConnectionCategory){
			// Decorate the image with a state overlay
			Image connectImage;

			// A category with no entry in the active map gets the disconnected overlay.
			IConnectionState connState = (IConnectionState) activeCategoryConnection.get(element);
			if(connState != null){
				connectImage = connState.getOverlayImage();
			}else{
				connectImage = ConnectionsImages.getImage("DISCONNECTED_OVERLAY");
			}

			QueryCompositeImageDescriptor qcid = new QueryCompositeImageDescriptor(image, connectImage, IDecoration.BOTTOM_RIGHT);
			Image newImage = qcid.createImage();
			// refresh image registry for this category
			String id = ((IConnectionCategory) element).getId();
			// ImageRegistry.remove disposes the previous composite for this id and put rejects an
			// existing key, so removing first keeps only the latest image allocated per category.
			imageRegistry.remove(id);
			imageRegistry.put(id, newImage);
			return newImage;
		}else{
			// Returning null tells the decorating framework to keep the undecorated image.
			return null;
		}
	}
}
