package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.Activator;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.ExplorerSecurityHelper;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IPassphraseManager;
import com.ibm.cics.core.connections.ConnectionServiceListener;
import com.ibm.cics.core.connections.ConnectionWidgetManager;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.IConnectionCredentialsManager;
import com.ibm.cics.core.connections.IConnectionUserInterfaceService;
import com.ibm.cics.eclipse.common.IConnectionPasswordStorage;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * @see ConnectionsPlugin
 */
public class InternalConnectionsPlugin extends ConnectionsPlugin {

	private static final String CONNECT_AUTOMATICALLY_KEY = "isConnectAutomatically"; //$NON-NLS-1$

	final static String COPYRIGHT = "Licensed Materials - Property of Example Corp. 5655EX1 (c) Copyright Example Corp. 2011, 2023 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	private static InternalConnectionsPlugin plugin;

	private static final Debug debug = new Debug(InternalConnectionsPlugin.class);

	/** The connection category ID for the static CICS SM connection */
	public static final String CICS_SM_CONNECTION_CATEGORY_ID = "com.ibm.cics.sm.connection";     //$NON-NLS-1$

	public static final String FILE_CONNECTIONS_SUFFIX = ".pref"; //$NON-NLS-1$

	private static final String LAST_CONNECTIONS_PREF_NODE = "lastConnections"; //$NON-NLS-1$

	private static final String CONNECTIONS_NODE_NAME = "connections";   //$NON-NLS-1$

	private ConnectionCustomizerRegistry connectionCustomizerRegistry;
	
	private ConnectionService connectionService;
	
	private ConnectionManager connectionManager;

	private CredentialsManager credentialsManager;

	private ConnectionWidgetManager connectionWidgetManager;

	private ConnectionUserInterfaceService connectionUserInterfaceService;

	private IPassphraseManager passphraseManager;

	private ConnectionProviderRegistry connectionProviderRegistry;

	private ConnectionCredentialsManager connectionCredentialsManager;

	private ConnectionRegistry connectionRegistry;

	private DefaultConnectionService defaultConnectionService;
	
	/**
	 * The constructor
	 */
	public InternalConnectionsPlugin() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set right after super.start so the static log helpers, which go through getDefault, work
		// for the rest of startup. Before this line and after stop they throw
		// NullPointerException.
		plugin = this;
	
		Logger logger = Logger.getLogger("com.ibm.cics.core.connections"); //$NON-NLS-1$
		logger.setLevel(Level.FINER);
		
		boolean canSavePasswords = true;
		// Saving defaults to on, and a stored passwordSaveable value overrides that. When saving
		// is still allowed, a true value under canSavePassword in the com.ibm.cics.core.ui
		// instance node turns it off. An absent key there reads as false and leaves saving on.
		if (this.getPreferenceStore().contains("passwordSaveable")) { //$NON-NLS-1$
			canSavePasswords = getPreferenceStore().getBoolean("passwordSaveable"); //$NON-NLS-1$
		}
		
