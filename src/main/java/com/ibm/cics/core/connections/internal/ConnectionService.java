/*
 * Tracks and drives connections for each connection category. Each category has a lazily loaded
 * connectable, the profile last used with it, its latest exception, and a state derived from
 * events that is kept both per category and per profile. connect and disconnect resolve profiles
 * through the connection manager and fire connecting, connected, disconnecting, disconnected or
 * exception events through notifyListeners, which records the state before passing each event on.
 * doConnect builds the actual connection: it gathers credentials first and retries after a
 * certificate is accepted or a security setting is resolved. Parent connectables bring their child
 * categories up and down with them, and the async variants run the same calls in jobs that share
 * one scheduling rule.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.EventManager;
import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.AuthenticationException;
import com.ibm.cics.core.comm.ConnectionCancelledException;
import com.ibm.cics.core.comm.ConnectionConfiguration;
import com.ibm.cics.core.comm.ConnectionException;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.DisconnectVetoedException;
import com.ibm.cics.core.comm.EnhancedConnectionException;
import com.ibm.cics.core.comm.ExplorerSecurityHelper;
import com.ibm.cics.core.comm.ICompositeConnection;
import com.ibm.cics.core.comm.IConnectable;
import com.ibm.cics.core.comm.IConnectable2;
import com.ibm.cics.core.comm.IConnectableListener;
import com.ibm.cics.core.comm.IConnectableListener2;
import com.ibm.cics.core.comm.IConnection;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.comm.IMultiConnectable;
import com.ibm.cics.core.comm.IParentConnectable;
import com.ibm.cics.core.comm.SecureCertificateException;
import com.ibm.cics.core.connections.ConfigurationUtils;
import com.ibm.cics.core.connections.ConnectionManagerListener;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionServiceListener;
import com.ibm.cics.core.connections.IConnectionService;
import com.ibm.cics.core.connections.IConnectionState;
import com.ibm.cics.core.connections.ICredentialsManager;
import com.ibm.cics.eclipse.common.ui.JobWithCancelingSupport;

import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Concrete implementation of the {@link IConnectionService}
 *
 */
public class ConnectionService implements IConnectionService {

	static final String COPYRIGHT =
			"Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2011, 2015 All Rights Reserved. US Government Users Restricted Rights - "
					+ "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * Job family for all connection jobs.
	 */
	public static final Object CONNECTION_JOB_FAMILY = "com.ibm.cics.core.connections"; //$NON-NLS-1$

	/**
	 * Trace logger used for the enter, exit, event and warning records throughout this class.
	 */
	static final Debug debug = new Debug(ConnectionService.class);

	/**
	 * Source of connection profiles by ID; its profile update and removal events drive the
	 * reconnects and cleanup set up in the constructor.
	 */
	private final ConnectionManager connectionManager;

	/**
	 * Looks up IConnectionCategory objects by category ID, both for the events fired here and for
	 * getConnectionCategories.
	 */
	private final ConnectionRegistry connectionRegistry;

	/**
	 * Asked for credentials before each connection attempt; null means attempts go ahead without
	 * asking.
	 */
	private final IConnectionAuthenticationProvider authenticationProvider;

	/**
	 * Consulted by doConnect when a connection fails for a reason other than a certificate; a true
	 * result makes doConnect retry the whole attempt.
	 */
	private MisconfiguredSecurityResolver securityResolver;

	/**
	 * Delivers service events to every listener added through addConnectionServiceListener,
	 * including the temporary ones added by childrenConnect and by disconnect jobs.
	 */
	private EventManager<ConnectionServiceListener.ConnectionServiceEvent> eventManager = new EventManager<ConnectionServiceListener.ConnectionServiceEvent>();

	/**
	 * Cache of connectables by category ID, filled lazily by getConnectable and replaced by
	 * setConnectable; a null value makes the next getConnectable call load again.
	 */
	private Map<String, IConnectable> connectables = new HashMap<String, IConnectable>();

	/**
	 * The listener attached to each connectable, kept so that setConnectable can detach it when
	 * the connectable is replaced.
	 */
	private Map<IConnectable, Object> registeredListeners = new HashMap<IConnectable, Object>();

	/**
	 * Latest state per category, computed from the last recorded event; a null value means that
	 * event had nothing to show, and getConnectionState then falls back to the last profile.
	 */
	private Map<String, IConnectionState> categoriesToState = new HashMap<String, IConnectionState>();

	/**
	 * Latest state per profile ID, written alongside categoriesToState; a profile with no entry
	 * reports a disconnected state.
	 */
	private Map<String, IConnectionState> configurationIDsToState = new HashMap<String, IConnectionState>();

	/**
	 * Profile last used to connect each category. It is kept after disconnection so the category
	 * can still show what it was last connected to, and getLastUsedConfigs exports it.
	 */
	private Map<String, ConnectionProfile> lastConfigurationsByCategory = new HashMap<String, ConnectionProfile>();

	/**
	 * Holds stored credentials: one-time password credentials are cleared before each connect, and
	 * credentials that failed authentication are invalidated.
	 */
	private ICredentialsManager credentialsManager;

	/**
	 * Supplies the default profile for each category to connectToDefaultConnections.
	 */
	private DefaultConnectionService defaultConnectionService;

	/**
	 * Most recent failure per category ID. connect resets it to null at the start of each attempt,
	 * and a Disconnected event uses it to choose between an exception state and no state.
	 */
	private Map<String, ConnectionException> connectionExceptions = new HashMap<String, ConnectionException>();

	/**
	 * Loads a connectable for a category the first time getConnectable asks for it.
	 */
	private ConnectablesRegistry connectablesRegistry;

