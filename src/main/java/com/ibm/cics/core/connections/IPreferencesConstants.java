/*
 * Holds the string constants used as preference keys and qualifiers for connection, credential,
 * server and SSL settings, so every caller spells each key the same way.
 */
package com.ibm.cics.core.connections;

public interface IPreferencesConstants {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor Ltd. 2011, 2012 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; //$NON-NLS-1$

	static final String PASSWORD_SAVEABLE = "passwordSaveable"; //$NON-NLS-1$

	static final String CREDENTIAL_ID = "CREDENTIAL_ID"; //$NON-NLS-1$

	static final String SERVER_NAME = "SERVER_NAME";

	/**
	 * The stored key text is PORT_NAME rather than PORT_NUMBER, so values saved under this
	 * constant can be read back only by using the same constant or that exact text.
	 */
	static final String PORT_NUMBER = "PORT_NAME";

	static final String OVERRIDE_SSL = "OVERRIDE_SSL";

	static final String CONFIRM_SSL = "CONFIRM_SSL";

	static final String USER_ID = "USER_ID"; //$NON-NLS-1$

	static final String CONNECTION_PROVIDER_ID = "CONNECTION_PROVIDER_ID"; //$NON-NLS-1$

	/**
	 * Unlike the upper-case keys above, this is a dotted qualifier naming a preference scope.
	 */
	static final String PASSPHRASE_QUALIFIER = "com.ibm.cics.core.passphrase"; //$NON-NLS-1$

	static final String PREF_DATA_VERSION = "CICS_CORE_UI_DATA_VERSION"; //$NON-NLS-1$

	static final String CONFIG_NAME = "CONFIG_NAME";

	@Deprecated
	static final String CONNECTION_PREFERENCES_QUALIFIER = "com.ibm.cics.core.connections"; //$NON-NLS-1$

	static final String CONNECTIONS = "connections"; //$NON-NLS-1$

}
