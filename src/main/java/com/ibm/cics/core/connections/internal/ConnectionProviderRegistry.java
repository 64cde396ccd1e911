/*
 * Keeps one process-wide registry of connection providers, with a status for each. The constructor
 * fills it in this order: a file-backed local provider, an explorer provider when its file exists,
 * providers whose locations were saved under a preferences node, and providers declared through
 * the extension registry. Every provider goes through the private addConnectionProvider. That
 * method refreshes it at once and attaches a listener that schedules a refresh job on stale events
 * and copies status changes into the shared map. Locations added by callers get a fresh id and are
 * saved, so the next start reloads them; removing a provider deletes its saved node, and registry
 * listeners hear each add and remove.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.EventManager;
import com.ibm.cics.common.util.IDFactory;
import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.IConnectionProvider;
import com.ibm.cics.core.connections.IConnectionProviderRegistry;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.service.prefs.BackingStoreException;

/**
 * <p>
 * The ConnectionProviderRegistry provides access to any IConnectionProviders.
 * </p>
 * 
 */
public class ConnectionProviderRegistry implements IConnectionProviderRegistry {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2012, 2015 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private static final Debug debug = new Debug(ConnectionProviderRegistry.class);

	/**
	 * The preference key for the node that holds the currently configured connection sources.
	 */
	static final String CONNECTION_SOURCES = "CONNECTION_SOURCES"; //$NON-NLS-1$

	private static final String LOCATION = "LOCATION"; //$NON-NLS-1$

	private static final String TAG_CONNECTION_PROVIDER = "connectionProvider";

	public static final String LOCAL_PROVIDER_ID = "local";

	/**
	 * Created eagerly when the class initialises, so the constructor's preference reads, extension
	 * scans and synchronous refreshes run on first use of the class; added events fired during
	 * construction reach no registry listener, since none can be attached before getDefault
	 * returns.
	 */
	private static final ConnectionProviderRegistry SINGLETON = new ConnectionProviderRegistry();

	public static ConnectionProviderRegistry getDefault() {
		return SINGLETON;
	}

	/**
	 * The EventManager, for managing ConnectionProviderRegistryListeners.
	 */
	private EventManager<ConnectionProviderRegistryEvent> eventManager = new EventManager<ConnectionProviderRegistryEvent>();

	/**
	 * The map of all the IConnectionProviders (and their statuses)
	 */
	private Map<IConnectionProvider, IStatus> connectionProviders = new HashMap<IConnectionProvider, IStatus>();

	/**
	 * Also a key in connectionProviders; getConnectionProvider returns it when a descriptor has no
	 * mapped provider.
	 */
	private WritableConnectionProvider localConnectionProvider;

	private ConnectionPreferences connectionPreferences;
	/**
	 * Filled only from extension elements that carry a non-empty connection attribute; a later
	 * element naming the same connection id replaces the earlier mapping.
	 */
	private Map<String, IConnectionProvider> providersByConnectionID = new HashMap<String, IConnectionProvider>();

	/**
	 * Resolves a file inside this plug-in's data area under the workspace instance location, e.g.
	 * "local.xml" gives that data-area path followed by local.xml; when the data area lookup
	 * throws, the result is the instance location directory itself, with no file name appended.
	 */
	static IPath getPluginMetadataPath(String fileName) {
		debug.enter("getLocalProviderPath"); //$NON-NLS-1$
		IPath pluginMetadataPath = null;
		try {
			pluginMetadataPath = new Path(Platform.getInstanceLocation().getDataArea("com.ibm.cics.core.connections").getFile()); //$NON-NLS-1$
			pluginMetadataPath = pluginMetadataPath.append("/"+fileName); //$NON-NLS-1$
		} catch (IOException e) {
			debug.error("getLocalProviderPath", e); //$NON-NLS-1$
			// Fall back
			pluginMetadataPath = new Path(Platform.getInstanceLocation().getURL().getFile());
		}
		
		debug.exit("getLocalProviderPath", pluginMetadataPath); //$NON-NLS-1$
		return pluginMetadataPath;
	}

	/**
	 * Creates an IConnectionProviderRegistry
	 */
	private ConnectionProviderRegistry() {
		// Create a ConnectionPreferences instance for querying the preferences later
		connectionPreferences = new ConnectionPreferences("com.ibm.cics.core.connections"); //$NON-NLS-1$
		// Local provider

		addConnectionProvider(localConnectionProvider = new WritableFileConnectionProvider(LOCAL_PROVIDER_ID,
				getPluginMetadataPath("local.xml")));
		// The explorer provider is registered only when its backing file is present at
		// construction time; it is not added later if the file appears.
		if (ExplorerConnectionProvider.fileExists()) {
			addConnectionProvider(new ExplorerConnectionProvider());
		}
		// Persisted providers
		addPersistedConnectionProviders();
		// Providers from extension points
		addExtensionPointProviders();
	}

