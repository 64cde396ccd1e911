package com.ibm.cics.core.connections.internal;

import org.eclipse.swt.widgets.Menu;

/**
 * A controller for the StatusLine contributions created for {@link ConnectionProfile}s
 */
public interface IConnectionStatusController {
	
	/**
	 * The methods here are invoked from the status line entries of connection profiles.
	 */
	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2011, 2017 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 *  Called to toggle the selection state of a {@link ConnectionProfile}
	 */
	void toggleSelectionState();
	
	/**
	 * Called to populate the context menu that appears in 
	 * the status lines for a {@link ConnectionProfile}.
	 * 
	 * @param menu the menu to populate
	 */
	void fillConnectionsMenu(Menu menu);

}
