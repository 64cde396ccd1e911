package com.ibm.cics.core.connections;

/**
 * A selection of common constants that are e.g. useful for matching
 * the right connection customizer to a connection of an unknown category.
 */
public interface IConfigurationConstants {
	
	/**
	 * The attribute values below are keys. Changing their spelling or case, including the
	 * upper-case ATTEMPT_SECURE beside the lower-case others, makes them a different key.
	 */
	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Identifies the destination host that an operation will be performed against
	 */
	public static final String ATTRIBUTE_HOST = "host";
	
	/**
	 * Identifies the destination port that an operation will be performed against.
	 */
	public static final String ATTRIBUTE_PORT = "port";
	
	/**
	 * Indicates that SSL connectivity should be attempted but is optional
	 */
	public static final String ATTRIBUTE_SECURE_HINT = "ATTEMPT_SECURE";

	/**
	 * Indicates that SSL connectivity should be established
	 */
	public static final String ATTRIBUTE_SECURE_CONFIRMED = "ssl_confirmed";
	
}
