package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.EventManager;
import com.ibm.cics.common.util.StaleableEventListener;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.connections.CredentialsManagerListener;
import com.ibm.cics.core.connections.IConnectionCredentialsManager;
import com.ibm.cics.core.connections.ICredentialsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Keeps which credentials each connection uses, as a link from connection id to credentials id.
 * The links are stored as one preference entry per connection under the "connectionCredentials"
 * child of the plug-in's instance node, so they survive a restart. Listeners are told when a link
 * changes, and when the credentials a link names are added, modified or removed. A removed
 * credential takes its links with it.
 */
public class ConnectionCredentialsManager implements IConnectionCredentialsManager {

	private static final String CONNECTION_CREDENTIALS_NODE_NAME = "connectionCredentials"; //$NON-NLS-1$

	private static final Debug debug = new Debug(ConnectionCredentialsManager.class);

	/**
	 * Listeners for link changes are registered through this type.
	 */
	public abstract static class ConnectionCredentialsManagerListener extends StaleableEventListener<ConnectionCredentialsManagerEvent> {
	}

	/**
	 * Events emitted by the connection credentials manager
	 */
	public abstract static class ConnectionCredentialsManagerEvent {
	}

	/**
	 * Emitted when the credentials a connection uses have changed: the link was set or cleared, or
	 * the linked credentials were modified or removed.
	 */
	public static class ConnectionCredentialsChangedEvent extends ConnectionCredentialsManagerEvent {
		private final String connectionId;
		private final CredentialsConfiguration credentials;

		public ConnectionCredentialsChangedEvent(String connectionId, CredentialsConfiguration credentials) {
			this.connectionId = connectionId;
			this.credentials = credentials;
		}

		public String getConnectionId() {
			return connectionId;
		}

		/**
		 * @return the credentials the connection now uses, or <code>null</code> if it has none
		 */
		public CredentialsConfiguration getCredentials() {
			return credentials;
		}
	}

	private final ICredentialsManager credentialsManager;

	private final Preferences node;

	/**
	 * Connection id to credentials id, with the reverse lookup used when credentials change.
	 */
	private final BiDiMap<String, String> links = new BiDiMap<String, String>();

	private final EventManager<ConnectionCredentialsManagerEvent> eventManager = new EventManager<ConnectionCredentialsManagerEvent>();

	/**
	 * Loads the saved links and starts following changes to the credentials.
	 * 
	 * @param credentialsManager the manager that holds the credentials the links name
	 */
	public ConnectionCredentialsManager(ICredentialsManager credentialsManager) {
		this.credentialsManager = credentialsManager;
		this.node = InstanceScope.INSTANCE.getNode("com.ibm.cics.core.connections").node(CONNECTION_CREDENTIALS_NODE_NAME); //$NON-NLS-1$
		try {
			for (String connectionId : node.keys()) {
				String credentialsId = node.get(connectionId, null);
				if (credentialsId != null) {
					links.getKeysMap().put(connectionId, credentialsId);
				}
			}
		} catch (BackingStoreException e) {
			debug.error("<init>", e); //$NON-NLS-1$
		}

		credentialsManager.addCredentialsManagerListener(new CredentialsManagerListener() {
			@Override
			public void event(CredentialsManagerEvent event) {
				if (event instanceof CredentialAddedEvent) {
					CredentialsConfiguration added = ((CredentialAddedEvent) event).getCredentialsConfiguration();
					notifyLinked(added.getID(), added, false);
				} else if (event instanceof CredentialModifiedEvent) {
					CredentialsConfiguration replacement = ((CredentialModifiedEvent) event).getReplacement();
					notifyLinked(replacement.getID(), replacement, false);
				} else if (event instanceof CredentialRemovedEvent) {
					notifyLinked(((CredentialRemovedEvent) event).getRemoved().getID(), null, true);
				}
			}
		});
	}

	/**
	 * Tells listeners about every connection linked to the given credentials id, optionally
	 * dropping those links first.
	 */
	private void notifyLinked(String credentialsId, CredentialsConfiguration credentials, boolean unlink) {
		List<String> connectionIds;
		synchronized (links) {
			Set<String> linked = links.getValuesMap().get(credentialsId);
			connectionIds = linked == null ? new ArrayList<String>() : new ArrayList<String>(linked);
			if (unlink && !connectionIds.isEmpty()) {
				links.getValuesMap().remove(credentialsId);
				for (String connectionId : connectionIds) {
					node.remove(connectionId);
				}
				persist();
			}
		}
		for (String connectionId : connectionIds) {
			eventManager.notifyListeners(new ConnectionCredentialsChangedEvent(connectionId, credentials));
		}
	}

	/**
	 * Links the connection to the credentials, replacing any earlier link. Listeners are told only
	 * when the link actually changes.
	 * 
	 * @param connectionId the id of the connection
	 * @param credentialsId the id of the credentials, or <code>null</code> to remove the link
	 */
	@Override
	public void associate(String connectionId, String credentialsId) {
		synchronized (links) {
			String oldCredentialsId = links.getKeysMap().get(connectionId);
			if (credentialsId == null ? oldCredentialsId == null : credentialsId.equals(oldCredentialsId)) {
				return;
			}
			if (credentialsId == null) {
				links.getKeysMap().remove(connectionId);
				node.remove(connectionId);
			} else {
				links.getKeysMap().put(connectionId, credentialsId);
				node.put(connectionId, credentialsId);
			}
			persist();
		}
		eventManager.notifyListeners(new ConnectionCredentialsChangedEvent(connectionId, getCredentials(connectionId)));
	}

	/**
	 * @param connectionId the id of the connection
	 * @return the credentials linked to the connection, or <code>null</code> if there is no link or
	 *         the linked credentials no longer exist
	 */
	public CredentialsConfiguration getCredentials(String connectionId) {
		String credentialsId;
		synchronized (links) {
			credentialsId = links.getKeysMap().get(connectionId);
		}
		return credentialsManager.findCredentialsConfigurationByID(credentialsId);
	}

	public ICredentialsManager getCredentialsManager() {
		return credentialsManager;
	}

	/**
	 * Adds a listener that is told when the credentials of a connection change
	 */
	public void addListener(ConnectionCredentialsManagerListener listener) {
		eventManager.addListener(listener);
	}

	private void persist() {
		try {
			node.flush();
		} catch (BackingStoreException ex) {
			debug.error("persist", "Error writing connection credentials", ex); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
