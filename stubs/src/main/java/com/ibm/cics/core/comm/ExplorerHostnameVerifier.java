/* Stand-in for com.ibm.cics.core.comm (not the real product code): names of the hostname verification system properties. */
package com.ibm.cics.core.comm;

/**
 * Names of the system properties that control whether the user may turn off TLS hostname
 * verification (preference <code>com.ibm.cics.core.comm.overrideHostnameVerification</code>).
 */
public class ExplorerHostnameVerifier {

	/** When "false", the user may not turn hostname verification off. Default "true". */
	public static final String ALLOW_OVERRIDE_HOSTNAME_VERIFICATION = "com.ibm.cics.core.comm.allowOverrideHostnameVerification"; //$NON-NLS-1$

	/** When "true", hostname verification is off whatever the preference says. Default "false". */
	public static final String FORCE_OVERRIDE_HOSTNAME_VERIFICATION = "com.ibm.cics.core.comm.forceOverrideHostnameVerification"; //$NON-NLS-1$
}
