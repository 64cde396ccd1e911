package com.ibm.cics.core.connections;

import com.ibm.cics.common.util.StaleableEventListener;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Registry events carry only the provider concerned, never individual connection parameters. Finer
 * detail comes from listeners added to the provider itself.
 */
public interface IConnectionProviderRegistry {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor Ltd. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; //$NON-NLS-1$

	/**
	 * Returns current status of the given provider
	 * 
	 * @param provider
	 *            Connection provider to find status for
	 * @return Status associated with the intended provider
	 */
	IStatus getConnectionProviderStatus(IConnectionProvider provider);

	/**
	 * @return the local connection provider
	 */
	IWritableConnectionProvider getLocalConnectionProvider();

	/**
	 * Gets the currently registered connection providers.
	 *
	 * @return the currently registered connection providers
	 */
	List<IConnectionProvider> getConnectionProviders();

	/**
	 * Adds a listener to events on the registry
	 * 
	 * @param listener
	 *            Listener to add
	 */
	void addListener(ConnectionProviderRegistryListener listener);

	/**
	 * Listener for events on the {@link IConnectionProviderRegistry}
	 */
	static abstract class ConnectionProviderRegistryListener extends
			StaleableEventListener<ConnectionProviderRegistryEvent> {

	}

	/**
	 * Event that occur on the registry
	 */
	static abstract class ConnectionProviderRegistryEvent {
		/**
		 * Set once in the constructor and never reassigned. Every registry event subtype passes
		 * its provider through here.
		 */
		private IConnectionProvider connectionProvider;

		public ConnectionProviderRegistryEvent(IConnectionProvider connectionProvider) {
			this.connectionProvider = connectionProvider;
		}

		public IConnectionProvider getConnectionProvider() {
			return connectionProvider;
		}
	}

	/**
	 * A provider has been added to the registry
	 */
	static class ConnectionProviderAddedEvent extends ConnectionProviderRegistryEvent {

		/**
		 * Added, removed and updated events hold the same field and are told apart only by their
		 * class.
		 */
		public ConnectionProviderAddedEvent(IConnectionProvider connectionProvider) {
			super(connectionProvider);
		}
	}

	/**
	 * A provider has been removed from the registry
	 */
	static class ConnectionProviderRemovedEvent extends ConnectionProviderRegistryEvent {

		public ConnectionProviderRemovedEvent(IConnectionProvider connectionProvider) {
			super(connectionProvider);
		}
	}

	/**
	 * Indicates a change in the contents of a provider
	 */
	static class ConnectionProviderUpdatedEvent extends ConnectionProviderRegistryEvent {

		/**
		 * Says only that a provider's contents changed, not which connections did, so a listener
		 * has to re-read that provider's connections.
		 */
		public ConnectionProviderUpdatedEvent(IConnectionProvider connectionProvider) {
			super(connectionProvider);
		}
	}
}
