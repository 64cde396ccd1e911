/*
 * Decides whether a single element in the connections tree matches the filter text. Connection
 * configurations are matched on ConnectionsLabelProvider's filter string, and every other element
 * on its details text.
 */
package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.comm.ConnectionConfiguration;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

public class ConnectionsViewFilter extends PatternFilter {
	static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor " +
			"5655EX1 " +
			"(c) Copyright Sample Vendor 2012 All Rights Reserved. US Government Users " +
			"Restricted Rights - Use, duplication or disclosure restricted by GSA " +
			"ADP Schedule Contract with Sample Vendor";

	/**
	 * A separate label provider instance, used only to build text for matching.
	 */
	ConnectionsLabelProvider labelProvider = new ConnectionsLabelProvider();
	
	@Override
	protected boolean isLeafMatch(Viewer viewer, Object element) {
		final String textToSearch;
		if (element instanceof ConnectionConfiguration) {
			textToSearch = labelProvider.toFilterString((ConnectionConfiguration) element);
		} else {
			textToSearch = labelProvider.getDetails(element);
		}
		// An element with no text to search never matches.
		if (textToSearch == null) {
			return false;
		}
		return wordMatches(textToSearch);
	}

}