	/**
	 * Creates a new ConnectionService
	 * 
	 * @param connectionManager
	 *            the connection manager
	 * @param credentialsManager
	 *            the credentials manager
	 * @param connectionRegistry
	 *            the registry
	 * @param authenticationProvider
	 *            an authentication provider (may be null)
	 * @param securityResolver
	 *            an object to resolve misconfigured security problems
	 * @param initialState
	 *            a map with any preserved connection state. Keys are connection category IDs. Values are connection
	 *            configuration IDs
	 * @param defaultConnectionService
	 *            the default connection service
	 * @param connectablesRegistry
	 *            the registry
	 */
	public ConnectionService(ConnectionManager connectionManager, ICredentialsManager credentialsManager,
			ConnectionRegistry connectionRegistry, IConnectionAuthenticationProvider authenticationProvider,
			MisconfiguredSecurityResolver securityResolver, Map<String, String> initialState,
			DefaultConnectionService defaultConnectionService, ConnectablesRegistry connectablesRegistry) {
		this.connectionManager = connectionManager;
		this.credentialsManager = credentialsManager;
		this.connectionRegistry = connectionRegistry;
		this.authenticationProvider = authenticationProvider;
		this.securityResolver = securityResolver;
		this.defaultConnectionService = defaultConnectionService;
		this.connectablesRegistry = connectablesRegistry;

		// Keeps live connections in step with profile edits: an updated profile that is in use is
		// reconnected with its new settings, and a removed profile is disconnected if in use or
		// otherwise simply forgotten.
		connectionManager.addListener(new ConnectionManagerListener() {

			@Override
			public void event(ConnectionManagerEvent event) {
				if (event instanceof ConnectionManagerListener.ConnectionProfileUpdatedEvent) {
					final ConnectionProfile newConfiguration = ((ConnectionManagerListener.ConnectionProfileUpdatedEvent) event)
							.getConnectionProfile();
					// The reconnect runs as a job because doConnect must run on a worker thread,
					// since it can prompt the user.
					if (isInUse(newConfiguration)) {
						connectAsync(newConfiguration.getId());
					}
				}
				if (event instanceof ConnectionManagerListener.ConnectionProfileRemovedEvent) {
					final ConnectionProfile configuration = ((ConnectionManagerListener.ConnectionProfileRemovedEvent) event)
							.getConnectionProfile();
					final String categoryId = getCategoryId(configuration);
					if (isInUse(configuration)) {
						// The remembered profile and its state are dropped only after the
						// disconnect has run, so the Disconnecting and Disconnected events still
						// carry the removed profile and are therefore delivered.
						new DisconnectJob(categoryId) {
							@Override
							protected IStatus runSub(IProgressMonitor monitor) {
								IStatus status = super.runSub(monitor);
								ConnectionService.this.lastConfigurationsByCategory.remove(categoryId);
								ConnectionService.this.configurationIDsToState.remove(configuration.getId());
								return status;
							}
						}.schedule();

					} else {
						// When the profile is not in use, its per-profile state is dropped at
						// once. Category-level entries are cleared only if they refer to this
						// profile, so another profile's state for the same category is kept.
						configurationIDsToState.remove(configuration.getId());
						IConnectionState state = categoriesToState.get(categoryId);
						if (state != null && state.getID().equals(configuration.getId())) {
							categoriesToState.remove(categoryId);
						}
						ConnectionProfile profile = lastConfigurationsByCategory.get(categoryId);
						if (profile != null && profile.getId().equals(configuration.getId())) {
							lastConfigurationsByCategory.remove(categoryId);
						}
					}
				}
			}

			private boolean isInUse(final ConnectionProfile config) {
				// A configuration is in use if the category is connected, 
				// and it is the last configuration used to connect to the category
				if (categoryIsConnected(config) && isLastConfiguration(config)) {
					return true;
				}
				return false;
			}

			// Compares by ID, so an updated profile object with the same ID still counts as the
			// last one used.
			private boolean isLastConfiguration(final ConnectionProfile newConfiguration) {
				ConnectionProfile lastConfiguration = lastConfigurationsByCategory.get(getCategoryId(newConfiguration));
				if (lastConfiguration != null && lastConfiguration.getId().equals(newConfiguration.getId())) {
					return true;
				}
				return false;
			}

			// Goes through getConnectable, so checking a category may load, cache and attach a
			// listener to its connectable.
			private boolean categoryIsConnected(final ConnectionProfile config) {
				IConnectable connectable = ConnectionService.this.getConnectable(getCategoryId(config));
				if (connectable != null && connectable.isConnected()) {
					return true;
				} else {
					return false;
				}
			}
		});

		// Runs after the manager listener is added; only profiles the manager still knows are
		// restored.
		prepopulateStateMap(initialState);
	}

	/**
	 * initialState maps category IDs to profile IDs. Entries with a null or unknown profile ID are
	 * skipped, so a saved entry pointing at a deleted profile leaves that category with no last
	 * configuration.
	 */
	private void prepopulateStateMap(Map<String, String> initialState) {
		for (Map.Entry<String, String> entry : initialState.entrySet()) {
			if (entry.getValue() != null) {
				ConnectionProfile configuration = connectionManager.getConnectionProfile(entry.getValue());
				if (configuration != null) {
					lastConfigurationsByCategory.put(entry.getKey(), configuration);
				}
			}
		}
	}

	/**
	 * The inverse of prepopulateStateMap: it maps each category ID to the ID of its remembered
	 * profile, in the form the constructor accepts as initialState.
	 */
	public Map<String, String> getLastUsedConfigs() {
		Map<String, String> toReturn = new HashMap<String, String>();
		for (Map.Entry<String, ConnectionProfile> entry : this.lastConfigurationsByCategory.entrySet()) {
			if (entry.getValue() != null) {
				toReturn.put(entry.getKey(), entry.getValue().getId());
			}
		}
		return toReturn;
	}

	/**
	 * Both listener kinds forward exceptions to notifyException with the category's last profile
	 * as it is when the exception arrives, not as it was when the listener was registered.
	 */
	private void addConnectableListener(final String connectionCategoryId, final IConnectable connectable) {
		// As we're added to a very long lived object, we need to make sure we remove this listener after we've disconnected
		final IConnectionCategory category = connectionRegistry.getConnectionCategory(connectionCategoryId);
		Object listener;

		// An IConnectable2 lets a typed listener be removed later. Any other connectable gets its
		// listener wrapped in a KillableConnectableListener, so it can be silenced instead.
		if (connectable instanceof IConnectable2) {
			IConnectableListener2 connectableListener = new IConnectableListener2() {

				@Override
				public void exception(IConnectable connectable, Exception ex) {
					notifyException(category, connectable, ex, lastConfigurationsByCategory.get(connectionCategoryId));
				}

			};
			((IConnectable2) connectable).addListener(connectableListener);
			listener = connectableListener;
		} else {
			KillableConnectableListener connectableListener = new KillableConnectableListener(new IConnectableListener() {

				@Override
				public void disconnected() {
				}

				@Override
				public void exception(Exception ex) {
					notifyException(category, connectable, ex, lastConfigurationsByCategory.get(connectionCategoryId));
				}

			});
			connectable.addListener(connectableListener);
			listener = connectableListener;
		}

		registeredListeners.put(connectable, listener);
	}

	@Override
	public ConnectionException getConnectionException(String connectionCategoryID) {
		// Null when the category's latest connect has not failed, or when the category was never
		// tried.
		return connectionExceptions.get(connectionCategoryID);
	}

	private void setConnectionException(IConnectionCategory category, ConnectionException anException) {
		// Keyed by category ID; passing null clears the failure for that category.
		connectionExceptions.put(category.getId(), anException);
	}

	@Override
	public void addConnectionServiceListener(ConnectionServiceListener listener) {
		eventManager.addListener(listener);
	}

	@Override
	public IConnectable getConnectable(String connectionCategoryId) {
		// Returns the cached connectable, or loads one through connectablesRegistry and caches it
		// with setConnectable, which also attaches the exception listener. If the registry returns
		// null, null is cached and the next call tries loading again.
		IConnectable connectable = connectables.get(connectionCategoryId);
		if (connectable == null) {
			connectable = connectablesRegistry.loadConnectable(connectionCategoryId);
			setConnectable(connectionCategoryId, connectable);
		}
		return connectable;
	}

