package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.ConnectionRegistry;

import org.eclipse.core.runtime.IPath;

public class FileConnectionProvider extends ReadableConnectionProvider implements ILocationConnectionProvider {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2013 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * Used only for display; loading goes through the deserializer given to the superclass.
	 */
	private IPath location;
	
	/**
	 * @param id The id for this connection provider
	 * @param location The location of the file where we can find
	 * preconfigured connections.
	 */
	public FileConnectionProvider(String id, IPath location) { 
		// The deserializer reads the same path that is shown in the description. Connections are
		// resolved against the shared registry.
		super(id, new FileConnectionXMLDeserializer(location), ConnectionRegistry.getConnectionRegistry());
		this.location = location;
	}

	public String getDescription() {
		return Messages.bind(Messages.FileConnectionProvider_file, location.toOSString()); 
	}

	public String getLocation() {
		return location.toOSString();
	}

}
