/*
 * Tracks one default connection profile per connection category and tells listeners whenever a
 * default is set. The constructor subscribes to the connection manager, so that removing or
 * updating the current default profile flows through updateDefault into
 * setDefaultConnectionProfile. Every setDefaultConnectionProfile call stores the profile and then
 * fires a DefaultConnectionChangedEvent with the previous and the new value.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.EventManager;
import com.ibm.cics.common.util.StaleableEventListener;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.connections.ConnectionManagerListener;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.IConnectionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the default {@link ConnectionProfile} for a category.
 *
 */
public class DefaultConnectionService {

	/**
	 * A category whose default was cleared stays in the map with a null value, which get reports
	 * just as it would a category that was never set.
	 */
	private final Map<IConnectionCategory, ConnectionProfile> defaultConnections = new HashMap<IConnectionCategory, ConnectionProfile>();

	private EventManager<DefaultConnectionChangedEvent> eventManager = new EventManager<DefaultConnectionChangedEvent>();

	/**
	 * Event carrying the category with its default before and after the change; either profile may
	 * be null.
	 */
	public static class DefaultConnectionChangedEvent { 
		private final IConnectionCategory category;
		private final ConnectionProfile oldProfile;
		private final ConnectionProfile newProfile;
		
		DefaultConnectionChangedEvent(IConnectionCategory category, ConnectionProfile oldProfile, ConnectionProfile newProfile) {
			this.category = category;
			this.oldProfile = oldProfile;
			this.newProfile = newProfile;
		}
		
		public IConnectionCategory getCategory() { 
			return category;
		}
		
		public ConnectionProfile getNewProfile() {
			return newProfile;
		}
		
		public ConnectionProfile getOldProfile() { 
			return oldProfile;
		}
		
	}
	
	/**
	 * Subclass this and pass it to addDefaultConnectionServiceListener to hear about default
	 * changes.
	 */
	public static abstract class DefaultConnectionServiceListener extends StaleableEventListener<DefaultConnectionChangedEvent> { }

	
	public DefaultConnectionService(IConnectionManager connectionManager) { 
		connectionManager.addListener(new com.ibm.cics.core.connections.ConnectionManagerListener() {
			
			public void event(ConnectionManagerListener.ConnectionManagerEvent event) {
				if (event instanceof ConnectionProfileRemovedEvent) {
					ConnectionProfileRemovedEvent connectionProfileRemovedEvent = (ConnectionProfileRemovedEvent) event;
					// Removing the default clears it: with P the default of C, removing P gives
					// setDefaultConnectionProfile(C, null) and an event (C, P, null).
					updateDefault(connectionProfileRemovedEvent.getConnectionProfile(), null);
				} else if (event instanceof com.ibm.cics.core.connections.ConnectionManagerListener.ConnectionProfileUpdatedEvent) { 
					com.ibm.cics.core.connections.ConnectionManagerListener.ConnectionProfileUpdatedEvent connectionProfileUpdatedEvent = (com.ibm.cics.core.connections.ConnectionManagerListener.ConnectionProfileUpdatedEvent) event;
					// The updated profile becomes the new default, stored under the old profile's
					// category.
					updateDefault(connectionProfileUpdatedEvent.getOldConnectionProfile(), connectionProfileUpdatedEvent.getConnectionProfile());
				}
			}
			
			public void updateDefault(ConnectionProfile oldConnectionProfile, ConnectionProfile newConnectionProfile) { 
				// Only acts when the old profile is the current default; a null old profile gives
				// false here.
				if (isDefault(oldConnectionProfile)) { 
					setDefaultConnectionProfile(oldConnectionProfile.getConnectionDescriptor().getCategory(), newConnectionProfile);
				}
			}
		});
	}

	/**
	 * Returns false for null or when the category has no default; otherwise compares against the
	 * stored default.
	 */
	public boolean isDefault(ConnectionProfile connectionProfile) { 
		if (connectionProfile != null) { 
			IConnectionCategory category = connectionProfile.getConnectionDescriptor().getCategory();
			ConnectionProfile defaultConnectionProfile = getDefaultConnectionProfile(category);
			if (defaultConnectionProfile != null) { 
				// Matches by equals, so an equal but separate profile instance also counts as the
				// default.
				return connectionProfile.equals(defaultConnectionProfile);
			} else { 
				if (connectionProfile == null) { 
					return true;
				} else { 
					return false;
				}
			}
		}
		return false;
	}
	
	public ConnectionProfile getDefaultConnectionProfile(IConnectionCategory category) {
		return defaultConnections.get(category);
	}

	public void setDefaultConnectionProfile(IConnectionCategory category, ConnectionProfile profile) {
		// put returns the replaced value (null if none), and the event fires even when the new
		// profile equals the old one.
		ConnectionProfile oldProfile = defaultConnections.put(category, profile);
		eventManager.notifyListeners(new DefaultConnectionChangedEvent(category, oldProfile, profile)); 
	}

	public void addDefaultConnectionServiceListener(DefaultConnectionServiceListener defaultConnectionServiceListener) {
		eventManager.addListener(defaultConnectionServiceListener);
	}

}
