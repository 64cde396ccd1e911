/*
 * Callback registered through IConnectionCustomizer.addListener; each change arrives as a property
 * name with its value typed as Object.
 */
package com.ibm.cics.core.connections;

public interface IConnectionCustomizerListener {
	
	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	void propertyChanged(String name, Object result);
}
