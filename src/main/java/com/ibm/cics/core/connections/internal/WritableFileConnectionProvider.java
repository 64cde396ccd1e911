/*
 * File-backed writable provider that points an XML serializer and an XML deserializer at the same
 * path. Its description is bound from that path, and it uses the shared connection registry.
 * Loading and every save therefore both target that one file.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.ConnectionRegistry;

import org.eclipse.core.runtime.IPath;

public class WritableFileConnectionProvider extends WritableConnectionProvider implements ILocationConnectionProvider {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$
	
	private IPath location;

	public WritableFileConnectionProvider(String id, IPath location) {
		super(id, Messages.bind(Messages.FileConnectionProvider_file, location.toString()), 
				new FileConnectionXMLSerializer(location),
				new FileConnectionXMLDeserializer(location),
				ConnectionRegistry.getConnectionRegistry());
		this.location = location;
	}

	@Override
	public String getLocation() {
		// The location is reported in the platform's native path format via toOSString.
		return location.toOSString();
	}

}
