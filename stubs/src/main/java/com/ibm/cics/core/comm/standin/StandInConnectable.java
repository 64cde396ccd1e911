/* Stand-in connectable (not the real product code): holds one connection category's current connection to a stand-in host. */
package com.ibm.cics.core.comm.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.cics.core.comm.ConnectionException;
import com.ibm.cics.core.comm.IConnectable;
import com.ibm.cics.core.comm.IConnectableListener;
import com.ibm.cics.core.comm.IConnection;

/**
 * Holds the current connection of one connection category; one instance per category is created
 * from the {@code connectable} extension. Its listeners hear when the connection is closed, and
 * when the host ends a {@link StandInConnection} on its own.
 */
public class StandInConnectable implements IConnectable {

	private final List<IConnectableListener> listeners = new CopyOnWriteArrayList<IConnectableListener>();

	private volatile IConnection connection;

	/**
	 * Created by the extension registry.
	 */
	public StandInConnectable() {
	}

	@Override
	public IConnection getConnection() {
		return connection;
	}

	@Override
	public void setConnection(IConnection connection) {
		IConnection old = this.connection;
		this.connection = connection;
		if (old instanceof StandInConnection && old != connection) {
			((StandInConnection) old).setLossListener(null);
		}
		if (connection instanceof StandInConnection) {
			final StandInConnection watched = (StandInConnection) connection;
			watched.setLossListener(new Runnable() {

				@Override
				public void run() {
					if (StandInConnectable.this.connection == watched) {
						for (IConnectableListener listener : listeners) {
							listener.exception(new ConnectionException("The host " + watched.getConfiguration().getHost() //$NON-NLS-1$
									+ " ended the connection " + watched.getName())); //$NON-NLS-1$
						}
					}
				}
			});
		}
	}

	@Override
	public boolean isConnected() {
		IConnection current = connection;
		return current != null && current.isConnected();
	}

	/**
	 * Closes the current connection and keeps it set; the caller clears it with
	 * {@code setConnection(null)}.
	 */
	@Override
	public void disconnect() throws ConnectionException {
		IConnection current = connection;
		if (current == null) {
			return;
		}
		try {
			current.disconnect();
		} finally {
			for (IConnectableListener listener : listeners) {
				listener.disconnected();
			}
		}
	}

	@Override
	public void addListener(IConnectableListener listener) {
		listeners.add(listener);
	}
}
