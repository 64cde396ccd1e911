/* Stand-in for com.ibm.cics.core.comm (not the real product code): a group of connection types that share one current connection. */
package com.ibm.cics.core.comm;

import java.net.URL;

/**
 * A group of connection types whose connections share one connectable, so one of them at a time
 * is the category's current connection.
 */
public interface IConnectionCategory {

	String getId();

	String getName();

	/**
	 * @return a short name, or null
	 */
	String getAbbreviatedName();

	/**
	 * @return the category's icon, or null
	 */
	URL getIconPath();

	/**
	 * @return the connection types of this category
	 */
	IConnectionDescriptor[] getConnections();
}
