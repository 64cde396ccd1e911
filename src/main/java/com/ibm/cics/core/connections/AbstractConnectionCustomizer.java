package com.ibm.cics.core.connections;

import com.ibm.cics.core.comm.IConnectionDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Abstract connection customizer which provides no-op versions of all methods
 * in IConnectionCustomizer, and a set of utility methods used by subclasses,
 * like getDefaultValue().
 * 
 */
public abstract class AbstractConnectionCustomizer implements IConnectionCustomizer {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2011, 2017 "
			+ "All Rights Reserved. US Government Users "
			+ "Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule "
			+ "Contract with Example Vendor.";

	/**
	 * Listeners are kept in add order; adding the same listener twice keeps two entries.
	 */
	private List<IConnectionCustomizerListener> listeners = new ArrayList<IConnectionCustomizerListener>();
	private IConnectionsInfoProvider connectionPreferencePage;

	/** 
	 * Gets the list of listeners which will be notified on change
	 * @return {@link IConnectionCustomizerListener}
	 */
	public List<IConnectionCustomizerListener> getListeners() {
		// Returns the live list, not a copy, so changes a caller makes here alter who is notified.
		return listeners;
	}

	/**
	 * Gets the {@link IConnectionsInfoProvider} which is the host object for this customizer.
	 * @return the provider
	 */
	public IConnectionsInfoProvider getConnectionPreferencePage() {
		return connectionPreferencePage;
	}

	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		// nothing to do in the base implementation
	}

	@Override
	public void addListener(IConnectionCustomizerListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(IConnectionCustomizerListener listener) {
		// Removes only the first matching entry; a listener added twice stays registered once.
		listeners.remove(listener);
	}

	@Override
	public void setConnectionsInfoProvider(IConnectionsInfoProvider provider) {
		connectionPreferencePage = provider;
	}

	@Override
	public boolean performOk() {
		// nothing to do in the base implementation
		return true;
	}

	@Override
	public void setDirty(boolean isDirty) {
		// nothing to do in the base implementation
	}

	@Override
	public String validateEnteredData() {
		// nothing to do in the base implementation
		return null;
	}

    /**
     * Gets the default value of the given extended attribute of the currently selected 
     * {@link com.ibm.cics.core.comm.IConnectionDescriptor}. 
     * If nothing is selected or if the selected {@link com.ibm.cics.core.comm.IConnectionDescriptor} 
     * does not have an extended attribute matching the given name, then this method returns an 
     * empty string.
     * @param extendedAttributeName the name of the attribute
     * @return the default value
     */
	public String getDefaultValue(String extendedAttributeName) {
		// setConnectionsInfoProvider must have been called first; until then the provider is null
		// and this line throws.
		IConnectionDescriptor descriptor = connectionPreferencePage.getCurrentDescriptor();
		if (descriptor != null) {
			IConnectionDescriptor.ExtendedAttribute attribute = descriptor.getExtendedAttribute(extendedAttributeName);
			if (attribute != null) {
				return attribute.getDefault();
			}
		}
		// Callers get an empty string, never null, when nothing is selected or the attribute is
		// unknown.
		return "";
	}

}
