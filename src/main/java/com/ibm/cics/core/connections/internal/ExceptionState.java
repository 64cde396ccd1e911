package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionsImages;

import org.eclipse.swt.graphics.Image;

/**
 * A state to represent the case when a {@link ConnectionProfile} is disconnected but 
 * there was an exception the last time we tried to connect
 *
 */
public class ExceptionState extends DisconnectedState {
	
	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2011, 2017 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$
	
	/**
	 * Kept so the message can be rebuilt from the failure each time it is asked for.
	 */
	private Exception connectionException;
	
	/**
	 * Returns an exception state with reference to a particular exception
	 * 
	 * @param connectionException the exception which resulted in this state.
	 * @param configuration the configuration for this state.
	 */
	public ExceptionState(Exception connectionException, ConnectionProfile configuration) { 
		super(configuration);
		this.connectionException = connectionException;
	}
	
	/**
	 * The profile name is passed so the text can refer to the connection.
	 */
	public String getMessage() {
		return ConnectionExceptionMessageHelper.getMessage(connectionException, 
				getConnectionProfile().getName());
	}

	/**
	 * Shown whatever the secure hint is. The disconnected overlay is still inherited.
	 */
	public Image getImage() {
		return ConnectionsImages.getImage("ERROR"); //$NON-NLS-1$
	}

	public String getMenuMessage() {
		return getMessage();
	}

}
