package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.IConnectionState;

import java.text.MessageFormat;

import org.eclipse.swt.graphics.Image;

/**
 * An IConnectionState to represent a lack of connection
 * 
 * 
 */
public class NoConnection implements IConnectionState
{
	static final String COPYRIGHT =
			"Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2011, 2015" + //$NON-NLS-1$
					" All Rights Reserved. US Government Users Restricted Rights -" + //$NON-NLS-1$
					" Use, duplication or disclosure restricted by GSA ADP" + //$NON-NLS-1$
					" Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private String connectionCategoryID;

	private String name;

	/**
	 * Construct a ConnectionState that has no connection
	 * 
	 */
	public NoConnection(String connectionCategoryID)
	{
		super();
		// The category is not looked up here. An ID the registry doesn't know only matters when
		// getName first runs.
		this.connectionCategoryID = connectionCategoryID;
	}

	private void calculateName() {
		IConnectionCategory connectionCategory = ConnectionRegistry.getConnectionRegistry().findCategory(connectionCategoryID);
		// Falls back to the generic message when the category isn't registered or has no
		// abbreviated name.
		String abbreviatedName = connectionCategory != null ? connectionCategory.getAbbreviatedName(): null;
		if(abbreviatedName != null){
			name = MessageFormat.format(Messages.NoConnection_noConnection, abbreviatedName);
		}
		else{
			name = Messages.NoConnection_noSMConnection;
		}
	}

	/**
	 * Get the name to show for this connection state, calculated on first use.
	 * 
	 * @return the name to show for this connection state
	 */
	@Override
	public String getName()
	{
		// The name is computed on first call and then cached. A category registered or renamed
		// later is not reflected in it.
		if(name == null){
			calculateName();
		}
		return name;
	}



	/**
	 * Return the message for this connection state
	 * 
	 * @return the message for this connection state
	 */
	@Override
	public String getMessage()
	{
		return getName();
	}

	/**
	 * Return an image for use for an inactive connection.
	 * 
	 * @return a connection image
	 */
	@Override
	public Image getImage()
	{		
		return ConnectionsImages.getImage("IN_ACTIVE_CONNECTION"); //$NON-NLS-1$
	}

	/**
	 * Return the overlay image for a disconnected connection
	 * 
	 * @return the disconnected overlay image
	 */
	@Override
	public Image getOverlayImage()
	{
		return ConnectionsImages.getImage("DISCONNECTED_OVERLAY"); //$NON-NLS-1$
	}

	/**
	 * Return a message for use in menus
	 * 
	 * @return a message for use in menus
	 */
	@Override
	public String getMenuMessage()
	{
		return getMessage();
	}

	@Override
	public String toString()
	{
		// This is fixed and ignores the category, so every instance prints the same text.
		return "NO_CONNECTION"; //$NON-NLS-1$
	}

	@Override
	public String getID()
	{
		// Technically, this represents no connection so there is no ID
		return null;
	}

	@Override
	public ConnectionProfile getConnectionProfile() {
		// There is never a profile for this state, so callers must handle null here as well as
		// from getID.
		return null;
	}

}
