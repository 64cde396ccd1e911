package com.ibm.cics.core.connections;

import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.IConnectable;

/**
 * Convenience utility method to obtain data from connections
 */
public class ConnectionUtilities {
    
	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2013, 2024 "
			+ "All Rights Reserved. US Government Users "
			+ "Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule "
			+ "Contract with Example Vendor.";
	

    /**
     * @return the password for this connectable, if one is set.  Nevertheless, 
     * an empty string is returned for no password)
     */
    public static String getPassword(IConnectable connectable) {
    	CredentialsConfiguration credentials = getCredentialsConfiguration(connectable);
    	if (credentials != null) {
    		// A null array from the credentials is turned into an empty string, never null.
    		char[] pass = credentials.getPasswordAsCharArray();
        	return (pass != null ? new String(pass) : "");	
    	} else {
    		return "";
    	}
    }
    
    public static char[] getPasswordAsArray(IConnectable connectable) {
        CredentialsConfiguration credentials = getCredentialsConfiguration(connectable);
        if (credentials != null) {
            // Unlike getPassword, a null array from the credentials is passed back as null.
            return credentials.getPasswordAsCharArray();
        } else {
            // With no credentials the caller gets an empty array, not null.
            return new char[0];
        }
    }

    /**
     * @return the userid from the credentials for this connectable if they are found,
     * otherwise the userid of the connection
     */
    public static String getUserID(IConnectable connectable) {
    	CredentialsConfiguration credentials = getCredentialsConfiguration(connectable);
    	if (credentials != null) {
    		return credentials.getUserID();		
    	} else {
    		// Falls back to the connection's own user id; getConnection must not return null here.
    		return connectable.getConnection().getUserID();
    	}
    }

    
    public static CredentialsConfiguration getCredentialsConfiguration(IConnectable connectable) {
        
        // With no credentials manager this returns null, and the helpers above fall back to empty
        // passwords or the connection's user id.
        ICredentialsManager credentialsManager = ConnectionsPlugin.getDefault().getCredentialsManager();
        if (credentialsManager != null) {
            return credentialsManager.findCredentialsConfigurationByID(connectable.getConnection().getConfiguration().getCredentialsID());
        } else {
            return null;
        }
    }
}
