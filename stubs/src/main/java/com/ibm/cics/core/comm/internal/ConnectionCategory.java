/* Stand-in for com.ibm.cics.core.comm.internal (not the real product code): a connection category read from the extension registry. */
package com.ibm.cics.core.comm.internal;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;

/**
 * A connection category contributed by a <code>category</code> element of the
 * <code>com.ibm.cics.core.comm.connections</code> extension point.
 */
public class ConnectionCategory implements IConnectionCategory {

	private final String id;
	private final String name;
	private final String abbreviatedName;
	private final URL iconPath;
	private final List<IConnectionDescriptor> connections = new ArrayList<IConnectionDescriptor>();

	public ConnectionCategory(String id, String name, String abbreviatedName, URL iconPath) {
		this.id = id;
		this.name = name;
		this.abbreviatedName = abbreviatedName;
		this.iconPath = iconPath;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAbbreviatedName() {
		return abbreviatedName;
	}

	@Override
	public URL getIconPath() {
		return iconPath;
	}

	@Override
	public IConnectionDescriptor[] getConnections() {
		return connections.toArray(new IConnectionDescriptor[connections.size()]);
	}

	void addConnection(IConnectionDescriptor descriptor) {
		connections.add(descriptor);
	}

	@Override
	public String toString() {
		return id;
	}
}
