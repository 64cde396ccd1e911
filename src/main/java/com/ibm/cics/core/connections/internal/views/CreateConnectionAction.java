/*
 * Menu action that starts creating a connection of one given descriptor type. Its label names the
 * descriptor, its image comes from the descriptor's category, and running it passes the descriptor
 * id to the connection user interface service.
 */
package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.ConnectionsPlugin;

import java.text.MessageFormat;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class CreateConnectionAction extends Action {
	static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor " +
			"5655EX1 " +
			"(c) Copyright Sample Vendor 2012, 2013 All Rights Reserved. US Government Users " +
			"Restricted Rights - Use, duplication or disclosure restricted by GSA " +
			"ADP Schedule Contract with Sample Vendor";

	IConnectionDescriptor connectionDescriptor;

	private IConnectionCategory connectionCategory;
	
	public CreateConnectionAction(IConnectionDescriptor aConnectionDescriptor) {
		super();
		connectionDescriptor = aConnectionDescriptor;
		// The category is read once here, so a null descriptor throws at construction.
		connectionCategory = connectionDescriptor.getCategory();
	}

	/**
	 * The text is built on every call instead of being set once. It puts the descriptor's name
	 * into the message pattern, or uses the plain prompt when there is no descriptor.
	 */
	public String getText() {
		final String text;
		if (connectionDescriptor == null) {
			text = Messages.ConnectionsViewPart_New_prompt;
		} else {
			text = MessageFormat.format(Messages.ConnectionsViewPart_New_prompt_with_short_name, connectionDescriptor.getName());
		}
		return text;
	}
	
	public ImageDescriptor getImageDescriptor() {
		return ConnectionsImages.getCreateConnectionImageDescriptor(connectionCategory);
	}

	/**
	 * A single id is passed, so the service is offered only this descriptor type.
	 */
	public void run() {
		ConnectionsPlugin.getDefault().getConnectionUserInterfaceService().createConnectionConfiguration(connectionDescriptor.getId());
	}
}
