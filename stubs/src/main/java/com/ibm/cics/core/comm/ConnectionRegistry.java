/* Stand-in for com.ibm.cics.core.comm (not the real product code): the registry of connection categories and types. */
package com.ibm.cics.core.comm;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

import com.ibm.cics.core.comm.internal.ConnectionCategory;
import com.ibm.cics.core.comm.internal.ConnectionDescriptor;

/**
 * All connection categories and connection types, read once from the extension point
 * <code>com.ibm.cics.core.comm.connections</code>. There is one object per id, and a type's
 * {@link IConnectionDescriptor#getCategory()} is the same object that this registry returns for
 * the category id.
 */
public class ConnectionRegistry {

	private static final String EXTENSION_POINT = "connections"; //$NON-NLS-1$

	private static final Logger LOGGER = Logger.getLogger(ConnectionRegistry.class.getName());

	private static ConnectionRegistry registry;

	private final Map<String, ConnectionCategory> categories = new LinkedHashMap<String, ConnectionCategory>();
	private final Map<String, ConnectionDescriptor> connections = new LinkedHashMap<String, ConnectionDescriptor>();

	/**
	 * @return the registry, read from the extension registry on first use
	 */
	public static synchronized ConnectionRegistry getConnectionRegistry() {
		if (registry == null) {
			registry = new ConnectionRegistry();
		}
		return registry;
	}

	private ConnectionRegistry() {
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		if (extensionRegistry == null) {
			return;
		}
		IConfigurationElement[] elements = extensionRegistry.getConfigurationElementsFor(Activator.PLUGIN_ID, EXTENSION_POINT);
		for (IConfigurationElement element : elements) {
			if ("category".equals(element.getName())) { //$NON-NLS-1$
				String id = element.getAttribute("id"); //$NON-NLS-1$
				if (categories.containsKey(id)) {
					LOGGER.warning("Duplicate connection category " + id + " from " + element.getContributor().getName()); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					categories.put(id, new ConnectionCategory(id, element.getAttribute("name"), //$NON-NLS-1$
							element.getAttribute("abbreviatedName"), getIcon(element))); //$NON-NLS-1$
				}
			}
		}
		for (IConfigurationElement element : elements) {
			if ("connection".equals(element.getName())) { //$NON-NLS-1$
				String id = element.getAttribute("id"); //$NON-NLS-1$
				ConnectionCategory category = categories.get(element.getAttribute("categoryId")); //$NON-NLS-1$
				if (category == null) {
					LOGGER.warning("Connection type " + id + " names an unknown category " + element.getAttribute("categoryId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} else if (connections.containsKey(id)) {
					LOGGER.warning("Duplicate connection type " + id + " from " + element.getContributor().getName()); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					connections.put(id, new ConnectionDescriptor(element, category));
				}
			}
		}
	}

	private static URL getIcon(IConfigurationElement element) {
		String icon = element.getAttribute("icon"); //$NON-NLS-1$
		if (icon == null) {
			return null;
		}
		Bundle bundle = Platform.getBundle(element.getContributor().getName());
		return bundle == null ? null : FileLocator.find(bundle, new Path(icon), null);
	}

	/**
	 * @return the connection type with that id, or null
	 */
	public IConnectionDescriptor find(String typeId) {
		return connections.get(typeId);
	}

	public IConnectionDescriptor[] getConnections() {
		return connections.values().toArray(new IConnectionDescriptor[connections.size()]);
	}

	/**
	 * @return the category with that id, or null
	 */
	public IConnectionCategory getConnectionCategory(String categoryId) {
		return categories.get(categoryId);
	}

	/**
	 * @return the category with that id, or null
	 */
	public IConnectionCategory findCategory(String categoryId) {
		return categories.get(categoryId);
	}

	/**
	 * @return the category of the first connection type whose <code>class</code> attribute names
	 *         the given class, or null
	 */
	public IConnectionCategory findCategory(Class<?> connectionType) {
		for (ConnectionDescriptor descriptor : connections.values()) {
			if (connectionType.getName().equals(descriptor.getElement().getAttribute("class"))) { //$NON-NLS-1$
				return descriptor.getCategory();
			}
		}
		return null;
	}

	public IConnectionCategory[] getConnectionCategories() {
		return categories.values().toArray(new IConnectionCategory[categories.size()]);
	}
}
