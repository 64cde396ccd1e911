/*
 * Supplies the name and status icon for credential entries in JFace viewers, serving both as a
 * cell label provider and as a plain label provider. getImage turns each CredentialsConfiguration
 * into an image key through getConnectionImageString and looks the image up in ConnectionsImages,
 * and update puts both text and image on a cell. One static credentials manager, shared by all
 * instances, answers whether a credential was authenticated in this session. refreshLabels sends a
 * change event to registered listeners on the UI thread so viewers can redraw.
 */
package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.ICredentialsManager;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class CredentialsLabelProvider extends CellLabelProvider implements
		ILabelProvider {

	static final String COPYRIGHT =
		"Licensed Materials - Property of IBM " +  //$NON-NLS-1$
		"5655EX1 " + //$NON-NLS-1$
		"(c) Copyright IBM Corp. 2012, 2013 " + //$NON-NLS-1$
		"All Rights Reserved. " + //$NON-NLS-1$
		"US Government Users Restricted Rights - " + //$NON-NLS-1$
		"Use, duplication or disclosure restricted by " + //$NON-NLS-1$
		"GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * Fetched once when the class loads, so the plugin's default instance must exist before this
	 * class is first used.
	 */
	private static ICredentialsManager credentialsManager = ConnectionsPlugin.getDefault().getCredentialsManager();

	/**
	 * @param config the credentials to describe
	 * @return a string identifying the image with which the credentials should be decorated
	 */
	String getConnectionImageString(CredentialsConfiguration config) {
		// Queried on every call, even for certificate and one-time-password credentials whose key
		// does not depend on it.
		final boolean authenticatedInthisSession = credentialsManager.isAuthenticatedInthisSession(config.getID());
		// Order of checks decides the key: certificate type first, then one-time password, then
		// session state, so an authenticated one-time-password credential still gets
		// CREDENTIAL_MFA rather than ACTIVE_CREDENTIAL.
		if (config.isCertificateCredential())
		{
			// Only an exact SOURCE_CARD source gives the card key; any other certificate source
			// gives CREDENTIAL_CERT.
			if (config.getCertificate().getSource().equals("SOURCE_CARD")) //$NON-NLS-1$
				return "CREDENTIAL_CARD"; //$NON-NLS-1$
			else
				return "CREDENTIAL_CERT"; //$NON-NLS-1$
		}
		else if (config.isOneTimePassword())
		{
			return "CREDENTIAL_MFA"; //$NON-NLS-1$
		}
		else if (authenticatedInthisSession)
		{
			return "ACTIVE_CREDENTIAL"; //$NON-NLS-1$
		}
		else
		{
			return "CREDENTIAL"; //$NON-NLS-1$
		}
	}

	@Override
	public Image getImage(Object element) {
		// The cast assumes the viewer only holds CredentialsConfiguration elements; any other
		// element throws ClassCastException.
		CredentialsConfiguration credentialsConfiguration = (CredentialsConfiguration) element;
		return ConnectionsImages.getImage(getConnectionImageString(credentialsConfiguration));
	}

	@Override
	public String getText(Object element) {
		CredentialsConfiguration credentialsConfiguration = (CredentialsConfiguration) element;
		StringBuffer sb = new StringBuffer();
		sb.append(credentialsConfiguration.getName());
		return sb.toString();
	}

	/**
	 * Notify the {@link ILabelProviderListener}s of the change via the UI thread.
	 */
	public void refreshLabels(){
		// asyncExec queues the notification and returns at once, so this can be called from a
		// non-UI thread and listeners run later.
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				for(Object listener : getListeners()){
					ILabelProviderListener labelProviderListener = (ILabelProviderListener) listener;
					// The event names only this provider as its source and lists no elements,
					// which JFace treats as all labels being out of date.
					labelProviderListener.labelProviderChanged(new LabelProviderChangedEvent(CredentialsLabelProvider.this));
				}
			}
		});
	}

	@Override
	public void update(ViewerCell cell) {
		cell.setText(getText(cell.getElement()));
		cell.setImage(getImage(cell.getElement()));
	}

}