		if (canSavePasswords) {
			boolean cantSavePasswords = InstanceScope.INSTANCE.getNode("com.ibm.cics.core.ui").getBoolean("canSavePassword", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			canSavePasswords = !cantSavePasswords;
		}
		Preferences prefs = InstanceScope.INSTANCE.getNode("com.ibm.cics.core.connections"); //$NON-NLS-1$
		// Runs with the same flag as the credentials manager built below, so keystore passphrases
		// follow the same save rule as connection passwords. passphraseManager stays null until
		// this call.
		initialiseTrust(canSavePasswords);
		IConnectionPasswordStorage passwordStorage = IConnectionPasswordStorage.Factory.create("com.ibm.cics.core.connections"); //$NON-NLS-1$
		credentialsManager = new CredentialsManager(prefs, passwordStorage, canSavePasswords);
		
		this.connectionProviderRegistry = ConnectionProviderRegistry.getDefault();
		this.connectionCredentialsManager = new ConnectionCredentialsManager(credentialsManager);
		// connectionRegistry must be assigned before getLastUsedConfigs runs below, because that
		// method iterates its categories. Moving this line later makes that call throw
		// NullPointerException.
		connectionRegistry = ConnectionRegistry.getConnectionRegistry();

		connectionManager = new ConnectionManager(connectionProviderRegistry, connectionRegistry, connectionCredentialsManager);

		IConnectionAuthenticationProvider authenticationProvider = new PasswordDialogAuthenticationProvider(credentialsManager, connectionManager);
		MisconfiguredSecurityResolver securityResolver = new MisconfiguredSecurityResolver();

		Map<String,String> lastUsedConfigs = getLastUsedConfigs();

		this.defaultConnectionService = new DefaultConnectionService(connectionManager);
		new DefaultConnectionDeserializer(defaultConnectionService, connectionManager, prefs, connectionRegistry);
		ConnectablesRegistry connectablesRegistry = new ConnectablesRegistry();
		connectionService = new ConnectionService(connectionManager, credentialsManager, connectionRegistry, authenticationProvider, securityResolver, lastUsedConfigs, defaultConnectionService, connectablesRegistry);

		// The listener is added before connectToDefaultConnections at the end of start, so
		// connections made during startup are also logged.
		connectionService.addConnectionServiceListener(new ConnectionServiceListener() {
			@Override
			public void event(ConnectionServiceEvent event) {
				
				if (event instanceof ConnectionServiceListener.ConnectedEvent) {
					event.getConnectable().getConnection();
					
					String message = MessageFormat.format(Messages.IZE0100I_connected, event.getConnectionProfile().getDescription());
					logInfo(message);
				} else if (event instanceof ConnectionServiceListener.ExceptionEvent) {
					Exception ex = ((ConnectionServiceListener.ExceptionEvent) event).getException();
					// An exception event that carries no exception is not logged.
					if (ex!=null) {
						String message = ConnectionExceptionMessageHelper.getMessage(ex, event.getConnectionProfile().getName());
						logWarning(message, ex);
					}
					
				}
			}
		});
		
		this.connectionWidgetManager = new ConnectionWidgetManager(connectionService);

		this.connectionUserInterfaceService = new ConnectionUserInterfaceService(connectionManager);

		// Old-format connections are imported, then every child except CONNECTION_SOURCES is
		// removed. The connections node and that child remain, so this block runs again on each
		// start against what is left.
		if (prefs.nodeExists(CONNECTIONS_NODE_NAME)) {
			Preferences connectionsNode = prefs.node(CONNECTIONS_NODE_NAME);
		
			ConnectionParameterImporter migrator = new ConnectionParameterImporter(ConnectionRegistry.getConnectionRegistry(), connectionProviderRegistry.getLocalConnectionProvider());
			OldConnectionReader connectionReader = new OldConnectionReader(connectionsNode, false);
			migrator.importConnections(connectionReader,  false);
		
			// Now remove the old credentials and connections (except the connection sources)
			for (String nodeName : connectionsNode.childrenNames()) {
				if (! "CONNECTION_SOURCES".equals(nodeName)) { //$NON-NLS-1$
					connectionsNode.node(nodeName).removeNode();
				}
			}
		}
		
		// if currently set, make connection to all default connections
		if (isConnectAutomatically()) {
			connectionService.connectToDefaultConnections();
		}


	}
	
	/**
	 * Returns true if the preference is set to connect automatically to the default connections
	 * @return <code>true</code> if the default connections should be connected to automatically, <code>false</code> otherwise
	 */
	public boolean isConnectAutomatically() {
		// Read from the instance node named by the bundle's symbolic name. An absent key means
		// false, so nothing connects automatically by default.
		return getPluginInstancePreferences().getBoolean(CONNECT_AUTOMATICALLY_KEY, false);
	}

	/**
	 * Set the value of the preference to control whether to connect automatically to the default connections
	 * @param connectAutomatically <code>true</code> if the default connections should be connected to automatically, <code>false</code> otherwise
	 */
	public void setConnectAutomatically(boolean connectAutomatically) {
		getPluginInstancePreferences().putBoolean(CONNECT_AUTOMATICALLY_KEY, connectAutomatically);
	}

