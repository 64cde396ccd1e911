package com.ibm.cics.core.connections;

import com.ibm.cics.core.comm.ConnectionException;
import com.ibm.cics.core.comm.DisconnectVetoedException;
import com.ibm.cics.core.comm.IConnectable;
import com.ibm.cics.core.comm.IConnectionCategory;

import java.util.List;

/**
 * A registry for managing connection to CICS regions / systems.
 *
 */
public interface IConnectionService {

	/**
	 * Connections are addressed by a string ID throughout. The two disconnect overloads fail
	 * differently. disconnect(String) throws ConnectionException. disconnect(String, String) takes
	 * a reason and throws DisconnectVetoedException when the disconnection cannot be carried out.
	 * connectAsync and disconnectAsync declare no checked exceptions and complete later, so the
	 * call returning says nothing about the outcome. getConnectionException returns null once the
	 * connection has connected successfully.
	 */
	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor Ltd. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; //$NON-NLS-1$

	/**
	 * Connect to the given connection.
	 *
	 * @param connectionId
	 *            ID of connection to be connected to
	 */
	void connect(String connectionId);

	/**
	 * This method is identical to {@link IConnectionService#connect(String)} with the exception
	 * that the connection is completed asynchronously
	 *
	 * @param connectionId
	 *            ID of connection to be connected to
	 */
	void connectAsync(String connectionId);

	/**
	 * Disconnect from the given connection.
	 *
	 * @param connectionId
	 *            ID of connection to disconnect
	 * @throws ConnectionException
	 *             if the disconnection fails
	 */
	void disconnect(String connectionId) throws ConnectionException;

	/**
	 * This method is identical to {@link IConnectionService#disconnect(String)} with the exception
	 * that the disconnect is completed asynchronously
	 *
	 * @param connectionId
	 *            ID of connection to disconnect
	 */
	void disconnectAsync(String connectionId);

	/**
	 * Get the {@code IConnectable} for the given connection.
	 *
	 * @param connectionId
	 *            ID of the connection
	 * @return Connectable associated with the given connectionId
	 */
	IConnectable getConnectable(String connectionId);

	/**
	 * Get the state of the given connection.
	 *
	 * @param connectionId
	 *            ID of the connection
	 * @return current connection state data
	 */
	IConnectionState getConnectionState(String connectionId);

	/**
	 * Add a connection service listener.
	 *
	 * @param listener
	 *            listener to add
	 */
	void addConnectionServiceListener(ConnectionServiceListener listener);

	/**
	 * Set the IConnectable associated with the specified connection id
	 *
	 * @param queryConnectionUUID
	 * @param connectable
	 */
	void setConnectable(String queryConnectionUUID, IConnectable connectable);

	/**
	 * Signs off the currently authenticated credentials.
	 */
	void signOff();

	/**
	 * @return the connection manager
	 */
	IConnectionManager getConnectionManager();

	/**
	 * @param connectionId
	 * @return the last exception that caused a failed connection or <code>null</code> if
	 *         <code>connectionId</code> is connected successfully
	 */
	ConnectionException getConnectionException(String connectionId);

	/**
	 * This returns the {@link IConnectionState} for a given {@link ConnectionProfile}.
	 *
	 * @param profile
	 * @return the {@link IConnectionState}
	 */
	IConnectionState getConnectionState(ConnectionProfile profile);

	/**
	 * Returns all {@link IConnectionCategory} objects held by the service.
	 *
	 * @return all connection categories held by the service
	 */
	List<IConnectionCategory> getConnectionCategories();

	/**
	 * Disconnect the given connection for the given reason
	 *
	 * @param connectionId
	 *            Connection to be disconnected
	 * @param reason
	 *            Reason for disconnection
	 * @throws DisconnectVetoedException
	 *             If the requested disconnection cannot be carried out
	 */
	void disconnect(String connectionId, String reason) throws DisconnectVetoedException;

	/**
	 * Force immediate disconnection of a connection
	 *
	 * @param queryConnectionUUID
	 *            The connection to be disconnected
	 * @param clean
	 *            <code>true</code> if the disconnection should be clean
	 */
	void forceImmediateDisconnection(String queryConnectionUUID, boolean clean);
}
