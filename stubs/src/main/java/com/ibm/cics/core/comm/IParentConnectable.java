/* Stand-in for com.ibm.cics.core.comm (not the real product code): a connectable whose connection also serves other categories. */
package com.ibm.cics.core.comm;

/**
 * A connectable whose connection also provides the connections of child categories.
 */
public interface IParentConnectable extends IConnectable {

	/**
	 * @return the ids of the child categories
	 */
	String[] getChildCategories();

	/**
	 * @return the connection of a child category made from the current connection, or null
	 */
	IConnection getChildConnection(String childCategoryId);
}
