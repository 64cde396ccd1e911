/*
 * Indexes the contributions to the connections plug-in's connectable extension point by category
 * ID once, when the registry is constructed. loadConnectable then instantiates the class named by
 * the element for a category. It returns null when the category is unregistered or instantiation
 * fails.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.comm.IConnectable;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public class ConnectablesRegistry {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2014 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	private static Debug debug = new Debug(ConnectablesRegistry.class);
	
	/**
	 * Keyed by categoryId; a later element with the same ID replaces an earlier one.
	 */
	private Map<String, IConfigurationElement> connectableElements;
	
	public ConnectablesRegistry() {
		connectableElements = new HashMap<String, IConfigurationElement>();
		registerConnectables();
	}
	
	private void registerConnectables() {
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.cics.core.connections", "connectable"); //$NON-NLS-1$ //$NON-NLS-2$
		IExtension[] extensions = point.getExtensions();

		for (IExtension extension : extensions) {
			readExtension(extension);
		}
	}

	private void readExtension(IExtension extension) {
		IConfigurationElement[] configurationElements = extension.getConfigurationElements();
		for (IConfigurationElement configurationElement : configurationElements) {
			readConfigurationElement(configurationElement);
		}
	}

	private void readConfigurationElement(IConfigurationElement configurationElement) {
		// Elements with any other name are ignored.
		if (configurationElement.getName().equals("connectable")) {
			String categoryId = configurationElement.getAttribute("categoryId");
			if (categoryId!=null){
				connectableElements.put(categoryId, configurationElement);
			} else {
				// An element without a categoryId cannot be looked up, so it is logged with its
				// contributor and skipped.
				debug.warning("registerConnectables", "Category ID was null "+configurationElement.getContributor().getName());
			}
		}
	}
	
	public IConnectable loadConnectable(String connectionCategoryId){
		IConfigurationElement connectableElement = connectableElements.get(connectionCategoryId);
		if(connectableElement != null){
			try {
				// Each call creates a new instance from the element's class attribute.
				return (IConnectable) connectableElement.createExecutableExtension("class");
			} catch (CoreException e) {
				// The failure is logged, and the method falls through to return null.
				debug.error("loadConnectable", "failed loading connectable for category '"+connectionCategoryId+"'", e);
			}
		}
		return null;
	}
}
