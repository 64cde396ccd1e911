/*
 * Label decorator for credentials that appends the user id in brackets to the text and leaves the
 * image as it is. It keeps no listeners and reports no property as affecting labels, so no
 * property change asks for a relabel.
 */
package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.comm.CredentialsConfiguration;

import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class CredentialsLabelDecorator implements ILabelDecorator {

	static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor " +
	"5655EX1 " +
	"(c) Copyright Sample Vendor 2012, 2013 All Rights Reserved. US Government Users " +
	"Restricted Rights - Use, duplication or disclosure restricted by GSA " +
	"ADP Schedule Contract with Sample Vendor";

	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	/**
	 * Each element must be a CredentialsConfiguration, or the cast throws. For example, text
	 * "Prod" with user id "ADMIN" gives "Prod [ADMIN]", and a null user id is written as "null"
	 * inside the brackets.
	 */
	public String decorateText(String text, Object element) {
		CredentialsConfiguration configuration = (CredentialsConfiguration) element;
		StringBuffer buffer = new StringBuffer();
		buffer.append(text);
		buffer.append(" ["); //$NON-NLS-1$
		buffer.append(configuration.getUserID());
		buffer.append("]"); //$NON-NLS-1$
		return buffer.toString();
	}

	public Image decorateImage(Image image, Object element) {
		return image;
	}
}
