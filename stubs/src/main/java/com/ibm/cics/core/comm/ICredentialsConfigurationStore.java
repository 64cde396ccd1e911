/* Stand-in for com.ibm.cics.core.comm (not the real product code): a store of login details. */
package com.ibm.cics.core.comm;

/**
 * A store of {@link CredentialsConfiguration}s. The plug-in's credentials manager extends it and
 * declares its own methods.
 */
public interface ICredentialsConfigurationStore {
}