	/**
	 * Returns one entry per registered category ID. The value is null when no configuration was
	 * saved for that category.
	 */
	private Map<String, String> getLastUsedConfigs() {
		Preferences prefs = InstanceScope.INSTANCE.getNode("com.ibm.cics.core.connections"); //$NON-NLS-1$
		prefs = prefs.node(LAST_CONNECTIONS_PREF_NODE);
		Map<String,String> lastUsedConfigs = new HashMap<String,String>();
		for(IConnectionCategory category : connectionRegistry.getConnectionCategories()) {
			lastUsedConfigs.put(category.getId(), prefs.get(category.getId(), null));
		}
		return lastUsedConfigs;
	}

	/**
	 * Clearing first drops categories that are no longer in the map. Each value must be non-null,
	 * because Preferences.put throws NullPointerException on null. A failed write is only reported
	 * to debug, so stop still continues.
	 */
	private void saveLastUsedConfigs(Map<String, String> lastUsedConfigs) {
		Preferences prefs = InstanceScope.INSTANCE.getNode("com.ibm.cics.core.connections"); //$NON-NLS-1$
		prefs = prefs.node(LAST_CONNECTIONS_PREF_NODE);
		try {
			prefs.clear();
			for (Map.Entry<String, String> lastUsedConfig : lastUsedConfigs.entrySet()) {
				prefs.put(lastUsedConfig.getKey(), lastUsedConfig.getValue());
			}
			prefs.flush();
		} catch (BackingStoreException e) {
			debug.error("saveLastUsedConfigs", e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Last-used configurations are saved first, while connectionService is still set. plugin
		// is cleared only afterwards, so the static log helpers work until then.
		saveLastUsedConfigs(connectionService.getLastUsedConfigs());
		connectionWidgetManager.dispose();
		plugin = null;
		super.stop(context);
	}

	/**
	 *  Returns the shared plugin instance
	 * 
	 * @return the shared plugin instance
	 */
	public static InternalConnectionsPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Logs an information string to the error log.
	 * 
	 * @param message the message to be written to the error log.
	 */
	public static void logInfo(String message) {
		log(IStatus.INFO, message, null);
	}
	
	/**
	 * Logs a Warning string to the error log.
	 * 
	 * @param message the message to be written to the error log.
	 */
	public static void logWarning(String message) {
		logWarning(message, null);
	}
	
	/**
	 * Logs a warning string and exception to the error log.
	 * 
	 * @param message the message to be written to the error log.
	 * @param t the exception to be written to the error log.
	 */
	public static void logWarning(String message, Throwable t) {
		log(IStatus.WARNING, message, t);
	}
	
	/**
	 * Logs an error string to the error log.
	 * 
	 * @param message the message to be written to the error log.
	 */
	public static void logError(String message) {
		logError(message, null);
	}
	
	/**
	 * Logs an exception to the error log.
	 * The message of the exception will be used if you're logging errors.
	 * 
	 * @param t the exception to be written to the error log.
	 */
	public static void logError(Throwable t) {
		// Uses the exception's localized message as the log text, so t must be non-null.
		logError(t.getLocalizedMessage(), t);
	}
	
	/**
	 * Logs an error string and exception to the error log.
	 * 
	 * @param message the message to be written to the error log.
	 * @param t the exception to be written to the error log.
	 */
	public static void logError(String message, Throwable t) {
		log(IStatus.ERROR, message, t);
	}
	
	/**
	 * Log a status directly into the error log.
	 * 
	 * @param status the status message to be written to the error log.
	 */
	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}
	
	/**
	 * Logs a message and exception with the given severity to the error log.
	 * @param severity
	 * @param message
	 * @param t
	 */
	private static void log(int severity, String message, Throwable t) {
		// The severity also serves as the status code.
		Status status = new Status(severity, "com.ibm.cics.core.connections", severity, message, t); //$NON-NLS-1$
		
		getDefault().getLog().log(status);
	}

	
	
	/**
	 * Created on the first call rather than in start.
	 */
	public ConnectionCustomizerRegistry getConnectionCustomizerRegistry() {
		if (this.connectionCustomizerRegistry== null) {
			this.connectionCustomizerRegistry = new ConnectionCustomizerRegistry();			
		}
		return this.connectionCustomizerRegistry;
	}
	
	/**
	 * @return the connection manager that is used by the connection service.
	 */
	@Override
	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}
	
