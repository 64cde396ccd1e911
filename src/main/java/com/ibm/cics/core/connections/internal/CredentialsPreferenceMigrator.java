package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.connections.ICredentialsManager;

import java.util.List;

/**
 * Migrates credentials from old preferences into the credentials manager
 */
public class CredentialsPreferenceMigrator {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private final ICredentialsManager credentialsManager;
	private final OldCredentialsReader credentialsReader;
	private final boolean removeOldPrefs;

	/**
	 * @param credentialsManager the credentials manager to be used
	 * @param credentialsReader the credentials reader that is used to extract old preferences
	 * @param removeOldPrefs true if old preferences should be removed after migration
	 */
	public CredentialsPreferenceMigrator(ICredentialsManager credentialsManager, OldCredentialsReader credentialsReader,
			boolean removeOldPrefs) {
		this.credentialsManager = credentialsManager;
		this.credentialsReader = credentialsReader;
		this.removeOldPrefs = removeOldPrefs;
	}

	/**
	 * Copies each old credentials configuration into the credentials manager, then optionally clears the old preferences
	 */
	public void migrate() {
		// Each old configuration goes through update. An ID already stored with equal content
		// causes no event, and one with different content fires a modified event.
		List<CredentialsConfiguration> credentialsConfigurations = credentialsReader.getCredentialsConfigurations();
		for (CredentialsConfiguration credentialsConfiguration : credentialsConfigurations) {
			credentialsManager.update(credentialsConfiguration);
		}
		// The old preferences are cleared only after every update has returned, so an exception
		// during migration leaves them in place.
		if (removeOldPrefs) {
			credentialsReader.clear();
		}
	}

}
