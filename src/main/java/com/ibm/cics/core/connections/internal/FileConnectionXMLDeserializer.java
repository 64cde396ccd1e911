/*
 * Loads connection parameters from an XML file at a fixed path. It opens the path as a buffered
 * stream and hands it to ConnectionsXMLSerializer.read, and a missing file is read as no
 * connections.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConnectionParameters;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class FileConnectionXMLDeserializer implements IConnectionDeserializer  {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2013 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * Set once by the constructor and read on every load, so changing it redirects later loads.
	 */
	public IPath location; 

	/**
	 * @param location the location of the file we are loading from. Must not be null.
	 */
	public FileConnectionXMLDeserializer(IPath location) { 
		this.location = location;
	}

	public List<ConnectionParameters> load() throws IOException {
		List<ConnectionParameters> connections= new ArrayList<ConnectionParameters>();
		InputStream is = null;
		try{
			is = new FileInputStream(location.toOSString());
			is = new BufferedInputStream(is);
			connections = ConnectionsXMLSerializer.read(is);
			return connections;
		} catch(FileNotFoundException e) { 
			// An absent file returns the empty list instead of an error; any other IOException
			// from opening or reading reaches the caller.
			return connections; 
		} finally {
			if (is!=null) {
				is.close();
			}
		}
	}


}