	@Override
	public CredentialsManager getCredentialsManager() {
		return credentialsManager;
	}
	
	/**
	 * @return the global connection service, which is used for all Connection operations.
	 */
	@Override
	public ConnectionService getConnectionService() {
		return connectionService;
	}
	
	/**
	 * Null until start has run initialiseTrust.
	 */
	public IPassphraseManager getPassphraseManager() {
		return passphraseManager;
	}
	

	/**
	 * @return the connection user interface service.
	 */
	@Override
	public IConnectionUserInterfaceService getConnectionUserInterfaceService() {
		return connectionUserInterfaceService;
	}
	
	@Override
	public ConnectionWidgetManager getActiveConnectionCategoryService() {
		return connectionWidgetManager;
	}
	

	public IEclipsePreferences getPluginInstancePreferences() {
		return InstanceScope.INSTANCE.getNode(getBundle().getSymbolicName());
	}
	public IEclipsePreferences getPluginDefaultPreferences() {
		return DefaultScope.INSTANCE.getNode(getBundle().getSymbolicName());
	}
	
	
	/**
	 * Builds the passphrase manager on its own preference node and password storage, and registers
	 * it with ExplorerSecurityHelper before the checks below. Both passphrases are set to the
	 * default when Activator reports that it initialised trust. Otherwise they are set only when
	 * the trust store detail check returns a message, neither passphrase is stored, and both
	 * stores are explorer_keystore.jks files.
	 */
	private void initialiseTrust(boolean canSavePasswords) {
		IConnectionPasswordStorage passphrasePasswordStorage = IConnectionPasswordStorage.Factory.create("com.ibm.cics.core.passphrase"); //$NON-NLS-1$
		Preferences keystorePrefs = InstanceScope.INSTANCE.getNode("com.ibm.cics.core.connections.keystore"); //$NON-NLS-1$
		CredentialsManager passphraseCredentialsManager = new CredentialsManager(keystorePrefs, passphrasePasswordStorage, canSavePasswords);
		passphraseManager = new PassphraseManager(passphraseCredentialsManager);
		ExplorerSecurityHelper.setPassphraseManager(this.passphraseManager);
		
		if (Activator.getDefault().initialiseTrust()) {
			passphraseManager.setTrustStorePassphrase(IPassphraseManager.DEFAULT_PASSWORD_CHAR);
			passphraseManager.setKeyStorePassphrase(IPassphraseManager.DEFAULT_PASSWORD_CHAR);
		} else {
			char[] keyStorePassphrase = passphraseManager.getKeyStorePassphraseAsCharArray();
			char[] trustStorePassphrase = passphraseManager.getTrustStorePassphraseAsCharArray();
			if (StringUtil.hasContent(ExplorerSecurityHelper.validateTrustStoreDetail()) && 
				!StringUtil.hasContent(keyStorePassphrase) && !StringUtil.hasContent(trustStorePassphrase) && 
				ExplorerSecurityHelper.getCurrentTrustStore().endsWith("explorer_keystore.jks") && //$NON-NLS-1$
				ExplorerSecurityHelper.getCurrentKeyStore().endsWith("explorer_keystore.jks")) { //$NON-NLS-1$
				passphraseManager.setTrustStorePassphrase(IPassphraseManager.DEFAULT_PASSWORD_CHAR);
				passphraseManager.setKeyStorePassphrase(IPassphraseManager.DEFAULT_PASSWORD_CHAR);
			}
		}
	}
	
	/**
	 * @return the connectionProviderRegistry
	 */
	@Override
	public ConnectionProviderRegistry getConnectionProviderRegistry() {
		return connectionProviderRegistry;
	}

	@Override
	public IConnectionCredentialsManager getConnectionCredentialsManager() {
		return connectionCredentialsManager;
	}

}