	/**
	 * Notify listeners that the connection is currently in the process of being disconnected. This event is vetoable.
	 * @param category
	 * @param connectable
	 * 
	 * @return whether the disconnection was vetoed or not
	 */
	private boolean notifyDisconnecting(IConnectionCategory category, IConnectable connectable) {
		debug.enter("notifyDisconnecting", category, "connectable=" + connectable); //$NON-NLS-1$ //$NON-NLS-2$
		// notifyListeners drops events that have no profile, so when the category has no last
		// profile no listener sees this event and none can veto it.
		ConnectionProfile connectionConfiguration = lastConfigurationsByCategory.get(category.getId());
		ConnectionServiceListener.DisconnectingEvent event = new ConnectionServiceListener.DisconnectingEvent(category,
				connectable, connectionConfiguration);
		notifyListeners(event);
		debug.exit("notifyDisconnecting", "vetoed=" + event.isVetoed()); //$NON-NLS-1$ //$NON-NLS-2$
		return event.isVetoed();
	}

	/**
	 * Notify listeners that this connection has connected
	 * @param category
	 * @param connectable
	 * @param configuration
	 */
	private void notifyConnected(IConnectionCategory category, IConnectable connectable,
			ConnectionProfile configuration) {
		debug.enter("notifyConnected", "connectable=" + connectable, "configuration=" + configuration); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ConnectionServiceListener.ConnectedEvent event = new ConnectionServiceListener.ConnectedEvent(category,
				connectable, configuration);
		notifyListeners(event);
		debug.exit("notifyConnected"); //$NON-NLS-1$
	}

	/**
	 * Notify listeners that this connection is currently connecting
	 * @param category
	 * @param connectable
	 * @param connectionConfiguration
	 */
	private void notifyConnecting(IConnectionCategory category, IConnectable connectable,
			ConnectionProfile connectionConfiguration) {
		debug.enter("notifyConnecting", "connectable=" + connectable); //$NON-NLS-1$ //$NON-NLS-2$
		ConnectionServiceListener.ConnectingEvent event = new ConnectionServiceListener.ConnectingEvent(category,
				connectable, connectionConfiguration);
		notifyListeners(event);
		debug.exit("notifyConnecting"); //$NON-NLS-1$
	}

	/**
	 * Notify listeners that this connection has disconnected
	 * @param category
	 * @param connectable
	 * @param configuration
	 */
	private void notifyDisconnected(IConnectionCategory category, IConnectable connectable,
			ConnectionProfile configuration) {
		debug.enter("notifyDisconnected", category, "connectable=" + connectable, "configuration=" + configuration); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ConnectionServiceListener.DisconnectedEvent event = new ConnectionServiceListener.DisconnectedEvent(category,
				connectable, configuration);
		notifyListeners(event);
		debug.exit("notifyDisconnected"); //$NON-NLS-1$
	}

	/**
	 * Notify listeners that this connection has been marked with an exception. This does not mean that the connection's
	 * exception method has been called, as this may only come from IConnectableListener2.exception()
	 * @param category
	 * @param connectable
	 * @param exception
	 * @param configuration
	 */
	private void notifyException(IConnectionCategory category, IConnectable connectable, Exception exception,
			ConnectionProfile configuration) {
		debug.enter("notifyException", category, "connectable=" + connectable, "exception=" + exception); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The exception event is recorded and delivered before any forced disconnect, so listeners
		// see the failure first and the Disconnected event after it.
		ConnectionServiceListener.ExceptionEvent event = new ConnectionServiceListener.ExceptionEvent(category,
				connectable, configuration, exception);
		notifyListeners(event);
		// any authentication exception should cause disconnection
		if (exception instanceof AuthenticationException) {
			// No Disconnecting event is fired and nothing can veto this disconnect; passing true
			// also invalidates the credentials of the connection being dropped.
			forceImmediateDisconnection(event.getConnectionCategoryId(), true);
		}
		debug.exit("notifyException"); //$NON-NLS-1$
	}

	/**
	 * Perform the actual notification of listeners.
	 * @param event
	 */
	private void notifyListeners(ConnectionServiceListener.ConnectionServiceEvent event) {
		debug.enter("notifyListeners", "event=" + event); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Events without a profile are neither recorded nor delivered. Otherwise the state is
		// computed, stored under both the category and the profile ID, and only then passed to
		// listeners, so a listener calling getConnectionState already sees the new state.
		if(event.getConnectionProfile() != null) {
			String category = event.getConnectionCategoryId();
			
			IConnectionState state = toConnectionState(event);
			categoriesToState.put(category, state);
			
			if(event.getConnectionProfile() != null) {
				configurationIDsToState.put(event.getConnectionProfile().getId(), state);
			}
			
			eventManager.notifyListeners(event);
		}
		debug.exit("notifyListeners"); //$NON-NLS-1$
	}

	/**
	 * Maps an event to a state, using the category's state from before this event where needed.
	 * For example, a failing connect records ConnectingState, then an ExceptionEvent with an
	 * exception finds no ConnectedState or ExceptionState and so yields ExceptionState.
	 */
	private IConnectionState toConnectionState(ConnectionServiceListener.ConnectionServiceEvent event) {
		IConnectable connectable = event.getConnectable();
		ConnectionProfile configuration = event.getConnectionProfile();
		if (event instanceof ConnectionServiceListener.ConnectedEvent
				|| event instanceof ConnectionServiceListener.DisconnectingEvent) {
			// Disconnecting still maps to connected, because the connection stays open until the
			// disconnect finishes.
			return new ConnectedState(connectable.getConnection(), configuration);
		}
		if (event instanceof ConnectionServiceListener.DisconnectedEvent) {
			Exception connectionException = this.getConnectionException(event.getConnectionCategoryId());
			debug.event("disconnected", connectionException);
			// If a failure was recorded, for example by a failed connect, the disconnected
			// category keeps showing it. Otherwise the stored null makes getConnectionState build
			// a DisconnectedState from the last profile.
			if (connectionException == null) {
				return null; // nothing to tell, bring the disconnected state from DS
			} else {
				return new ExceptionState(connectionException, configuration);
			}
		}
		if (event instanceof ConnectionServiceListener.ExceptionEvent) {
			Exception exception = ((ConnectionServiceListener.ExceptionEvent) event).getException();
			if (connectable != null) {

				IConnectionCategory category = event.getConnectionProfile().getConnectionDescriptor().getCategory();
				// The state recorded before this event. A previous ConnectedState plus an
				// exception gives WarningState, and plus null stays connected. A previous
				// ExceptionState plus null recovers to ConnectedState. Any other previous state is
				// kept on null and becomes ExceptionState on an exception.
				IConnectionState currentState = categoriesToState.get(category.getId());

				if (currentState instanceof ConnectedState) {
					if (exception == null) {
						return new ConnectedState(connectable.getConnection(), configuration);
					} else {
						return new WarningState(connectable.getConnection(), exception, configuration);
					}
				} else if (currentState instanceof ExceptionState) {
					if (exception == null) {
						return new ConnectedState(connectable.getConnection(), configuration);
					} else {
						return new ExceptionState(exception, configuration);
					}
				} else {
					if (exception == null) {
						return currentState;
					} else {
						return new ExceptionState(exception, configuration);
					}
				}
			} else {
				return new ExceptionState(exception, configuration);
			}
		}
		if (event instanceof ConnectionServiceListener.ConnectingEvent) {
			return new ConnectingState(configuration);
		}
		return null;
	}

