package com.ibm.cics.core.connections;

import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.ICredentialsConfigurationStore;

import java.util.Collection;

/**
 * Credentials manager extending {@link ICredentialsConfigurationStore}.
 *
 */
@SuppressWarnings("deprecation")
public interface ICredentialsManager extends ICredentialsConfigurationStore {

	/**
	 * Credentials are addressed by ID, not by name, as isAuthenticatedInthisSession states. The
	 * authenticated flag lasts only for the current session. clearAuthenticated() resets it for
	 * every credential, while clearAuthenticated(String) resets only the one given.
	 * setAuthenticatedInThisSession is deprecated. update(CredentialsConfiguration) replaces the
	 * stored entry with the same ID, and the two-argument overload adds a flag saying whether a
	 * save should be attempted. createNewName gives a name unique only within this collection.
	 * isPasswordSaveable reports whether this manager supports saving passwords at all.
	 */
	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor Ltd. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; //$NON-NLS-1$

	/**
	 * Add a listener to get notified on credentials manager events.
	 *
	 * @param listener
	 *            listener to add
	 */
	public void addCredentialsManagerListener(CredentialsManagerListener listener);

	/**
	 * Marks whether the supplied credentials have been successfully authenticated in this session.
	 *
	 * @param credentials
	 *            User credentials
	 * @param authenticated
	 *            <code>true</code> if the given credentials have been successfully used in this
	 *            session, <code>false</code> otherwise.
	 */
	@Deprecated
	public void setAuthenticatedInThisSession(CredentialsConfiguration credentials, boolean authenticated);

	/**
	 * Returns <code>true</code> if the given credentials have been authenticated successfully in
	 * this session.
	 *
	 * @param credentialsId
	 *            The ID (not name) of the credentials to check
	 * @return <code>true</code> if the given credentials have been successfully used in the current
	 *         session, <code>false</code> otherwise.
	 */
	public boolean isAuthenticatedInthisSession(String credentialsId);

	/**
	 * Creates a credential name that is unique to this collection.
	 *
	 * @return A unique credential name
	 */
	public String createNewName();

	/**
	 * Clears the authenticated state of all credentials.
	 */
	public void clearAuthenticated();

	/**
	 * Clears the authenticated state of the given credentials.
	 *
	 * @param credentialsId
	 *            The ID of the credentials
	 */
	public void clearAuthenticated(String credentialsId);

	/**
	 * Obtain the collection of credentials associated with this store
	 *
	 * @return The current collection of credentials
	 */
	public Collection<CredentialsConfiguration> getAllCredentials();

	/**
	 * Removes the credentials configuration object that corresponds to the specified ID from the
	 * store
	 *
	 * @param credentialsId
	 *            credentials to remove
	 */
	public void remove(String credentialsId);

	/**
	 * @return <code>true</code> if the current credentials manager supports the saving of passwords
	 */
	public boolean isPasswordSaveable();

	/**
	 * Invalidates the credentials with the specified ID
	 *
	 * @param credentialsId
	 *            ID of the credentials to invalidate
	 */
	public void invalidate(String credentialsId);

	/**
	 * Find existing credentials with specified credentials configuration ID
	 *
	 * @param credentialsId
	 *            desired credentials
	 * @return the credentials configuration with the given ID
	 */
	public CredentialsConfiguration findCredentialsConfigurationByID(String credentialsId);

	/**
	 * Updates the stored credentials with the given {@link CredentialsConfiguration}.
	 *
	 * @param credentials
	 *            The {@link CredentialsConfiguration} used to update the credentials in the
	 *            collection that have the same ID
	 */
	public void update(CredentialsConfiguration credentials);

	/**
	 * Performs the same as {@link ICredentialsManager#update(CredentialsConfiguration)}, with a
	 * flag controlling whether a save should be attempted.
	 *
	 * @param credentials
	 *            The credentials to update
	 * @param save
	 *            <code>true</code> if a save operation should be attempted, <code>false</code>
	 *            otherwise.
	 */
	public void update(CredentialsConfiguration credentials, boolean save);

}
