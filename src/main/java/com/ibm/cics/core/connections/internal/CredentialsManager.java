/*
 * Keeps credential configurations in a "credentials" child of a preferences node, one key per
 * credential ID, whose value is a comma-separated list of fields. Passwords are held apart in an
 * IConnectionPasswordStorage. An in-memory map of credentials authenticated in this session sits
 * alongside the store, and lookups check that map before reading the node, so a cached entry wins
 * over the stored one. update compares with the stored copy, writes the password and serialized
 * form, adjusts the session map and, when something changed, flushes the node and notifies
 * listeners. remove and invalidate reuse the same read, update and notify steps.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.EventManager;
import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.CertificateDetails;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.connections.CredentialsManagerListener;
import com.ibm.cics.core.connections.CredentialsManagerListener.CredentialAddedEvent;
import com.ibm.cics.core.connections.CredentialsManagerListener.CredentialModifiedEvent;
import com.ibm.cics.core.connections.CredentialsManagerListener.CredentialRemovedEvent;
import com.ibm.cics.core.connections.CredentialsManagerListener.CredentialsManagerEvent;
import com.ibm.cics.core.connections.ICredentialsManager;
import com.ibm.cics.eclipse.common.IConnectionPasswordStorage;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class CredentialsManager implements ICredentialsManager {
 
	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2011, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	private static final String CREDENTIALS_NODE_NAME = "credentials"; //$NON-NLS-1$
	private static final String ENCODING_TYPE = "UTF8"; //$NON-NLS-1$
	
	private static final Debug debug = new Debug(CredentialsManager.class);
	
	/**
	 * Keyed by credential ID; besides marking authentication it acts as a cache that
	 * findCredentialsConfigurationByID and getAllCredentials consult first.
	 */
	private Map<String, CredentialsConfiguration> authenticatedInThisSession = new HashMap<String, CredentialsConfiguration>();

	private EventManager<CredentialsManagerEvent> eventManager = new EventManager <CredentialsManagerEvent>();
	
	private final Preferences credentialsNode;
	private final IConnectionPasswordStorage passwordStorage;
	private final boolean canSavePasswords;

	/**
	 * @param node the Node from which the CredentialsManager will read and save to
	 * @param passwordStore the password store
	 * @param passwordSaveable true if the passwords can be saved in the password store
	 */
	public CredentialsManager(Preferences node, IConnectionPasswordStorage passwordStore, boolean passwordSaveable) {
		// canSavePasswords and passwordStorage are assigned before the loop because read, reached
		// through getAllCredentials, uses both.
		canSavePasswords=passwordSaveable;
		credentialsNode = node.node(CREDENTIALS_NODE_NAME);
		passwordStorage = passwordStore;
		// The session map is still empty here, so every entry is read from the store; any
		// credential whose password is saved starts out counted as authenticated.
		for (CredentialsConfiguration credentialsConfiguration : getAllCredentials()) {
			if (credentialsConfiguration.isSavePassword()){
				authenticatedInThisSession.put(credentialsConfiguration.getID(), credentialsConfiguration);
			}
		}
	}

	/**
	 * Add a listener that will be informed when a credential is added, modified or removed
	 * @param listener the listener to add
	 */
	@Override
	public void addCredentialsManagerListener(CredentialsManagerListener listener){
		eventManager.addListener(listener);
	}
	
	private String getSerializedConfig(String credentialsConfigurationId) {
		return credentialsNode.get(credentialsConfigurationId, null);
	}
	
	private CredentialsConfiguration read(String configurationID) {
		String serialized = getSerializedConfig(configurationID);
		if (serialized!=null){
			CredentialsConfiguration configuration = deserialize(configurationID,serialized);
			if (configuration!=null){
				// The password is loaded only when the entry asks to save it and the manager is
				// allowed to; otherwise it keeps the empty array from deserialize.
				if (configuration.isSavePassword() && canSavePasswords){
					char[] passwd = passwordStorage.readAsCharArray(configuration.getID(), configuration.getUserID());
					configuration.setPassword(passwd);
				}
				return configuration;
			}
		}
		return null;
		
	}

	/**
	 * Serialize the specified credentials configuration as a String
	 * @param credentialsConfiguration
	 * @return the serialized string which can be saved as a comma separated set of values
	 */
	public String serialize(CredentialsConfiguration credentialsConfiguration) {
		String name = credentialsConfiguration.getName();
		// Base64 output contains no commas, so the comma separators can be split apart reliably.
		// For example, name "A", user "U", save true, no certificate gives "QQ==,VQ==,true,false".
		StringBuffer configSb = new StringBuffer();
		String name64 = encodeBase64(name);		
		configSb.append(name64).append(",");		 //$NON-NLS-1$
		String userid = credentialsConfiguration.getUserID();
		String userid64 = encodeBase64(userid);	
		configSb.append(userid64).append(","); //$NON-NLS-1$
		boolean savePassword = credentialsConfiguration.isSavePassword();
		configSb.append(String.valueOf(savePassword));
		
		CertificateDetails certificate = credentialsConfiguration.getCertificate();
		// A certificate entry has seven fields (name, user, save flag, subject, issuer, alias,
		// source); one without has four, ending with the one-time-password flag.
		if (certificate != null){
			String certificateSubject64 = encodeBase64(certificate.getSubject());
			configSb.append(",").append(certificateSubject64);		 //$NON-NLS-1$
			String certificateIssuer64 = encodeBase64(certificate.getIssuer());
			configSb.append(",").append(certificateIssuer64);		 //$NON-NLS-1$
			String certificateAlias64 = encodeBase64(certificate.getAlias());
			configSb.append(",").append(certificateAlias64);		 //$NON-NLS-1$
			String certificateSource64 = encodeBase64(certificate.getSource());
			configSb.append(",").append(certificateSource64);		 //$NON-NLS-1$
		} else {
			boolean oneTimePassword = credentialsConfiguration.isOneTimePassword();
			configSb.append(",").append(String.valueOf(oneTimePassword));		 //$NON-NLS-1$
		}	

		
		return configSb.toString();
	}

	private String encodeBase64(String decoded) {
		String encoded;
		try {
			// Text is encoded as UTF-8 bytes; the platform default charset is used only if UTF-8
			// is reported unsupported.
			encoded = new String(Base64.encodeBase64(decoded.getBytes(ENCODING_TYPE)));					
		} catch (UnsupportedEncodingException e) {
			debug.error("save", e); //$NON-NLS-1$
			encoded = new String(Base64.encodeBase64(decoded.getBytes()));					
		}
		return encoded;
	}

	private String decodeBase64(String encoded) {
		String decoded;
		try{
			// The Base64 text is plain ASCII, so the default charset is enough to get its bytes;
			// the decoded bytes are read as UTF-8.
			decoded = new String(Base64.decodeBase64(encoded.getBytes()),ENCODING_TYPE);
		}catch(UnsupportedEncodingException e){
			debug.error("read", e); //$NON-NLS-1$
			decoded = new String(Base64.decodeBase64(encoded.getBytes()));
		}
		return decoded;
	}

	/**
	 * Convert a serialized credentials into a credentials Configuration
	 * @param credentialsId
	 * @param credCSV64
	 * @return the de-serialized credentials configuration or null if a failure occurred
	 */
	public CredentialsConfiguration deserialize(String credentialsId, String credCSV64) {
		// A limit of -1 keeps trailing empty fields, so a value ending in an empty field still
		// yields the expected count.
		String[] tokenized = credCSV64.split(",", -1); //$NON-NLS-1$
		boolean savePassword = false;
		boolean oneTimePassword = false;

		if (tokenized.length > 0){
			String name64 = tokenized[0];
			String name = decodeBase64(name64); 		 
			if (tokenized.length > 1){
				String userid64 = tokenized[1];
				String userid = decodeBase64(userid64);
				if (tokenized.length > 2){
					String savePwdStr = tokenized[2];
					// Boolean.valueOf gives true only for "true" in any case; anything else reads
					// as false.
					savePassword = Boolean.valueOf(savePwdStr);
				}
				// Exactly four fields is the no-certificate layout, where the fourth field is the
				// one-time-password flag.
				if (tokenized.length == 4){
					String oneTimePwdStr = tokenized[3];
					oneTimePassword = Boolean.valueOf(oneTimePwdStr);
				}
				String certificateSubject;
				String certificateIssuer;
				String certificateAlias;
				String certificateSource;
				// Seven or more fields is the certificate layout, with subject, issuer, alias and
				// source at positions 3 to 6.
				if (tokenized.length > 6){
					String certSubject64 = tokenized[3];
					certificateSubject = decodeBase64(certSubject64);
					String certIssuer64 = tokenized[4];
					certificateIssuer = decodeBase64(certIssuer64);
					String certAlias64 = tokenized[5];
					certificateAlias = decodeBase64(certAlias64);
					String certSource64 = tokenized[6];
					certificateSource = decodeBase64(certSource64);
				} else {
					certificateAlias = "";
					certificateSubject = "";
					certificateIssuer = "";
					certificateSource = "";
				}

				// A certificate credential needs alias, subject and issuer all non-empty; failing
				// that, the one-time flag is checked, and otherwise a password credential with an
				// empty password is built.
				if (StringUtil.hasContent(certificateAlias) && StringUtil.hasContent(certificateSubject) && StringUtil.hasContent(certificateIssuer)){
					CertificateDetails certificate = new CertificateDetails(certificateSubject, certificateIssuer, certificateAlias, certificateSource, null);
					return new CredentialsConfiguration(credentialsId, name, userid, certificate);
				} else if (oneTimePassword ){
					return CredentialsConfiguration.createOneTimePasswordCredential(credentialsId, name, userid);
				} else {
					return new CredentialsConfiguration(credentialsId, name, userid, new char[0], savePassword);
				}
			}else{
				// A value with no comma has no user ID field and gives null, which read and
				// getAllCredentials then skip.
				return null;
			}
		}else{
			return null;
		}
	}
	
	@Override
	public void setAuthenticatedInThisSession(CredentialsConfiguration configuration, boolean success) {
		if (success){
			authenticatedInThisSession.put(configuration.getID(), new CredentialsConfiguration(configuration));
		} else {
			authenticatedInThisSession.remove(configuration.getID());
		}
	}
	
	@Override
	public void clearAuthenticated() {
		authenticatedInThisSession.clear();
	}

	@Override
	public boolean isAuthenticatedInthisSession(String configurationID) {
		if (configurationID==null) return false;
		return authenticatedInThisSession.containsKey(configurationID);
	}

	@Override
	public Collection<CredentialsConfiguration> getAllCredentials() {
		try {
			Set<CredentialsConfiguration> result = new HashSet<CredentialsConfiguration>();
			// Each ID goes through findCredentialsConfigurationByID, so session entries are
			// returned instead of freshly read ones; a backing store failure yields an empty set.
			for (String credentialsID : credentialsNode.keys()) {
				CredentialsConfiguration configuration = findCredentialsConfigurationByID(credentialsID);
				if (configuration!=null){
					result.add(configuration);
				}
			}
			return result;
		} catch (BackingStoreException ex) {
			return Collections.emptySet();
		}
	}

	@Override
	public CredentialsConfiguration findCredentialsConfigurationByID(
			String credentialsID) {
		if (credentialsID==null) return null;
		if (authenticatedInThisSession.containsKey(credentialsID)) {
			return authenticatedInThisSession.get(credentialsID);
		}
		else {
			try {
				// The keys are scanned so that read is reached only for an ID the node actually
				// holds.
				for (String key : credentialsNode.keys()) {
					if (key.equals(credentialsID)) {
						return read(credentialsID);
					}
				}
				return null;
			}
			catch (BackingStoreException e) {
				return null;
			}
		}
	}
	
	private void persist() {
		try {
			// Errors are logged and swallowed, so callers carry on even when the node was not
			// written.
			credentialsNode.flush();
		} catch (BackingStoreException ex) {
			debug.error("persist", "Error writing credentials", ex); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	private void notifyListeners(CredentialsManagerEvent event) {
		// Flushing before notifying lets listeners see the persisted state.
		persist();
		eventManager.notifyListeners(event);		
	}

	@Override
	public void update(CredentialsConfiguration configuration) {
		update(configuration, false);
	}
	
	@Override
	public void update(CredentialsConfiguration configuration, boolean authenticated) {
		// The comparison is against the stored form, read from the node, not the session copy, so
		// a change made only in memory still counts as a change.
		CredentialsConfiguration existingConfig = read(configuration.getID());
		CredentialsManagerEvent event=null;
		
		if (!configuration.equals(existingConfig)){
			if (configuration.isSavePassword()){
				// With saving off, any previously stored password for this ID is deleted.
				passwordStorage.save(configuration.getID(), configuration.getUserID(), configuration.getPasswordAsCharArray());
			}else{
				passwordStorage.delete(configuration.getID());
			}

			String serializedConfig = serialize(configuration);
			credentialsNode.put(configuration.getID(), serializedConfig);		
			if (existingConfig==null){
				event = new CredentialAddedEvent(configuration);
			}else{
				// A modified entry stays authenticated when it already was and the password, user
				// ID and save flag are unchanged; for example, a rename alone keeps it, a new user
				// ID drops it unless the caller passed true.
				authenticated = authenticated || (isAuthenticatedInthisSession(existingConfig.getID()) && !hasSignificantlyChanged(existingConfig, configuration));
				event = new CredentialModifiedEvent(existingConfig, configuration);
			}
		}else{
			// Nothing changed, so the previous session state is kept unless the caller marks it
			// authenticated.
			authenticated = authenticated || isAuthenticatedInthisSession(configuration.getID());
		}
		
		if (authenticated){
			authenticatedInThisSession.put(configuration.getID(), configuration);
		}else{
			clearAuthenticated(configuration.getID());
		}
		
		// Listeners, and the flush in notifyListeners, run only when the stored entry changed.
		if (event!=null) notifyListeners(event);
	}
	
	private boolean hasSignificantlyChanged(CredentialsConfiguration existing, CredentialsConfiguration replacement) {
		// Name and certificate are not compared, so changing only those is not significant.
		if (Arrays.equals(replacement.getPasswordAsCharArray(), existing.getPasswordAsCharArray()) 
				&& replacement.getUserID().equals(existing.getUserID()) 
				&& replacement.isSavePassword() == existing.isSavePassword()){
			return false;
		}
		return true;
	}

	@Override
	public void remove(String credentialsConfigurationID) {
		// Read before removal so the removed event can carry the configuration.
		CredentialsConfiguration config = read(credentialsConfigurationID);

		credentialsNode.remove(credentialsConfigurationID);
		passwordStorage.delete(credentialsConfigurationID);

		// The flush happens through notifyListeners, so it only runs when an entry was found.
		if (config != null) {
			authenticatedInThisSession.remove(credentialsConfigurationID);
			notifyListeners(new CredentialRemovedEvent(config));
		}
	}

	@Override
	public String createNewName(){
		Collection<CredentialsConfiguration> creds = getAllCredentials();

		Set<String> names = new HashSet<String>();
		for (CredentialsConfiguration cred: creds){
			names.add(cred.getName());
		}
		// The existing names and the default label are passed to
		// ConnectionUtils.createNewNamesAgainst.
		return ConnectionUtils.createNewNamesAgainst(names, Messages.CredentialsManager_newCredentials);
	}

	@Override
	public boolean isPasswordSaveable() {
		return canSavePasswords;
	}
	
	@Override
	public void clearAuthenticated(String credentialsId) {
		authenticatedInThisSession.remove(credentialsId);
	}

	@Override
	public void invalidate(String credentialsID) {
		// This may return the object held in the session map, and the changes below are made on it
		// directly.
		CredentialsConfiguration config = findCredentialsConfigurationByID(credentialsID);
		if (config != null) {
			config.setPassword(IConnectionPasswordStorage.NO_PASSWD);
			config.setSavePassword(false);
			// Clearing first means update sees no prior authentication, so the credential ends
			// unauthenticated and its stored password is deleted because saving is now off.
			clearAuthenticated(credentialsID);
			update(config);
		}
	}	
}