	private void removeConnectableListener(IConnectable connectable) {
		// An IConnectable2 listener is removed outright; a plain listener is killed instead, so
		// calls that still reach it are ignored.
		Object listener = registeredListeners.get(connectable);
		if (connectable instanceof IConnectable2 && listener instanceof IConnectableListener2) {
			((IConnectable2) connectable).removeListener((IConnectableListener2) listener);
		} else if (listener instanceof KillableConnectableListener) {
			((KillableConnectableListener) listener).kill();
		}
	}

	@Override
	public void setConnectable(String connectionCategoryId, IConnectable newConnectable) {
		// Map.put returns the connectable being replaced, so its listener can be detached after
		// the new connectable's listener is attached.
		IConnectable oldConnectable = connectables.put(connectionCategoryId, newConnectable);
		// Passing null stores no connectable and attaches nothing; the next getConnectable call
		// will try the registry again.
		if (newConnectable != null) {
			addConnectableListener(connectionCategoryId, newConnectable);
		}
		if (oldConnectable != null && oldConnectable != newConnectable) {
			removeConnectableListener(oldConnectable);
		}
	}

	/**
	 * Disconnects any connection categories related to a parent connectable
	 * @param connectableParent
	 */
	private void childrenDisconnect(final IParentConnectable connectableParent) {

		// Each child goes through the vetoable disconnect. A vetoed child is only logged and left
		// connected, and the loop continues with the next child.
		for (final String childCategory : connectableParent.getChildCategories()) {
			try {
				disconnect(childCategory);
			} catch (DisconnectVetoedException e) {
				debug.warning("childrenDisconnect", "disconnect vetoed for child category: " + childCategory);
			}
		}
	}

	/**
	 * Establishes the connection to any child category associated with a connectable.
	 * For each child category, it also registers a listener to disconnect
	 * the parent category if any of its children disconnect.
	 * 
	 * @param parentProfile
	 * 		the connection profile of the parent category. May be <code>null</code>
	 * @param parentConnectionCategory
	 * @param parentConnectable
	 * @throws ConnectionException 
	 */
	private void childrenConnect(final ConnectionProfile parentProfile, final String parentConnectionCategory, final IParentConnectable parentConnectable)
			throws ConnectionException {
		for (final String childCategory : parentConnectable.getChildCategories()) {
			// The child adopts the connection that the parent already holds for it, rather than
			// opening its own.
			final IConnection connection = parentConnectable.getChildConnection(childCategory);
			ConnectionConfiguration configuration = connection.getConfiguration();
			if (configuration != null) {
				// Prefers the child's own profile, found by the connection's configuration ID, and
				// falls back to the parent's profile when the manager has none.
				ConnectionProfile childProfile = connectionManager.getConnectionProfile(configuration.getID());
				if (childProfile == null) {
					childProfile = parentProfile;
				}
				IConnectable childConnectable = getConnectable(childCategory);
				if (connection != null && childConnectable != null) {
					// A child that is already connected is disconnected first; a veto there
					// propagates out of childrenConnect, and so out of markAsConnected.
					if (childConnectable.isConnected()) {
						disconnect(childCategory);
					}
					// Recorded before the events are fired, so the child's events carry this
					// profile and its later Disconnecting event is delivered.
					lastConfigurationsByCategory.put(childCategory, childProfile);
					final IConnectionCategory connectionCategory = connectionRegistry.getConnectionCategory(childCategory);
					notifyConnecting(connectionCategory, childConnectable, childProfile);
					childConnectable.setConnection(connection);
					notifyConnected(connectionCategory, childConnectable, childProfile);
				}

				// Ties the parent to the child. The first Disconnecting or Disconnected event for
				// the child retires this listener through makeStale. If that event is a
				// Disconnecting event while the parent is still connected, the child's disconnect
				// is vetoed and the parent category is disconnected instead, which takes its
				// children down through childrenDisconnect.
				this.addConnectionServiceListener(new ConnectionServiceListener() {

					@Override
					public void event(ConnectionServiceEvent event) {
						if (event.getConnectionCategoryId().equals(childCategory)
								&& (event instanceof ConnectionServiceListener.DisconnectingEvent || event instanceof ConnectionServiceListener.DisconnectedEvent)) {
							makeStale();

							if (event instanceof ConnectionServiceListener.DisconnectingEvent && parentConnectable.isConnected()) {
								((ConnectionServiceListener.DisconnectingEvent) event).veto();
								try {
									disconnect(parentConnectionCategory);
								} catch (DisconnectVetoedException e) {
									debug.warning("event", "attempted to disconnect parent category, but it was vetoed");
								}
							}

						}
					}
				});
			}
		}
	}

	@Override
	public void signOff() {
		// Disconnects are only scheduled here as jobs, while the credentials are cleared straight
		// away, before those jobs run.
		for (Map.Entry<String, IConnectable> entry : connectables.entrySet()) {
			if (entry.getValue() != null && entry.getValue().isConnected()) {
				final String aConnectionCategory = entry.getKey();
				disconnectAsync(aConnectionCategory);
			}
		}
		credentialsManager.clearAuthenticated();
	}

	public void switchToAlreadyConnected(IConnection connection, ConnectionProfile configuration) {
		debug.enter("switchToAlreadyConnected", connection.getConfiguration()); //$NON-NLS-1$
		// Adopts an already open connection for the profile's category, firing Connecting and
		// Connected around setConnection as a normal connect does, but never opening a connection
		// itself.
		if (!connection.isConnected() || connection.getConfiguration() == null) {
			//the connection is not already used
			debug.event("switchToAlreadyConnected", "Connection not already connected ", connection.getConfiguration()); //$NON-NLS-1$
			//TODO do we want to trigger here a connection?
			return;
		}
		//the connection is connected and there is a configuration for it
		final IConnectionCategory category = configuration.getConnectionDescriptor().getCategory();

		final IConnectable connectable = getConnectable(category.getId());

		debug.event("switchToAlreadyConnected", category, connectable); //$NON-NLS-1$

		// The profile passed in decides the category, not the connection's own configuration.
		notifyConnecting(category, connectable, configuration);
		connectable.setConnection(connection);
		lastConfigurationsByCategory.put(category.getId(), configuration);
		notifyConnected(category, connectable, configuration);
		debug.exit("switchToAlreadyConnected", connection.getConfiguration()); //$NON-NLS-1$
	}

