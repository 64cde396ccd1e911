/*
 * Listener for credentials manager changes, typed to the event family declared inside it. The base
 * event carries no data, so each subclass adds what it reports: the added configuration, the
 * existing and replacement pair, or the removed one. A receiver tells the kinds apart by the
 * event's runtime class.
 */
package com.ibm.cics.core.connections;

import com.ibm.cics.common.util.StaleableEventListener;
import com.ibm.cics.core.comm.CredentialsConfiguration;

/**
 * The type argument limits this listener to events derived from CredentialsManagerEvent, the
 * nested base class.
 */
public abstract class CredentialsManagerListener extends StaleableEventListener<CredentialsManagerListener.CredentialsManagerEvent> {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Events emitted by the credentials manager
	 */
	public abstract static class CredentialsManagerEvent {

	}

	/**
	 * Emitted to indicate that a new credential has been added
	 */
	public static class CredentialAddedEvent extends CredentialsManagerEvent {
		/**
		 * Final and set only in the constructor, so the event cannot change after it is created.
		 */
		private final CredentialsConfiguration config;
		
		public CredentialAddedEvent (CredentialsConfiguration config) {
			this.config = config;
		}
		public CredentialsConfiguration getCredentialsConfiguration() {
			return this.config;
		}
	}
	
	/**
	 * Emitted to indicate that an existing credential has been changed
	 */
	public static class CredentialModifiedEvent extends CredentialsManagerEvent {
		/**
		 * The configuration as it was before the change, reported alongside its replacement.
		 */
		private final CredentialsConfiguration existing;
		private final CredentialsConfiguration replacement;
		
		/**
		 * Neither argument is checked, so a null passes straight through to the getters.
		 */
		public CredentialModifiedEvent (CredentialsConfiguration existing, CredentialsConfiguration replacement) {
			this.existing = existing;
			this.replacement = replacement;
		}
		
		public CredentialsConfiguration getExisting() {
			return existing;
		}
		
		public CredentialsConfiguration getReplacement() {
			return replacement;
		}
	}
	
	/**
	 * Emitted to indicate that an existing credential has been removed
	 */
	public static class CredentialRemovedEvent extends CredentialsManagerEvent {
		/**
		 * The configuration that is no longer present, kept so a listener can still see what was
		 * removed.
		 */
		private final CredentialsConfiguration removed;
		
		public CredentialRemovedEvent (CredentialsConfiguration removed) {
			this.removed = removed;
		}
		
		public CredentialsConfiguration getRemoved() {
			return removed;
		}
	}
}
