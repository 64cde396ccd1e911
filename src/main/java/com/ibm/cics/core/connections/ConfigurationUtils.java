package com.ibm.cics.core.connections;

import com.ibm.cics.core.connections.internal.IConnectionParameters;

import java.util.Arrays;
import java.util.List;

/**
 * Utilities to access the values of commonly-used attributes from connection
 * parameters. In particular, this class insulates IConnectionProviders from
 * depending on 'host' and 'port' being attributes on the execution interface,
 * and instead they can depend on these accessors.
 */
public class ConfigurationUtils {
	
	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2013 "
			+ "All Rights Reserved. US Government Users "
			+ "Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule "
			+ "Contract with Example Vendor.";
	
	/**
	 * Return true if the configuration contains a hint that we should try SSL
	 * first.
	 * 
	 * @param config
	 *            configuration to check
	 */
	public static boolean isSecureHint(IConnectionParameters config) {
		String secureHint = config.getAttribute("ATTEMPT_SECURE"); //$NON-NLS-1$
		// parseBoolean is false for null and for any text other than "true" in any case, so a
		// missing attribute means no hint.
		return Boolean.parseBoolean(secureHint);
	}
	
	/**
	 * Return true if the configuration contains a confirmation that we should
	 * use SSL
	 * 
	 * @param config
	 *            The configuration to check
	 * @return true if SSL is confirmed, false otherwise
	 */
	public static boolean isSecureConfirmed(IConnectionParameters config) {
		// A missing or non-"true" value counts as not confirmed.
		String securityConfirmed = config.getAttribute("ssl_confirmed"); //$NON-NLS-1$
		return Boolean.parseBoolean(securityConfirmed);
	}

	/**
	 * Gets the host name or address
	 * 
	 * @param config
	 *            The configuration to check
	 * @return The host name or address
	 */
	public static String getHost(IConnectionParameters config) {
		return config.getAttribute("host");
	}

	/**
	 * Get the port number as an integer. Returns 0 if there is no valid number
	 * 
	 * @param config
	 *            The configuration
	 * @return The port number, or 0 if there is not valid number
	 */
	public static int getPort(IConnectionParameters config) {
		String port = config.getAttribute("port");
		try {
			// A missing port also lands in the catch, since parseInt throws NumberFormatException
			// for null; values that do parse, even negative ones, are returned as they are.
			return Integer.parseInt(port);
		} catch (NumberFormatException ex) {
			return 0; // No valid port number
		}
	}

	/**
	 * List all external IDs in the local provider which this legacy internal ID
	 * may map to - i.e. id12345@local or id12345:descriptor@local.
	 * @param legacyInternalId the original internal ID of a legacy remote
	 * @param connectionTypeId the connection type 
	 * @return the list of external ids which this might yield
	 */
	public static List<String> getPotentialExternalIds(String legacyInternalId, String connectionTypeId) {
		// For example, "id1" with type "t" gives "id1@local" and "id1:t@local".
		String externalId = legacyInternalId + '@' + "local";
		
		String externalIdWithType = legacyInternalId + ':' + connectionTypeId + '@' + "local";
		
		return Arrays.asList(externalId, externalIdWithType);
	}

    /**
     * Inspects the provided id to see whether it is external
     * 
     * @param id
     *            The id to inspect
     * @return true if the given id is external
     */
    public static boolean isExternalId(String id) {
        // An "@" anywhere in the id, even as its first character, makes it external.
        if (id.indexOf('@') != -1) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Obtain the provider id from the given external id.  The internal id is the first part of the string up to the last @,
     * and the provider id is the second part, from the last @. 
     * @param id - a valid external id
     * @return the provider id
     * @throws IllegalArgumentException if {@code id} is not external
     * @see {@link #isExternalId(String)}
     */
    public static String getProviderId(String id) {
        if (isExternalId(id)) {
            // Split at the last "@", so "a@b@p" gives provider "p".
            return id.substring(id.lastIndexOf('@') + 1);
        } else {
            throw new IllegalArgumentException("<" + id + "> was not an external ID");
        }
    }

	public static boolean isLocalProviderExternalId(String id) {
	    if (isExternalId(id)) {
	        String providerId = getProviderId(id);
            return "local".equals(providerId);
	    }
	    return false;
    }
	
	/**
	 * Gets the local component of the {@code id}
	 * @param id valid ID
	 * @return local component
	 */
	public static String getInternalId(String id) {
		if (isExternalId(id)) {
			// Splits at the same last "@" as getProviderId, so "a@b@p" gives "a@b"; ids without
			// "@" come back unchanged.
			return id.substring(0, id.lastIndexOf('@'));
		}
		return id;
	}
}