	@Override
	public void connect(String configurationId) {
		// Runs synchronously and may prompt the user through doConnect, so it belongs on a worker
		// thread, as used by connectAsync. An unknown profile or a category without a connectable
		// throws IllegalArgumentException; other outcomes are reported as service events.
		debug.enter("connect", "configurationId=" + configurationId); //$NON-NLS-1$ //$NON-NLS-2$

		ConnectionProfile config = connectionManager.getConnectionProfile(configurationId);

		if (config == null) {
			throw new IllegalArgumentException("No configuration found with id: " + configurationId); //$NON-NLS-1$
		}

		final IConnectionCategory category = config.getConnectionDescriptor().getCategory();

		IConnectable connectable = getConnectable(category.getId());

		if (connectable == null) {
			throw new IllegalArgumentException("No connectable set for connection category '" + category.getId() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Clears the previous failure so that a later Disconnected event is not shown as that old
		// exception.
		setConnectionException(category, null);
		// Check basic framework capabilities
		ConnectionUtils.supportsMultipleConnections(config.getConnectionDescriptor());
		// Connect
		if (connectable.isConnected()) {
			// An open connection whose profile does not allow multiple connections is closed
			// before the new attempt. A ConnectionException from that disconnect is reported, but
			// it does not stop the new connect.
			boolean existingConnectionSupportsMultiple = false;
			if (connectable.getConnection() != null) {
				ConnectionProfile connectionProfile = connectionManager.getConnectionProfile(connectable.getConnection().getConfiguration().getID());
				existingConnectionSupportsMultiple = ConnectionUtils.supportsMultipleConnections(connectionProfile
					.getConnectionDescriptor());
				if (!existingConnectionSupportsMultiple) {
					try {
						disconnect(category.getId());
					} catch (ConnectionException ex) {
						setConnectionException(category, ex);
						notifyException(category, connectable, ex, this.lastConfigurationsByCategory.get(category.getId()));
					}
				}
			}
		}

		try {
			notifyConnecting(category, connectable, config);
			// Recorded before connecting, so exceptions raised by the connectable during the
			// attempt are reported against this profile, and a failed attempt still leaves it as
			// the category's last profile.
			lastConfigurationsByCategory.put(getCategoryId(config), config);

			IConnection newConnection = doConnect(configurationId);

			markAsConnected(connectable, newConnection, category, configurationId);
		} catch (ConnectionCancelledException ex) {
			// A cancelled attempt, such as authentication returning false, is reported as
			// Disconnected rather than as an exception.
			debug.event("doConnect", ex); //$NON-NLS-1$
			notifyDisconnected(category, connectable, config);
		} catch (ConnectionException ex) {
			setConnectionException(category, ex);
			notifyException(category, connectable, ex, config);
		}
	}

	private void markAsConnected(IConnectable connectable, IConnection newConnection, IConnectionCategory category,
			String configurationId) throws ConnectionException {
		// Used both by a fresh connect and by the fallback in disconnect. Child categories of a
		// parent connectable are connected and announced before the parent's own Connected event.
		ConnectionProfile config = connectionManager.getConnectionProfile(configurationId);
		lastConfigurationsByCategory.put(getCategoryId(config), config);
		connectable.setConnection(newConnection);
		if (connectable instanceof IParentConnectable) {
			childrenConnect(config, category.getId(), (IParentConnectable) connectable);
		}
		notifyConnected(category, connectable, config);
	}

	private List<String> getComponentIds(final IConnectionDescriptor descriptor, ConnectionConfiguration configuration) {
		// Collects the profile IDs named by the descriptor's CONNECTION_ID attributes, in
		// attribute order. An attribute with an empty value contributes nothing, except for one
		// descriptor and key combination, which falls back to a lookup by type and name.
		List<String> componentIds = new ArrayList<String>();
		for (IConnectionDescriptor.ExtendedAttribute attribute : descriptor.getExtendedAttributes()) {
			if (IConnectionDescriptor.ExtendedAttributeType.CONNECTION_ID == attribute.getType()) {
				String componentId = configuration.getExtendedAttribute(attribute.getKey());
				if (StringUtil.hasContent(componentId)) {
					componentIds.add(componentId);
				} else {
					//No component id stored, so look up a single configuration matching the stored type and name
					if ("com.ibm.cics.cm.comm.connection".equals(descriptor.getId()) && "SM_CONFIGURATION_ID".equals(attribute.getKey())) {
						String connectionTypeId = configuration.getExtendedAttribute("ID"); //$NON-NLS-1$
						final String connectionName = configuration.getExtendedAttribute("NAME"); //$NON-NLS-1$
						if (StringUtil.hasContent(connectionTypeId) && StringUtil.hasContent(connectionName)) {
							List<ConnectionProfile> configurationsForType = connectionManager.getConnectionProfiles(connectionTypeId);
							List<ConnectionProfile> matchingConfigurations = CollectionUtils.filter(configurationsForType, new Function<ConnectionProfile, Boolean>() {
								@Override
								public Boolean evaluate(ConnectionProfile v) {
									return connectionName.equals(v.getName());
								}
							});
							// Exactly one profile must match; for example, two profiles of that
							// type with the same name yield no component ID at all.
							if (matchingConfigurations.size() == 1) {
								componentIds.add(matchingConfigurations.get(0).getId());
							}
						}
					}
				}
			}
		}
		return componentIds;
	}

	/**
	 * Create a connection using the given configuration. Must be called from a worker thread as we can open dialogs to
	 * the user during connect
	 * 
	 * @param configurationId
	 * @return new IConnection object
	 * @throws ConnectionException if the connection failed
	 */
	private IConnection doConnect(final String configurationId) throws ConnectionException {
		debug.enter("doConnect", "configurationId=" + configurationId); //$NON-NLS-1$ //$NON-NLS-2$

		// Looked up once here only to fail early on an unknown ID; it is read again after
		// authentication.
		ConnectionProfile configuration = connectionManager.getConnectionProfile(configurationId);
		if (configuration == null) {
			throw new ConnectionException("Unknown configuration id: " + configurationId); //$NON-NLS-1$
		}

		// configuration may contain one time credentials
		for (CredentialsConfiguration config : credentialsManager.getAllCredentials()) {
			// Every one-time password credential is cleared, so each attempt has to ask for a new
			// one.
			if (config.isOneTimePassword()) {
				credentialsManager.clearAuthenticated(config.getID());
			}
		}

		// A false result from authentication cancels the attempt; connect reports it as
		// Disconnected.
		if (!updateCredentialsForConfiguration(configurationId)) {
			throw new ConnectionCancelledException();
		}

		// retrieving the configuration is necessary since credentials are in there
		configuration = connectionManager.getConnectionProfile(configurationId);

		// A new connection object is created on every attempt, including recursive retries.
		final IConnection connection = configuration.getConnectionDescriptor().createConnection();
		final ConnectionConfiguration connectionConfiguration = configuration.getConnectionConfiguration();
		// Composite connections first connect each component profile recursively. A failure in any
		// component propagates out of here, so the composite itself is never connected.
		if (connection instanceof ICompositeConnection) {
			List<String> componentConfigurationIds = getComponentIds(configuration.getConnectionDescriptor(), connectionConfiguration);
			Map<String, IConnection> componentConnections = new HashMap<String, IConnection>();
			for (String componentConfigurationId : componentConfigurationIds) {
				componentConnections.put(componentConfigurationId, doConnect(componentConfigurationId));
			}
			((ICompositeConnection) connection).setConfiguration(connectionConfiguration, componentConnections);
		} else {
			connection.setConfiguration(connectionConfiguration);
		}
		try {
			// On success the connection is returned already connected; the caller installs it on
			// the connectable.
			connection.connect();
			return connection;
		} catch (AuthenticationException ex) {
			// AuthenticationException and ConnectionCancelledException are caught ahead of the
			// general ConnectionException branch, so they skip the certificate and security
			// retries.
			debug.event("connect", configuration, ex); //$NON-NLS-1$
			// we were given bad credentials,
			// so mark them as invalid
			updateCredentialAsBad(configuration);
			throw ex;
		} catch (ConnectionCancelledException ex) {
			throw ex;
		} catch (ConnectionException ex) {
			// An accepted certificate or a resolved security setting leads to a full recursive
			// retry, including the credentials step. A declined certificate throws the original
			// exception from handleInvalidCertificate.
			if (handleInvalidCertificate(ex, configuration))
				return doConnect(configurationId);
			if (securityResolver.handleSecurityAmbiguity(ex, configuration.getConnectionParameters(), configuration.getConnectionProvider())) {
				return doConnect(configurationId);
			}
			// Any failure not resolved above is rewrapped with a message that names the profile.
			throw enhanceExceptionMessage(ex, configuration);
		} catch (Exception ex) {
			// Any other exception from setup or connect, such as a runtime failure, is wrapped in
			// a ConnectionException.
			throw new ConnectionException(ex);
		}
	}

	private String getCategoryId(ConnectionProfile configuration) {
		return configuration.getConnectionDescriptor().getCategory().getId();
	}

	static ConnectionException enhanceExceptionMessage(Exception exception, IConnectionParameters configuration) {
		// Only the exception itself is tested for InvalidAlgorithmParameterException. For the
		// message it looks one cause level down: a ConnectionException caused by
		// UnknownHostException("host1") yields the unknown-host message with host1 and the profile
		// name.
		String msg = ""; //$NON-NLS-1$
		Throwable cause = exception;
		if (cause instanceof InvalidAlgorithmParameterException) {
			return new EnhancedConnectionException(Messages.Invalid_truststore_empty, cause);
		} else {
			if (exception.getCause() != null) {
				cause = exception.getCause();
			}
			if (cause instanceof UnknownHostException) {
				String unknownHost = cause.getMessage();
				msg = MessageFormat.format(Messages.ConnectionExceptionMessageHelper_IZE0104E_failedUnknownHost, unknownHost, configuration.getName());
			} else {
				// With no cause, the message is built from the exception's own message.
				msg = MessageFormat.format(Messages.ConnectionExceptionMessageHelper_IZE0106E_failedWithError, cause.getMessage(), configuration.getName());
			}
			return new EnhancedConnectionException(msg, cause);
		}
	}

	/**
	 * Offers the user the chance to accept a certificate that caused the connection to fail.
	 *
	 * @param ex the connection failure
	 * @param configuration the configuration being connected
	 * @return <tt>true</tt> if the certificate was accepted and the connection should be retried,
	 *         <tt>false</tt> if the failure was not caused by a certificate
	 * @throws ConnectionException if the certificate was rejected or the trust store is not usable
	 */
	private boolean handleInvalidCertificate(ConnectionException ex, ConnectionProfile configuration)
			throws ConnectionException {
		CertificateInfo certificateInfo = locateRootCauseCertificate(ex);
		// A null chain means the failure was not a certificate problem, so the caller goes on to
		// its other recoveries.
		if (certificateInfo.chain != null) {
			debug.event("connect", configuration.getId(), certificateInfo.chain); //$NON-NLS-1$
			String trustStoreMessage = ExplorerSecurityHelper.validateTrustStoreDetail();
			// An empty detail from validateTrustStoreDetail means the trust store can take the
			// certificate; any text is the reason why it cannot.
			if (!StringUtil.hasContent(trustStoreMessage)) {
				debug.event("connect", "valid trust"); //$NON-NLS-1$ //$NON-NLS-2$
				// A name and host taken from a SecureCertificateException take precedence over the
				// profile's own name and host.
				if (canAcceptCertificate(certificateInfo.chain,
						certificateInfo.name != null ? certificateInfo.name : configuration.getName(),
						certificateInfo.host != null ? certificateInfo.host : ConfigurationUtils.getHost(configuration))) {
					debug.event("connect", "accept certificate"); //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}
				// The user declined the certificate, so the original failure stands.
				throw ex;
			}
			throw new ConnectionException("Unable to import certificate into store: " + trustStoreMessage, ex); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Job that allows disconnection from a category in a background thread
	 */
	private class DisconnectJob extends JobWithCancelingSupport {

		private final String connectionCategoryId;
		private String connectionId;

		private DisconnectJob(final String connectionCategoryId) {
			// A user job under the shared connection rule, so it waits for any running connect or
			// disconnect job that holds the same rule.
			super(Messages.ConnectionService_disconnecting);
			this.connectionCategoryId = connectionCategoryId;
			this.connectionId = null;
			setUser(true);
			setRule(connectionSchedulingRule);
		}

		private DisconnectJob(final String connectionCategoryId, final String connectionId) {
			this(connectionCategoryId);
			this.connectionId = connectionId;
			setUser(true);
			setRule(connectionSchedulingRule);
		}

		@Override
		protected IStatus runSub(final IProgressMonitor monitor) {
			// A temporary listener relabels the job and its progress task with the connection's
			// name when this category's Disconnecting event arrives. It is retired in finally
			// whether or not the disconnect goes through.
			ConnectionServiceListener jobListener = new ConnectionServiceListener() {

				@Override
				public void event(ConnectionServiceEvent event) {
					if (event.getConnectionCategoryId().equals(connectionCategoryId)) {
						if (event instanceof ConnectionServiceListener.DisconnectingEvent) {
							IConnection connection = event.getConnectable().getConnection();
							// Uses an empty name when the connectable currently holds no
							// connection.
							final String connectionName = connection != null ? connection.getName() : "";
							DisconnectJob.this.setName(Messages.bind(Messages.ConnectionService_disconnecting + " [{0}]", connectionName));
							monitor.beginTask(Messages.bind("IZE0105I " + Messages.ConnectionService_disconnectingConnectionLabel, connectionName), IProgressMonitor.UNKNOWN);
						}
					}
				}
			};

			try {
				addConnectionServiceListener(jobListener);

				disconnect(connectionCategoryId);

				return Status.OK_STATUS;
			} catch (DisconnectVetoedException ex) {
				// A veto is only logged, and the job still ends with OK status.
				debug.warning("runSub", ex);
				return Status.OK_STATUS;
			} finally {
				jobListener.makeStale();
			}
		}

		@Override
		protected void cancelingSub() {
			// Unable to cancel at the moment
		}

		@Override
		public boolean belongsTo(Object family) {
			// Compares by identity, so only the exact CONNECTION_JOB_FAMILY object matches when
			// jobs are looked up or awaited by family.
			if (family == CONNECTION_JOB_FAMILY) {
				return true;
			}
			return false;
		}

	}

	/**
	 * Result of locateRootCauseCertificate. chain stays null when no certificate was found, and
	 * name and host are set only from a SecureCertificateException.
	 */
	private static class CertificateInfo {
		private X509Certificate[] chain;
		private String name;
		private String host;
	}

	/**
	 * Report with a pop-up dialog if a certificate is acceptable or not.
	 *
	 * @param chain - an array of X509 certificates
	 * @param name - a connection name
	 * @param host - a connection host
	 * @return <tt>true</tt> if the user choice is to add certificate to trust storage, <tt>false</tt> otherwise.
	 */
	public static boolean canAcceptCertificate(X509Certificate[] chain, String name, String host) {
		// Opens the dialog and returns the user's choice.
		return AcceptCertificateDialog.acceptCertificate(chain, name, host);
	}

	private static CertificateInfo locateRootCauseCertificate(ConnectionException ex) {
		Throwable rootCause = ex.getCause();
		// The walk starts at ex's cause, not at ex itself, and looks at most five levels deep. For
		// example, a cause chain of IOException then CertPathValidatorException is matched on the
		// second step.
		int maxlaps = 5;
		CertificateInfo ci = new CertificateInfo();
		int i = 0;
		while (i < maxlaps && rootCause != null) {
			if (rootCause instanceof CertPathValidatorException) {
				CertPath certPath = ((CertPathValidatorException) rootCause).getCertPath();
				// A CertPathValidatorException without a path ends the search with no chain, so
				// the failure is not treated as a certificate problem.
				if (certPath != null) {
					List<? extends Certificate> certificates = certPath.getCertificates();
					List<X509Certificate> certArray = new ArrayList<X509Certificate>();
					for (Certificate cert : certificates) {
						// Certificates in the path that are not X509 are dropped.
						if (cert instanceof X509Certificate) {
							certArray.add((X509Certificate) cert);
						}
					}
					ci.chain = certArray.toArray(new X509Certificate[certArray.size()]);
					return ci;
				}
				return ci;
			} else if (rootCause instanceof SecureCertificateException) {
				SecureCertificateException sce = (SecureCertificateException) rootCause;
				ci.name = sce.getName();
				ci.host = sce.getHost();
				ci.chain = sce.getChain();
				return ci;
			} else {
				// A cause that points to itself ends the walk.
				if (rootCause.getCause() == rootCause) {
					return ci;
				}
				rootCause = rootCause.getCause();
			}
			i++;
		}
		return ci;
	}

	/**
	 * Uses the authentication provider to replace any credentials for a given configuration
	 */
	boolean updateCredentialsForConfiguration(String configurationId) {

		if (DebugOptions.DEBUG_CONNECTION) {
			debug.enter("authenticate", configurationId);
		}
		//If an authentication provider has been given then use it
		if (authenticationProvider != null) {
			// The provider's answer decides whether doConnect goes ahead; false cancels the
			// attempt.
			return authenticationProvider.authenticate(configurationId);
		}
		if (DebugOptions.DEBUG_CONNECTION) {
			debug.exit("authenticate", true);
		}
		// Without a provider the profile's stored credentials are used as they are.
		return true;
	}

	/**
	 * Marks the credentials used by a configuration as bad.
	 *
	 * @param config
	 *            the configuration that is in use
	 */
	private void updateCredentialAsBad(final ConnectionProfile config) {

		CredentialsConfiguration credentialsConfiguration = config.getCredentials();
		// A profile without credentials has nothing to invalidate.
		if (credentialsConfiguration != null) {
			credentialsManager.invalidate(credentialsConfiguration.getID());
		}
	}

	@Override
	public void connectAsync(final String configurationId) {
		debug.enter("connect", configurationId);

		// Unlike connect, an unknown profile ID is ignored here without any error.
		final ConnectionProfile config = connectionManager.getConnectionProfile(configurationId);

		if (config == null) {
			return;
		}

		final IConnectionCategory connectionCategory = config.getConnectionDescriptor().getCategory();

		Job connectJob = new Job(MessageFormat.format("Connect to {0}", connectionCategory.getAbbreviatedName())) {

			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				// The job returns OK in the normal case, because connect reports failures as
				// service events.
				connect(configurationId);
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family) {
				if (family == CONNECTION_JOB_FAMILY) {
					return true;
				}
				return false;
			}

		};
		connectJob.setUser(true);
		// Sharing connectionSchedulingRule with the disconnect jobs makes connect and disconnect
		// jobs run one after another.
		connectJob.setRule(connectionSchedulingRule);
		connectJob.schedule();
	}

	@Override
	public void disconnect(String connectionCategoryId, String connectionID) throws DisconnectVetoedException {

		// Acts only when the category holds a connection with a configuration. A matching ID runs
		// the full vetoable disconnect. A different ID makes an IMultiConnectable drop just that
		// connection, with no Disconnecting event and no veto; other connectables ignore the
		// request.
		IConnectable connectable = getConnectable(connectionCategoryId);
		IConnectionCategory category = connectionRegistry.getConnectionCategory(connectionCategoryId);
		if (connectable != null) {
			IConnection connection = connectable.getConnection();
			if (connection != null) {
				ConnectionConfiguration config = connection.getConfiguration();
				if (config != null) {
					String currentConnectionId = config.getID();
					if (currentConnectionId.equals(connectionID)) {
						//The connection ID matches the current connection's ID, use the default, single-connection mechanism
						disconnect(connectionCategoryId);
					} else {
						if (connectable instanceof IMultiConnectable) {
							// Looked up before disconnecting so that the Disconnected event can
							// name it; for an unknown ID it is null, and notifyListeners then
							// drops the event.
							final ConnectionProfile disconnectedConfiguration = getConnectionManager().getConnectionProfile(connectionID);
							//Use the multi-connections API if supported.
							try {
								((IMultiConnectable) connectable).disconnect(connectionID);
								notifyDisconnected(category, connectable, disconnectedConfiguration);
							} catch (ConnectionException ex) {
								setConnectionException(category, ex);
								notifyException(category, connectable, ex, disconnectedConfiguration);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void forceImmediateDisconnection(String connectionCategoryId, boolean invalidateCredentials) {
		debug.enter("forceImmediateDisconnection", connectionCategoryId);

		// Unlike disconnect, no Disconnecting event is fired, so nothing can veto, and no fallback
		// connection is restored.
		IConnectable connectable = getConnectable(connectionCategoryId);
		IConnectionCategory category = connectionRegistry.getConnectionCategory(connectionCategoryId);
		// The connection is captured before setConnection(null) so its credentials can still be
		// found afterwards.
		IConnection connection = connectable != null ? connectable.getConnection() : null;
		if (connectable != null) {
			final ConnectionProfile disconnectedConfiguration = lastConfigurationsByCategory.get(connectionCategoryId);
			if (connectable.isConnected()) {
				try {
					// A disconnect failure is reported, but the connectable is cleared anyway.
					connectable.disconnect();
				} catch (ConnectionException ex) {
					setConnectionException(category, ex);
					notifyException(category, connectable, ex, disconnectedConfiguration);
				}
			}

			connectable.setConnection(null);
			if (connectable instanceof IParentConnectable) {
				childrenDisconnect((IParentConnectable) connectable);
			}

			notifyDisconnected(category, connectable, disconnectedConfiguration);
		}
		if (invalidateCredentials && connection != null && connection.getConfiguration() != null) {
			// Finds the credentials through the connection's own configuration ID rather than
			// through the category's last profile.
			updateCredentialAsBad(connectionManager.getConnectionProfile(connection.getConfiguration().getID()));
		}
	}

	@Override
	public void disconnect(String connectionCategoryId) throws DisconnectVetoedException {

		debug.enter("disconnect", connectionCategoryId); //$NON-NLS-1$

		IConnectable connectable = getConnectable(connectionCategoryId);
		final IConnectionCategory category = connectionRegistry.getConnectionCategory(connectionCategoryId);
		IConnection connectionToFallBackTo = null;

		if (connectable != null) {

			boolean veto = false;

			// Only a connected connectable asks listeners first; a disconnected one is cleaned up
			// without a Disconnecting event.
			if (connectable.isConnected()) {
				veto = notifyDisconnecting(category, connectable);
			}

			debug.event("disconnect", veto); //$NON-NLS-1$

			// A veto throws before anything has changed.
			if (veto) {
				throw new DisconnectVetoedException(MessageFormat.format(
						"Could not disconnect connection category \"{0}\", as disconnection was vetoed", //$NON-NLS-1$
						connectionCategoryId));
			}

			// Read before the connection is cleared. The entry in lastConfigurationsByCategory is
			// left in place, so the category still shows its last profile.
			final ConnectionProfile disconnectedConfiguration = lastConfigurationsByCategory.get(connectionCategoryId);

			try {
				connectable.disconnect();
				if (connectable instanceof IMultiConnectable) {
					// Taken only after a successful disconnect; after a failure no fallback is
					// tried.
					connectionToFallBackTo = ((IMultiConnectable) connectable).getPreviousConnection();
				}
			} catch (ConnectionException ex) {
				setConnectionException(category, ex);
				notifyException(category, connectable, ex, disconnectedConfiguration);
			}

			// Cleared even when the disconnect failed.
			connectable.setConnection(null);
			if (connectable instanceof IParentConnectable) {
				childrenDisconnect((IParentConnectable) connectable);
			}

			// The child categories are disconnected before the parent's Disconnected event is
			// fired.
			notifyDisconnected(category, connectable, disconnectedConfiguration);

			//If there is a connection to fall back to.
			if (connectionToFallBackTo != null && connectionToFallBackTo.isConnected()) {
				final String configurationId = connectionToFallBackTo.getConfiguration().getID();
				final ConnectionProfile connectionProfile = connectionManager.getConnectionProfile(configurationId);
				try {
					//Restore the previous connection without reconnecting it
					markAsConnected(connectable, connectionToFallBackTo, category, configurationId);
				} catch (ConnectionException ex) {
					setConnectionException(category, ex);
					notifyException(category, connectable, ex, connectionProfile);
				}
			}
		}
	}

	@Override
	public void disconnectAsync(final String connectionCategoryId) {
		// Returns at once: the outcome arrives as service events, and a veto only logs a warning
		// inside the job.
		final Job disconnectJob = new DisconnectJob(connectionCategoryId, null);
		disconnectJob.schedule();
	}

	/**
	 * @return the connection manager.
	 */
	@Override
	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	@Override
	public IConnectionState getConnectionState(String connectionCategoryId) {
		// Falls back in order: the recorded state, then a DisconnectedState for a last profile
		// with a non-empty ID, then NoConnection. A null stored after a plain Disconnected event
		// counts as no recorded state.
		IConnectionState state = categoriesToState.get(connectionCategoryId);
		if(state != null){
			return state;
		}
		
		final ConnectionProfile lastConfig = lastConfigurationsByCategory.get(connectionCategoryId);
		if (lastConfig != null && !StringUtil.isEmpty(lastConfig.getId())) {
			return new DisconnectedState(lastConfig);
		}
		return new NoConnection(connectionCategoryId);
	}

	@Override
	public List<IConnectionCategory> getConnectionCategories() {
		// A fixed-size list view over the registry's array.
		return Arrays.asList(connectionRegistry.getConnectionCategories());
	}

	@Override
	public IConnectionState getConnectionState(ConnectionProfile configuration) {
		// Profiles never seen in an event, or whose state was removed, report DisconnectedState.
		IConnectionState connectionState = this.configurationIDsToState.get(configuration.getId());
		return connectionState != null ? connectionState : new DisconnectedState(configuration);
	}

	/**
	 * An IConnectable listener that can be made to ignore all calls.
	 * 
	 * Calls that reach the listener after it has been removed from its IConnectable are ignored
	 * once the listener has been killed.
	 * 
	 */
	private static class KillableConnectableListener implements IConnectableListener {

		/**
		 * Once set, every later call is dropped; it is never reset.
		 */
		boolean dead = false;

		private final IConnectableListener delegate;

		public KillableConnectableListener(IConnectableListener delegate) {
			this.delegate = delegate;
		}

		@Override
		public void disconnected() {
			if (!dead) {
				delegate.disconnected();
			}
		}

		@Override
		public void exception(Exception ex) {
			if (!dead) {
				delegate.exception(ex);
			}
		}

		public void kill() {
			dead = true;
		}
	}

	public DefaultConnectionService getDefaultConnectionService() {
		return defaultConnectionService;
	}

	public void connectToDefaultConnections() {
		//Only connect to a default connection if that category
		//has a connectable.
		List<IConnectionCategory> connectionCategories = getConnectionCategories();
		for (IConnectionCategory connectionCategory : connectionCategories) {
			ConnectionProfile defaultConnection = defaultConnectionService.getDefaultConnectionProfile(connectionCategory);
			if (defaultConnection != null) {
				// getConnectable may load and cache the connectable here; categories with none are
				// logged and skipped.
				if (getConnectable(connectionCategory.getId()) != null) {
					// Each default profile connects in its own job, and the shared rule makes
					// those jobs run one at a time.
					connectAsync(defaultConnection.getId());
				} else {
					debug.warning("connectToDefaultConnections", connectionCategory.getId(),
						"Couldn't connect because there's no connectable.");
				}
			}
		}
	}

	/**
	 * Contains and conflicts with only itself, so the connect and disconnect jobs that use it
	 * never overlap, while jobs without it are unaffected.
	 */
	private static final ISchedulingRule connectionSchedulingRule = new ISchedulingRule() {

		@Override
		public boolean contains(ISchedulingRule rule) {
			if (connectionSchedulingRule == rule) {
				return true;
			}
			return false;
		}

		@Override
		public boolean isConflicting(ISchedulingRule rule) {
			if (connectionSchedulingRule == rule) {
				return true;
		 }
		 return false;
		}
	};

}
