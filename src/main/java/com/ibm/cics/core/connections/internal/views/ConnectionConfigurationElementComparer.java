package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.comm.ConnectionConfiguration;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.ConnectionManagerListener;
import com.ibm.cics.core.connections.ConnectionProfile;

import org.eclipse.jface.viewers.IElementComparer;

/**
 * An {@link IElementComparer} that compares {@link ConnectionProfile} and {@link IConnectionDescriptor}
 * instances for equality by their identifiers.
 */
public class ConnectionConfigurationElementComparer implements IElementComparer {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. 5655EX1 (c) Copyright Example Corp. 2012, 2014 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * {@inheritDoc}
	 * <br><br>
	 * {@link ConnectionProfile} and {@link IConnectionDescriptor} instances, and a
	 * {@link ConnectionConfiguration} against a profile removed event, are compared by their identifiers.
	 * For all other cases the calls are passed on to the regular implementation.
	 */
	@Override
	public boolean equals(Object first, Object second) {
		// Profiles are equal when their ids match, so a viewer treats a refreshed profile instance
		// as the same element.
		if (first instanceof ConnectionProfile && second instanceof ConnectionProfile) {
			return ((ConnectionProfile) first).getId().equals(((ConnectionProfile) second).getId());
		} else if (first instanceof ConnectionConfiguration && second instanceof ConnectionManagerListener.ConnectionProfileRemovedEvent) {
			return ((ConnectionConfiguration) first).getID().equals(((ConnectionManagerListener.ConnectionProfileRemovedEvent) second).getConnectionProfile().getId());
		} else if (first instanceof IConnectionDescriptor && second instanceof IConnectionDescriptor) {
			return ((IConnectionDescriptor) first).getId().equals(((IConnectionDescriptor) second).getId());
		} else { 
			// Any other pairing, including mixed types, uses the first object's own equals.
			return first.equals(second);
		}
	}

	/**
	 * {@inheritDoc}
	 * <br><br>
	 * For {@link ConnectionConfiguration} instances this is the result of calling
	 * {@link ConnectionConfiguration#getID()}.
	 * Otherwise, the regular implementation is used.
	 * 
	 */
	@Override
	public int hashCode(Object element) {
		if (element instanceof ConnectionConfiguration) {
			// Configurations hash by getID(), so equal ids give equal hashes.
			return ((ConnectionConfiguration) element).getID().hashCode();
		} else {
			return element.hashCode();
		}
	}

}
