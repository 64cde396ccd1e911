package com.ibm.cics.core.connections;

import com.ibm.cics.common.util.StaleableEventListener;
import com.ibm.cics.core.comm.IConnectable;
import com.ibm.cics.core.comm.IConnectionCategory;

/**
 * Typed on the event base class. A listener receives every connection service event, for all
 * categories, and tells them apart by concrete subclass and by
 * {@link ConnectionServiceEvent#getConnectionCategoryId()}: connecting, connected, disconnecting
 * (which can be vetoed), disconnected or exception.
 */
public abstract class ConnectionServiceListener extends StaleableEventListener<ConnectionServiceListener.ConnectionServiceEvent> {

	/**
	 * Events emitted by the connection service. Each names the category, its connectable and the
	 * profile the connection was made with.
	 */
	public abstract static class ConnectionServiceEvent {
		private final IConnectionCategory category;
		private final IConnectable connectable;
		private final ConnectionProfile profile;

		public ConnectionServiceEvent(IConnectionCategory category, IConnectable connectable, ConnectionProfile profile) {
			this.category = category;
			this.connectable = connectable;
			this.profile = profile;
		}

		/**
		 * @return the id of the category whose connection this event is about
		 */
		public String getConnectionCategoryId() {
			return category.getId();
		}

		public IConnectable getConnectable() {
			return connectable;
		}

		/**
		 * @return the profile in use for the category, or <code>null</code> if there is none
		 */
		public ConnectionProfile getConnectionProfile() {
			return profile;
		}
	}

	/**
	 * Emitted before a connection is attempted
	 */
	public static class ConnectingEvent extends ConnectionServiceEvent {
		public ConnectingEvent(IConnectionCategory category, IConnectable connectable, ConnectionProfile profile) {
			super(category, connectable, profile);
		}
	}

	/**
	 * Emitted once the connectable holds the new connection
	 */
	public static class ConnectedEvent extends ConnectionServiceEvent {
		public ConnectedEvent(IConnectionCategory category, IConnectable connectable, ConnectionProfile profile) {
			super(category, connectable, profile);
		}
	}

	/**
	 * Emitted before a connected category is disconnected. Any listener may call {@link #veto()}
	 * while handling it; the service reads {@link #isVetoed()} once all listeners have had the
	 * event, and then leaves the connection open.
	 */
	public static class DisconnectingEvent extends ConnectionServiceEvent {
		private boolean vetoed = false;

		public DisconnectingEvent(IConnectionCategory category, IConnectable connectable, ConnectionProfile profile) {
			super(category, connectable, profile);
		}

		/**
		 * Asks for the disconnection to be abandoned. It cannot be undone for this event.
		 */
		public void veto() {
			vetoed = true;
		}

		public boolean isVetoed() {
			return vetoed;
		}
	}

	/**
	 * Emitted after a category has been disconnected
	 */
	public static class DisconnectedEvent extends ConnectionServiceEvent {
		public DisconnectedEvent(IConnectionCategory category, IConnectable connectable, ConnectionProfile profile) {
			super(category, connectable, profile);
		}
	}

	/**
	 * Emitted when connecting, disconnecting or a live connection fails
	 */
	public static class ExceptionEvent extends ConnectionServiceEvent {
		private final Exception exception;

		public ExceptionEvent(IConnectionCategory category, IConnectable connectable, ConnectionProfile profile, Exception exception) {
			super(category, connectable, profile);
			this.exception = exception;
		}

		/**
		 * @return the failure, or <code>null</code> when a connectable reports that an earlier
		 *         failure has cleared
		 */
		public Exception getException() {
			return exception;
		}
	}
}
