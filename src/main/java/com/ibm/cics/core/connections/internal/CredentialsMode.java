package com.ibm.cics.core.connections.internal;

/**
 * Represents the modes in which credentials dialogs and pages can operate.
 */
public enum CredentialsMode {
	/**
	 * CredentialsDialog tests only EDIT_CREDENTIAL; every other mode takes its create path.
	 */
	CREATE_FIRST_CREDENTIAL,
	CREATE_OR_SELECT_CREDENTIAL,
	AUTHENTICATE_CREDENTIAL,
	EDIT_CREDENTIAL, 
	CHANGE_PASSWORD,
	CREATE_NEW_CREDENTIAL
}
