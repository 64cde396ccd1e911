/*
 * Contributes the connection widget to the workbench window trim. It builds a ConnectionStatus,
 * hands it to the shared connection widget manager, and seeds the manager's current category. From
 * then on it keeps that category in step with the source variable
 * com.ibm.cics.core.connections.trimConnectionCategory. The source listener is registered in
 * createControl and removed in dispose, and events that arrive after disposal are ignored.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConnectionWidgetManager;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ISourceProvider;
import org.eclipse.ui.ISourceProviderListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.eclipse.ui.services.ISourceProviderService;

/**
 * The Connection trim widget in Explorer
 */
@SuppressWarnings("restriction")
public class ConnectionTrimWidget extends WorkbenchWindowControlContribution {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2013, 2014 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	private ConnectionWidgetManager connectionWidgetManager;
	/**
	 * Set in dispose so that source events arriving later no longer reach the manager.
	 */
	private boolean disposed =false;
	private final ISourceProviderListener listener = new ISourceProviderListener() {

		@Override
		public void sourceChanged(int sourcePriority, String sourceName,
				Object sourceValue) {
			if (!disposed && "com.ibm.cics.core.connections.trimConnectionCategory".equals(sourceName)) { //$NON-NLS-1$
	
				// The source holds a placeholder Object when no part or perspective names a category.
				connectionWidgetManager.setCurrentCategory(sourceValue instanceof String ? (String) sourceValue : null);
			}
		}

		// Forwards only the value under the trim category name; when the map lacks that key, get
		// gives null and the category is cleared.
		@Override
		public void sourceChanged(int sourcePriority,
				Map sourceValuesByName) {
			sourceChanged(sourcePriority, "com.ibm.cics.core.connections.trimConnectionCategory", //$NON-NLS-1$
					sourceValuesByName.get("com.ibm.cics.core.connections.trimConnectionCategory")); //$NON-NLS-1$
		}

	};

	public ConnectionTrimWidget()
	{}

	public ConnectionTrimWidget(String id)
	{
		super(id);
	}

	protected Control createControl(Composite parent)
	{
		// Make sure the trim parent is redrawing
		parent.getParent().setRedraw(true);
		// The listener uses this manager, so it must be assigned before the listener is registered
		// below.
		connectionWidgetManager = InternalConnectionsPlugin.getDefault().getActiveConnectionCategoryService();
		ConnectionStatus connectionStatus = new ConnectionStatus(parent, SWT.NONE, connectionWidgetManager.getConnectionStatusController());
		connectionWidgetManager.setConnectionStateViewer(connectionStatus);
		// Seeds the category from the current source value, because the listener only hears later
		// changes.
		connectionWidgetManager.setCurrentCategory(ConnectionTrimWidgetCategorySource.getActiveConnectionCategory());
		getSourceProvider().addSourceProviderListener(listener);

		return connectionStatus;

	}
	
	@Override
	public void dispose() {
		ISourceProvider sourceProvider = getSourceProvider();
		// When no source provider is found, the disposed flag stays false and no listener is
		// removed.
		if (sourceProvider != null) {
			disposed = true;
			sourceProvider.removeSourceProviderListener(listener);
		}
		super.dispose();
	}
	
	private ISourceProvider getSourceProvider() {
		ISourceProviderService sourceProviderService = PlatformUI.getWorkbench().getService(ISourceProviderService.class);
		ISourceProvider sourceProvider = null;
		if (sourceProviderService != null) {
			sourceProvider = sourceProviderService.getSourceProvider("com.ibm.cics.core.connections.trimConnectionCategory"); //$NON-NLS-1$
		} 
		return sourceProvider;
	}

}
