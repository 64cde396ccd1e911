package com.ibm.cics.core.connections;

import com.ibm.cics.core.comm.ConnectionConfiguration;

import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.widgets.Composite;

/**
 * A connection customizer is used to display UI elements which configure a
 * connection.
 *
 */
public interface IConnectionCustomizer extends IExecutableExtension {
	
	/**
	 * setConfiguration may receive null, so a customizer must cope with having no configuration.
	 * createControl needs a non-null parent. Reused customizers are cleared first so stale data
	 * does not carry over. updateCurrentConfiguration is called on both save and discard, and
	 * validateEnteredData returns null when the entries are valid. performOk, setDirty,
	 * performDefaults and setConnectionsInfoProvider are deprecated, so new code should not rely
	 * on them.
	 */
	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	/**
	 * Used by framework to pass through the connection definition to the customizer
	 * This might be null at the time.
	 * @param newConfiguration
	 */
	void setConfiguration(ConnectionConfiguration newConfiguration);
	
	/**
	 * Create the necessary SWT controls.
	 * @param parent cannot be null
	 */
	void createControl(Composite parent);

	/**
	 * Performs special processing when this page's Finish button is pressed.
	 * <p>This method is called when the wizard's Finish button is pressed in order for this
	 * page to perform any special finishing work.
	 * For example, a general purpose wizard page would use this hook method to create
	 * the new connection based on field values entered by the user.
	 * </p>
	 * @return <code>true</code> if the wizard should finish, and <code>false</code> if it should
	 * not close
	 */
	@Deprecated
	boolean performOk();
	
	/**
   * Sets the choice to indicate that the page state has changed.
   *
   * @param dirty
   *				<code>true</code> if this page is dirty,
   */
	@Deprecated
	void setDirty(boolean dirty);
	
	/**
	 * Add this listener for changes to the connection. Listener has to refresh the display. 
	 * @param listener
	 */
	void addListener(IConnectionCustomizerListener listener);
	
	/**
	 * Remove this listener
	 * @param listener
	 */
	void removeListener(IConnectionCustomizerListener listener);

	/**
	 * Clear the contents of this connection customizer. This is used to ensure re-used customizers
	 * don't contain stale data.
	 */
	void clear();
	
	/**
	 * <p>Application-defined property with default value notification method.
	 * </p>
	 */
	@Deprecated
	void performDefaults();
	
	/**
	 * Sets the connections information provider for this customizer. Should be called if this customized would like to use to rely on the
	 * connection manager / newer functions for connection definition. Can be set to null.
	 * @param infoProvider
	 */
	@Deprecated
	void setConnectionsInfoProvider(IConnectionsInfoProvider infoProvider);
	
	/**
	 * Tells the customizer to take a copy of the current configuration data. Called when discarding changes or saving changes
	 */
	void updateCurrentConfiguration();
	
	/**
	 * Tells the customizer that it should validate the settings the user has entered.
	 * @return a description of the problem, null if all is fine.
	 */
	String validateEnteredData();

}
