package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Preference class which stores both default and modified property values.
 * The removeNode method may store a "removed" flag in the modified preferences
 */
public class ConnectionPreferences {
	
	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2011, 2015 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	private static final Debug debug = new Debug(ConnectionPreferences.class);
	private static final String REMOVED = "removed";
	private Preferences instancePrefs;
	private Preferences defaultPrefs;
	
	public ConnectionPreferences(String qualifier) {
		// The ui qualifier reads and writes the connections store instead.
		if ("com.ibm.cics.core.ui".equals(qualifier)) { //$NON-NLS-1$
			// The ui component uses the connections preference store
			qualifier = "com.ibm.cics.core.connections"; //$NON-NLS-1$
		}
		
		instancePrefs = InstanceScope.INSTANCE.getNode(qualifier).node("connections"); //$NON-NLS-1$
		defaultPrefs = DefaultScope.INSTANCE.getNode(qualifier).node("connections"); //$NON-NLS-1$
	}
	
	/**
	 * Wrapping a child clears its removed flag. Calling node() on a child marked removed therefore
	 * makes it visible again.
	 */
	private ConnectionPreferences(Preferences instancePreferences, Preferences defaultPreferences) {
		instancePrefs = instancePreferences;
		defaultPrefs = defaultPreferences;
		instancePreferences.remove(REMOVED);
	}

	public String[] childrenNames() throws BackingStoreException {
		Set<String> nameSet = new HashSet<String>();
		
		// A default child counts only if it has keys. An instance child is then added, or, if
		// flagged removed, also hides the default child of the same name.
		String[] defaultNames = defaultPrefs.childrenNames();
		for (int i = 0 ; i < defaultNames.length ; i++) {
			String name = defaultNames[i];
			Preferences node = defaultPrefs.node(name);
			if (node.keys().length > 0) {
				nameSet.add(name);
			}
		}
		
		String[] instanceNames = instancePrefs.childrenNames();
		for (int i = 0 ; i < instanceNames.length ; i++) {
			String name = instanceNames[i];
			Preferences node = instancePrefs.node(name);
			boolean removed = node.getBoolean(REMOVED, false);
			if (removed) {
				nameSet.remove(name);
			} else {
				nameSet.add(name);
			}
		}

		String[] childrenNames = new String[nameSet.size()];
		nameSet.toArray(childrenNames);
		
		if(DebugOptions.DEBUG_PREFERENCES) {
			debug.event("childrenNames", Arrays.asList(childrenNames));
		}
		return childrenNames;
		
	}

	public void flush() throws BackingStoreException {
		instancePrefs.flush();
	}

	/**
	 * Lookup order is instance, then default, then def.
	 */
	public String get(String key, String def) {
		// Get the value associated with the key in the instance store.
		// If there isn't one, get the value from the default store, defaulting to def
		String defaultValue = defaultPrefs.get(key, def);
		return instancePrefs.get(key, defaultValue);
	}

	public ConnectionPreferences node(String pathName) {
		return new ConnectionPreferences(instancePrefs.node(pathName), defaultPrefs.node(pathName));
	}

	public boolean nodeExists(String pathName) throws BackingStoreException {
		// An instance node flagged removed does not exist, as in childrenNames.
		boolean instanceExists = instancePrefs.nodeExists(pathName);
		boolean defaultRemoved = instanceExists && instancePrefs.node(pathName).getBoolean(REMOVED, false);
		boolean defaultOnly = instancePrefs.nodeExists(pathName) == false && defaultPrefs.nodeExists(pathName);
		
		return (instanceExists && !defaultRemoved) || defaultOnly;
	}

	public void put(String key, String value) {
		// If the value matches the default value, remove it from the instance preference store
		// so it always tracks the default value
		String defaultValue = defaultPrefs.get(key, ""); //$NON-NLS-1$
		// With no default, the value is compared against "". Putting "" therefore removes the
		// instance key rather than storing it.
		if (defaultValue.equals(value)) {
			instancePrefs.remove(key);
		} else {
			instancePrefs.put(key, value);
		}
	}

	/**
	 * Remove the underlying configuration.
	 * If the default scope node has no keys, both the default and the instance
	 * nodes are removed. Otherwise the configuration is marked as "removed"
	 * in the instance scope.
	 */
	public void removeNode() throws BackingStoreException {
		// A default node with keys cannot be dropped from the instance side, so it is hidden with
		// the removed flag instead.
		if (defaultPrefs.keys().length == 0) {
			defaultPrefs.removeNode();
			instancePrefs.removeNode();
		} else {
			instancePrefs.putBoolean(REMOVED, true);
		}
	}

	public String toString() {
		return instancePrefs.toString();
	}
	
}
