package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.eclipse.common.IConnectionPasswordStorage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.osgi.service.prefs.Preferences;

/**
 * The {@code OldCredentialsReader} is responsible for reading credentials
 * stored by an older version of the plugin in order to convert them to the
 * latest version.
 * 
 */
public class OldCredentialsReader
{
	static final String COPYRIGHT =
			"Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2009, 2023" + //$NON-NLS-1$
					" All Rights Reserved. US Government Users Restricted Rights -" + //$NON-NLS-1$
					" Use, duplication or disclosure restricted by GSA ADP" + //$NON-NLS-1$
					" Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private static final Debug debug = new Debug(ConnectionParameterImporter.class);

	/**
	 * The prefix of the keys under which credentials are stored
	 */
	public static final String CREDENTIALS_PREFIX = "CREDENTIALS/"; //$NON-NLS-1$

	/**
	 * The key to the credentials ID list.
	 */
	public static final String IDS_KEY = CREDENTIALS_PREFIX + "ids"; //$NON-NLS-1$

	/**
	 * The character encoding scheme used for base 64 encoding
	 */
	public static final String ENCODING_TYPE = "UTF8"; //$NON-NLS-1$

	private final Preferences credentialsPreferences;
	private final IConnectionPasswordStorage passwordStorage;

	public OldCredentialsReader(Preferences preferences, IConnectionPasswordStorage passwordStorage)
	{
		credentialsPreferences = preferences;
		this.passwordStorage = passwordStorage;
	}

	/**
	 * Get all the credentials configurations.
	 */
	public List<CredentialsConfiguration> getCredentialsConfigurations()
	{
		// IDS_KEY holds a comma-separated list of credential IDs. If it is absent, no credentials
		// are returned.
		String idsString = credentialsPreferences.get(IDS_KEY, null);

		// Get array of config IDs
		String[] ids = idsString != null ? idsString.split(",") : new String[0];

		List<CredentialsConfiguration> credentials = new ArrayList<CredentialsConfiguration>(ids.length);

		for (String id : ids)
		{
			String credentialKey = CREDENTIALS_PREFIX + id;
			String serializedCredential = credentialsPreferences.get(credentialKey, null);
			// An ID listed without a stored record is skipped silently. A record that fails to
			// parse is logged and skipped.
			if (serializedCredential != null)
			{
				CredentialsConfiguration configuration = deserialize(id, serializedCredential);
				if(configuration == null){
					debug.warning("migrate", "Couldn't deserialize credential", "credentialId=" + id);
				}
				else{
					credentials.add(configuration);
				}
			}
		}

		return credentials;
	}

	/**
	 * Deserialize a CredentialsConfiguration from a serialized string representation
	 */
	private CredentialsConfiguration deserialize(String id, String serializedCredential)
	{
		// The record is base64(name),base64(userid)[,savePwd]. Tokens after the third are ignored.
		StringTokenizer st = new StringTokenizer(serializedCredential, ","); //$NON-NLS-1$

		if (!st.hasMoreElements())
		{
			return null;
		}

		String name64 = (String) st.nextElement();
		String name;
		try
		{
			// The decoded bytes are read as UTF-8.
			name = new String(Base64.decodeBase64(name64.getBytes()), ENCODING_TYPE);
		}
		catch (UnsupportedEncodingException e)
		{
			debug.warning("read", e);
			return null;
		}

		// An empty name makes the record unusable, so the caller logs it and drops it.
		if (name == null || "".equals(name)) //$NON-NLS-1$
		{
			return null;
		}
		else
		{
			if (!st.hasMoreElements())
			{
				return null;
			}

			String userid64 = (String) st.nextElement();
			String userid;
			try
			{
				userid = new String(Base64.decodeBase64(userid64.getBytes()), ENCODING_TYPE);
			}
			catch (UnsupportedEncodingException e)
			{
				debug.warning("read", e);
				return null;
			}

			// An empty user ID rejects the record in the same way as an empty name.
			if (userid == null || "".equals(userid)) //$NON-NLS-1$
			{
				return null;
			}

			boolean savePwd = false;
			if (st.hasMoreElements())
			{
				String savePwdStr = (String) st.nextElement();
				// A missing third field leaves savePwd false. Any value other than a
				// case-insensitive "true" is also false.
				savePwd = Boolean.valueOf(savePwdStr);
			}

			//get the password using the existing credentials ID
			char[] passwd = savePwd ? passwordStorage.readAsCharArray(id, userid) : new char[0];

			return new CredentialsConfiguration(id, name, userid, passwd, savePwd);
		}
	}

	/**
	 * Clear all the credentials stored
	 */
	public void clear()
	{
		// Removes the record and the stored password for each listed ID.
		String credentialsIds = credentialsPreferences.get(IDS_KEY, null);

		// If there are no credentials, we're done
		if (credentialsIds == null || "".equals(credentialsIds)) //$NON-NLS-1$
		{
			return;
		}

		// Get array of IDs
		String[] ids = credentialsIds.split(",");	//$NON-NLS-1$

		// Remove each in turn
		for (String id : ids)
		{
			String key = CREDENTIALS_PREFIX + id;
			credentialsPreferences.remove(key);
			//clear the password keyed on credentials ID
			passwordStorage.delete(id);
		}

	}

}
