package com.ibm.cics.core.connections;

import com.ibm.cics.common.util.StaleableEventListener;

/**
 * Typed on the event base class. A listener receives every connection manager event and tells
 * them apart by concrete subclass: profile added, removed or updated.
 */
public abstract class ConnectionManagerListener extends StaleableEventListener<ConnectionManagerListener.ConnectionManagerEvent> {

	/**
	 * Events emitted by the connection manager. Each carries the profile concerned.
	 */
	public abstract static class ConnectionManagerEvent {
		private final ConnectionProfile connectionProfile;

		public ConnectionManagerEvent(ConnectionProfile connectionProfile) {
			this.connectionProfile = connectionProfile;
		}

		public ConnectionProfile getConnectionProfile() {
			return connectionProfile;
		}
	}

	/**
	 * Emitted to indicate that a new profile has been added
	 */
	public static class ConnectionProfileAddedEvent extends ConnectionManagerEvent {
		public ConnectionProfileAddedEvent(ConnectionProfile connectionProfile) {
			super(connectionProfile);
		}
	}

	/**
	 * Emitted to indicate that an existing profile has been removed
	 */
	public static class ConnectionProfileRemovedEvent extends ConnectionManagerEvent {
		public ConnectionProfileRemovedEvent(ConnectionProfile connectionProfile) {
			super(connectionProfile);
		}
	}

	/**
	 * Emitted to indicate that a profile has been replaced by one with the same id.
	 * {@link #getConnectionProfile()} returns the new profile.
	 */
	public static class ConnectionProfileUpdatedEvent extends ConnectionManagerEvent {
		private final ConnectionProfile oldConnectionProfile;

		public ConnectionProfileUpdatedEvent(ConnectionProfile oldConnectionProfile, ConnectionProfile newConnectionProfile) {
			super(newConnectionProfile);
			this.oldConnectionProfile = oldConnectionProfile;
		}

		/**
		 * @return the profile as it was before the update
		 */
		public ConnectionProfile getOldConnectionProfile() {
			return oldConnectionProfile;
		}
	}
}
