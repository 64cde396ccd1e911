/* Stand-in for com.ibm.cics.common.util (not the real product code): new ids and the host-style user id. */
package com.ibm.cics.common.util;

import java.util.UUID;

/**
 * Ids for new objects and the local user's name as a host user id.
 */
public final class IDFactory {

	private IDFactory() {
	}

	/**
	 * @return a new random id of letters, digits and hyphens, usable as a preference node or file name
	 */
	public static String createNewId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * @return the operating system user name cut to at most 8 characters; never null
	 */
	public static String getUserid8() {
		String user = System.getProperty("user.name", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return user.length() > 8 ? user.substring(0, 8) : user;
	}
}