	/**
	 * When the extension point is not defined, getExtensionPoint gives null and no extension
	 * providers are added; otherwise each extension's configuration elements are walked through
	 * readExtension and readElement.
	 */
	private void addExtensionPointProviders() {
		debug.enter("addExtensionPointProviders"); //$NON-NLS-1$
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.cics.core.comm", //$NON-NLS-1$
				"connectionproviders"); //$NON-NLS-1$
		if (point != null) {
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				readExtension(extensions[i]);
			}
		}
		debug.exit("addExtensionPointProviders"); //$NON-NLS-1$
	}

	private void readExtension(IExtension extension) {
		debug.enter("readExtension", extension); //$NON-NLS-1$
		IConfigurationElement[] elements = extension.getConfigurationElements();
		for (int i = 0; i < elements.length; i++) {
			readElement(elements[i]);
		}
		debug.exit("readExtension"); //$NON-NLS-1$
	}

	private void readElement(IConfigurationElement element) {
		debug.enter("readElement", element); //$NON-NLS-1$
		// Elements with any other name are ignored.
		if (element.getName().equals(TAG_CONNECTION_PROVIDER)) {
			readConnectionProvider(element);
		}
		debug.exit("readElement"); //$NON-NLS-1$
	}
	
	private Map<String,IConnectionProvider> getProvidersByConnectionID() {
		return providersByConnectionID;
	}

	/**
	 * An element without a class attribute is skipped silently; a CoreException from instantiation
	 * is logged and skips only that element, so the remaining contributions still load.
	 */
	private void readConnectionProvider(IConfigurationElement element) {
		debug.enter("readConnectionProvider", element); //$NON-NLS-1$

		IConnectionProvider connectionProvider = null;

		if (element.getAttribute("class") != null) { //$NON-NLS-1$
			try {
				connectionProvider = (IConnectionProvider) element
						.createExecutableExtension("class"); //$NON-NLS-1$
				// The provider is registered, and so refreshed, before its connection id mapping
				// is stored.
				addConnectionProvider(connectionProvider);
				
				String connectionID = element.getAttribute("connection"); //$NON-NLS-1$
				if (StringUtil.hasContent(connectionID)) {
					getProvidersByConnectionID().put(connectionID, connectionProvider);
				}
				
				debug.event("readConnectionProvider", "added" + connectionProvider); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (CoreException e) {
				debug.error("readConnection(IConfigurationElement)", //$NON-NLS-1$
						"Unable to instantiate connection provider '" + element.getAttribute("class") + "'", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		debug.exit("readConnectionProvider"); //$NON-NLS-1$
	}

	/**
	 * Retrieve all the previously persisted connection providers
	 */
	private void addPersistedConnectionProviders() {
		debug.enter("addPersistedFileConnectionProviders");

		// A fresh preferences object on the same node name is used here; every child of
		// CONNECTION_SOURCES is a provider id holding one LOCATION value.
		ConnectionPreferences connectionPreferences = new ConnectionPreferences("com.ibm.cics.core.connections"); //$NON-NLS-1$
		ConnectionPreferences preferences = connectionPreferences.node(CONNECTION_SOURCES);
		try {
			String[] childrenNames = preferences.childrenNames();
			for (String providerId : childrenNames) {
				ConnectionPreferences node = preferences.node(providerId);
				String location = node.get(LOCATION, null);
				// A child with no LOCATION, or with a malformed URL, is logged and skipped; a
				// BackingStoreException while listing children skips all saved providers.
				try {
					createConnectionProvider(providerId, location);
				} catch (BadLocationException ex) {
					debug.warning("addPersistedConnectionProviders", //$NON-NLS-1$
							"Couldn't create a connection provider for location: " + location, ex); //$NON-NLS-1$

				}
			}
		} catch (BackingStoreException e) {
			debug.error("getPersistedConnectionProviders", e); //$NON-NLS-1$
		}

		debug.exit("addPersistedFileConnectionProviders");
	}

	private IConnectionProvider createConnectionProvider(String providerId, String location) throws BadLocationException {
		if (location == null) {
			throw new BadLocationException("Null location");
		}
		if (location.startsWith("http://") || location.startsWith("https://")) {
			debug.event("addPersistedConnectionProviders", //$NON-NLS-1$
					"The preferences loaded a connection source with ID=" + providerId + " and location=" + location); //$NON-NLS-1$
			try {
				URL url = new URL(location);
				// For provider id "abc" the cache is ConnectionProviderCache-abc.xml in the data
				// area.
				URLConnectionProvider connectionProvider = URLConnectionProvider.create(providerId,url,getCacheLocation(providerId));
				addConnectionProvider(connectionProvider);
				return connectionProvider;
			} catch (MalformedURLException e) {
				debug.warning("addPersistedConnectionProvider", "Failed to add persisted URL connection provider for location: "+location , e);
				throw new BadLocationException(e);
			} 
		} else {
			FileConnectionProvider connectionProvider = new FileConnectionProvider(providerId, new Path(location));
			debug.event("addPersistedConnectionProviders", //$NON-NLS-1$
					"The preferences loaded a connection source with ID=" + providerId + " and location=" + location); //$NON-NLS-1$
			addConnectionProvider(connectionProvider);
			return connectionProvider;
		}
	}

	/**
	 * Add a connection provider. This should only be called within this class and not externally or a ConnectionProviderRegistryAddedEvent
	 * will not be fired.
	 * 
	 * @param connectionProvider
	 */
	private void addConnectionProvider(final IConnectionProvider connectionProvider) {
		debug.enter("addConnectionProvider", connectionProvider); //$NON-NLS-1$
		// A null status stands for "nothing reported yet"; getConnectionProviderStatus turns it
		// into OK.
		connectionProviders.put(connectionProvider, null);
		connectionProvider.addListener(new IConnectionProvider.ConnectionProviderListener() {

			public void event(IConnectionProvider.ConnectionProviderEvent event) {
				// Stale events schedule an asynchronous refresh job; status change events
				// overwrite this provider's map entry with the reported status.
				if (event instanceof IConnectionProvider.ConnectionProviderStaleEvent) {
					refreshConnectionProvider(connectionProvider);
				} else if (event instanceof IConnectionProvider.ConnectionProviderStatusChangedEvent) {
					IStatus status = ((IConnectionProvider.ConnectionProviderStatusChangedEvent) event).getStatus();
					/*
					 * Update the status in the registry
					 */
					connectionProviders.put(connectionProvider, status);
				}
			}

			// Reports the listener stale once the provider is no longer a key in the registry map.
			public synchronized boolean isStale() {
				return !connectionProviders.containsKey(connectionProvider);
			}
		});
		// The refresh runs synchronously on the calling thread. Its status is only logged when
		// more severe than OK (info, warning, error or cancel) and is not stored in the map.
		IStatus status = connectionProvider.refresh(new NullProgressMonitor());
		if (status.getSeverity() > IStatus.OK) {
			ConnectionsPlugin.getDefault().getLog().log(status);
		}
		// Listeners are told of the addition only after the first refresh has finished.
		eventManager.notifyListeners(new ConnectionProviderAddedEvent(connectionProvider));
		debug.exit("addConnectionProvider"); //$NON-NLS-1$
	}

	/**
	 * @param connectionProvider
	 */
	public void removeConnectionProvider(IConnectionProvider connectionProvider) {
		debug.enter("removeConnectionProvider", connectionProvider); //$NON-NLS-1$
		// Unknown providers cause no change and no event. Providers that were never saved have no
		// node under their id, so only the map entry and the event apply.
		if (connectionProviders.containsKey(connectionProvider)) {
			connectionProviders.remove(connectionProvider);
			removeFileConnectionProviderPersistence(connectionProvider.getId());
			eventManager.notifyListeners(new ConnectionProviderRemovedEvent(connectionProvider));
		}
		debug.exit("addConnectionProvider"); //$NON-NLS-1$
	}

	/**
	 * @see com.ibm.cics.core.connections.IConnectionProviderRegistry#getConnectionProviderStatus(com.ibm.cics.core.connections.IConnectionProvider)
	 */
	public IStatus getConnectionProviderStatus(IConnectionProvider connectionProvider) {
		debug.enter("getConnectionProviderStatus", connectionProvider);
		IStatus status = null;

		// Three outcomes: an unregistered provider gives CANCEL_STATUS, a registered provider with
		// no reported status gives OK_STATUS, and otherwise the last status from an event is
		// returned.
		if (connectionProviders.containsKey(connectionProvider)) {
			status = connectionProviders.get(connectionProvider);
			if (status == null) {
				status = Status.OK_STATUS;
			}
		} else {
			status = Status.CANCEL_STATUS;
		}

		debug.exit("getConnectionProviderStatus", status);

		return status;
	}

	/**
	 * <p>
	 * Retrieves an IConnectionProvider for the local connections.
	 * </p>
	 * 
	 */
	public WritableConnectionProvider getLocalConnectionProvider() {
		return localConnectionProvider;
	}

	/**
	 * @param connectionProvider
	 */
	private Job refreshConnectionProvider(IConnectionProvider connectionProvider) {
		debug.enter("refreshConnectionProvider", connectionProvider); //$NON-NLS-1$
		// The job runs asynchronously; the stale-event listener that calls this does not wait for
		// it.
		Job job = new RefreshConnectionProviderJob(connectionProvider);
		job.schedule();
		debug.exit("refreshConnectionProvider", job);
		return job;
	}

	/**
	 * @see com.ibm.cics.core.connections.IConnectionProviderRegistry#getConnectionProviders()
	 */
	public List<IConnectionProvider> getConnectionProviders() {
		// Returns a copy, so callers can iterate while providers are added or removed; the order
		// follows the HashMap, not insertion.
		return new ArrayList<IConnectionProvider>(connectionProviders.keySet());
	}

	/**
	 * @see com.ibm.cics.core.connections.IConnectionProviderRegistry#addListener(com.ibm.cics.core.connections.IConnectionProviderRegistry.ConnectionProviderRegistryListener)
	 */
	public void addListener(ConnectionProviderRegistryListener connectionProviderRegistryListener) {
		debug.enter("addListener", connectionProviderRegistryListener); //$NON-NLS-1$
		eventManager.addListener(connectionProviderRegistryListener);
		debug.exit("addListener"); //$NON-NLS-1$
	}

	/**
	 * <p>
	 * Add a connection provider based on a source file location (this can be either a file path or a URL)
	 * </p>
	 * 
	 */
	public IConnectionProvider addConnectionProvider(String path) throws BadLocationException {
		debug.enter("addFileConnectionProvider", path); //$NON-NLS-1$
		// The provider is created, refreshed and announced before its location is saved; when
		// createConnectionProvider throws, nothing is saved and the exception reaches the caller.
		String id = newId();
		IConnectionProvider connectionProvider = createConnectionProvider(id,path);

		persistConnectionProvider(path, id);
		debug.exit("addFileConnectionProvider"); //$NON-NLS-1$
		return connectionProvider;
	}

	private IPath getCacheLocation(String id) {
		return getPluginMetadataPath("ConnectionProviderCache-"+id+".xml");
	}

	/**
	 * Collects the ids of registered providers and keeps drawing new ids from IDFactory until one
	 * is not among them.
	 */
	private String newId() {	
		List<String> usedIds = CollectionUtils.transform(connectionProviders.keySet(),new Function<IConnectionProvider, String>() {

			public String evaluate(IConnectionProvider v) {
				return v.getId();
			}
		});
		String newId;
		do {
			newId = IDFactory.createNewId();
		} while (usedIds.contains(newId));
		return newId;
	}

	private void removeFileConnectionProviderPersistence(String id) {
		ConnectionPreferences connectionSourcesNode = connectionPreferences.node(CONNECTION_SOURCES);
		try {
			connectionSourcesNode.childrenNames();
			// The node is removed and flushed only when it exists; a BackingStoreException is
			// logged and not rethrown, so removeConnectionProvider still fires its event.
			boolean nodeExists = connectionSourcesNode.nodeExists(id);
			if (nodeExists) {
				ConnectionPreferences providerNode = connectionSourcesNode.node(id);
				providerNode.removeNode();
				connectionPreferences.flush();
			}
		} catch (BackingStoreException e) {
			debug.error("removeFileConnectionProviderPersistence", e); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("restriction")
	private void persistConnectionProvider(String filePath, String id) {
		ConnectionPreferences connectionSourcesNode = connectionPreferences.node(CONNECTION_SOURCES);
		try {
			connectionSourcesNode.childrenNames();
			// An existing node for the id is never overwritten; the LOCATION value is written and
			// flushed only for a new id.
			boolean nodeExists = connectionSourcesNode.nodeExists(id);
			if (!nodeExists) {
				ConnectionPreferences providerNode = connectionSourcesNode.node(id);
				providerNode.put(LOCATION, filePath);
				connectionPreferences.flush();
			}
		} catch (BackingStoreException e) {
			debug.error("persistConnectionProvider", e); //$NON-NLS-1$
		}
	}
	
	public IConnectionProvider getConnectionProvider(IConnectionDescriptor descriptor) {
		// The descriptor must be non-null, since its id is read directly; unmapped ids fall back
		// to the local provider.
		IConnectionProvider result = providersByConnectionID.get(descriptor.getId());
		return result!=null ? result : getDefault().getLocalConnectionProvider();
	}


}
