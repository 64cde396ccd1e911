/*
 * A check-box action that tells a ConnectionsContentProvider whether to show connection provider
 * nodes, based on the action's checked state when it runs.
 */
package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.connections.ConnectionsImages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

class ShowProvidersAction extends Action {
	
	static final String COPYRIGHT =
		"Licensed Materials - Property of IBM " +  //$NON-NLS-1$
		"5655EX1 " + //$NON-NLS-1$
		"(c) Copyright IBM Corp. 2014 " + //$NON-NLS-1$
		"All Rights Reserved. " + //$NON-NLS-1$
		"US Government Users Restricted Rights - " + //$NON-NLS-1$
		"Use, duplication or disclosure restricted by " + //$NON-NLS-1$
		"GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private ConnectionsContentProvider contentProvider;

	ShowProvidersAction(ConnectionsContentProvider contentProvider){
		super(Messages.ConnectionsViewPart_Show_Sources, AS_CHECK_BOX);
		this.contentProvider = contentProvider;
	}

	@Override
	public void run() {
		// JFace flips a check-box action's state before calling run, so isChecked gives the new
		// state.
		contentProvider.setShowProviders(isChecked());
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		// Looks the descriptor up on each call rather than storing it in the action.
		return ConnectionsImages.getImageDescriptor("CONNECTION_PROVIDER"); //$NON-NLS-1$
	}


}
