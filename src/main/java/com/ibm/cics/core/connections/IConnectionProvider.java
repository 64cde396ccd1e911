package com.ibm.cics.core.connections;

import com.ibm.cics.common.util.StaleableEventListener;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A provider of CICS system details.
 * 
 */
public interface IConnectionProvider {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor Ltd. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; //$NON-NLS-1$

	/**
	 * Return the ID of the provider.
	 * 
	 * @return ID of the provider
	 */
	String getId();

	/**
	 * Get the configuration with the given id.
	 * 
	 * @param connectionId
	 *            The requested connection ID
	 * @return the connection specified by the given <code>connectionId</code>
	 */
	ConnectionParameters getConnection(String connectionId);

	/**
	 * Get all the known connections
	 * 
	 * @return all known connections
	 */
	Collection<ConnectionParameters> getConnections();

	/**
	 * Add a listener
	 * 
	 * @param listener
	 *            listener to add
	 */
	void addListener(ConnectionProviderListener listener);

	/**
	 * Attempt to refresh the underlying state in this provider.
	 * 
	 * @param monitor
	 *            progress monitor
	 * 
	 * @return status relating to the refresh operation
	 */
	IStatus refresh(IProgressMonitor monitor);

	/**
	 * Get a description of the provider
	 * 
	 * @return the description of the provider
	 */
	String getDescription();

	/**
	 * A <code>ConnectionProviderEvent</code> signals changes to connections.
	 */
	public abstract static class ConnectionProviderEvent {

	}

	/**
	 * Signals changes to connections.
	 * <p>
	 * Events of this type signal an addition, removal or update in connections.
	 */
	abstract public static class ConnectionProviderConnectionParametersEvent extends
			ConnectionProviderEvent {

		/**
		 * Set only by the constructor and never reassigned. For an update event this holds the new
		 * parameters; the previous ones are kept by the subclass.
		 */
		private ConnectionParameters connectionParameters;

		public ConnectionProviderConnectionParametersEvent(ConnectionParameters pc) {
			this.connectionParameters = pc;
		}

		public ConnectionParameters getConnectionParameters() {
			return connectionParameters;
		}

	}

	/**
	 * This alerts us to a newly added {@link ConnectionParameters}
	 */
	public static class ConnectionParametersAddedEvent extends
			ConnectionProviderConnectionParametersEvent {

		/**
		 * Added and removed events carry the same data and differ only in class, so listeners tell
		 * them apart by the type of the received event.
		 */
		public ConnectionParametersAddedEvent(ConnectionParameters configuration) {
			super(configuration);
		}

	}

	/**
	 * This alerts us to a {@link ConnectionParameters} as having been deleted
	 */
	public static class ConnectionParametersRemovedEvent extends
			ConnectionProviderConnectionParametersEvent {

		public ConnectionParametersRemovedEvent(ConnectionParameters configuration) {
			super(configuration);
		}

	}

	/**
	 * This alerts us to an updated {@link ConnectionParameters}
	 */
	public static class ConnectionParametersUpdatedEvent extends
			ConnectionProviderConnectionParametersEvent {

		/**
		 * The base class getter returns the new parameters, so the values from before the change
		 * can only be read through getOldConnectionParameters.
		 */
		private ConnectionParameters oldConfiguration;

		public ConnectionParametersUpdatedEvent(ConnectionParameters oldParameters,
				ConnectionParameters newParameters) {
			super(newParameters);
			this.oldConfiguration = oldParameters;
		}

		public ConnectionParameters getOldConnectionParameters() {
			return oldConfiguration;
		}

	}

	/**
	 * Indicates that the set of connection profiles held by this provider is no longer up-to-date
	 * and connections should be refreshed
	 */
	public static class ConnectionProviderStaleEvent extends ConnectionProviderEvent {

		/**
		 * Carries no data. Listeners learn only that getConnections may be out of date, and must
		 * call refresh or re-read the connections to find what changed.
		 */
		public ConnectionProviderStaleEvent() {
		}

	}

	/**
	 * Signals a change in the status of the provider
	 */
	public static class ConnectionProviderStatusChangedEvent extends ConnectionProviderEvent {

		private IStatus status;

		/**
		 * Stored as given with no null check, so getStatus returns whatever the caller passed,
		 * including null.
		 */
		public ConnectionProviderStatusChangedEvent(IStatus status) {
			this.status = status;
		}

		public IStatus getStatus() {
			return status;
		}

	}

	/**
	 * Listener for connection provider events
	 */
	public static abstract class ConnectionProviderListener extends
			StaleableEventListener<ConnectionProviderEvent> {
	}
}
