package com.ibm.cics.core.connections.internal;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A file provider whose file sits in the same folder as the launcher. Its id is fixed.
 */
public class ExplorerConnectionProvider extends FileConnectionProvider {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2012, 2013 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$
	
	
	public ExplorerConnectionProvider() { 
		// The location is computed once here. fileExists computes it again on each call.
		super("PRESET_CONNECTIONS", getExplorerConnectionsDefaultFileLocation()); //$NON-NLS-1$
	}

	public String getDescription() {
		return Messages.ExplorerConnectionProvider_presetConnections; 
	}

	public static boolean fileExists() { 
		File file = new File(getExplorerConnectionsDefaultFileLocation().toOSString());
		return file.exists();
	}

	/**
	 * Gets the location of the file, next to the launcher, where we would expect to be able to find the 
	 * preconfigured connections.
	 * 
	 * @return the location of the expected file, which might not exist.
	 */
	public static IPath getExplorerConnectionsDefaultFileLocation() {
		
		// Example: a launcher of /opt/app/eclipse gives /opt/app/connections.pref.
		String launcher = System.getProperty("eclipse.launcher"); //$NON-NLS-1$
		if (launcher == null) {
			// Without the property, this relative placeholder yields
			// launcher/cant/be/connections.pref, a path that normally does not exist.
			launcher = "launcher/cant/be/found"; //$NON-NLS-1$
		}
		IPath eclipseEXEPath = new Path(launcher);
		IPath eclipseEXEFolder = eclipseEXEPath.removeLastSegments(1);
		return eclipseEXEFolder.append("connections.pref"); //$NON-NLS-1$
	}


}
