/*
 * Writes connection parameters as XML to a fixed file path. save deletes any existing file,
 * creates the parent directories, then streams the list through ConnectionsXMLSerializer.write
 * into a buffered file stream that is closed afterwards.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConnectionParameters;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class FileConnectionXMLSerializer implements IConnectionSerializer  {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2013 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$
	
	private IPath location;

	public FileConnectionXMLSerializer(IPath location) {
		this.location = location;
	}

	public void save(List<ConnectionParameters> connections) throws IOException {
		// Deleting first means a failed write leaves no file, rather than the earlier contents.
		if (location.toFile().exists()) {
			if (!location.toFile().delete()) { 
				throw new IOException("couldn't delete existing file: " + location); //$NON-NLS-1$
			}
		}
		// A path with no parent, such as a single relative segment, ends the save with an
		// IOException before anything is written.
		File parentFile = location.toFile().getParentFile(); 
		if (parentFile != null) { 
			parentFile.mkdirs();
		} else { 
			throw new IOException("Couldn't determine parent for location: " + location); //$NON-NLS-1$
		}
		OutputStream os = null;

		try {
			os = new FileOutputStream(new File(location.toOSString()));
			os = new BufferedOutputStream(os);
			ConnectionsXMLSerializer.write(connections, os);
		} finally {
			// Closing the buffered stream flushes any remaining buffered bytes to the file, so
			// this close also finishes the write.
			if (os!=null) {
				os.close();
			}
		}
	}

	public String toString() {
		return "FileConnectionXMLSerializer [location=" + location + "]";  //$NON-NLS-1$//$NON-NLS-2$
	}

}
