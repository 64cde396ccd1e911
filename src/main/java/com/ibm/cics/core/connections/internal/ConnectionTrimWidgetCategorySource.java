/*
 * Publishes a workbench source variable, named by TRIM_CONNECTION_CATEGORY, whose value is the
 * connection category tied to the active part or perspective. The constructor schedules a UI job
 * that hooks part and perspective listeners onto the active window and then posts a first update.
 * Each activation, deactivation or perspective switch recomputes the category, and a source change
 * is fired only when the result differs from the held value. The category comes first from the
 * active part's property, then from a map of perspective ids to categories that is built once from
 * the perspectives extension point plus one fixed entry. getActiveConnectionCategory reads the
 * value back through the source provider service.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.IConnectionCategory;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.ISourceProvider;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPart3;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.progress.WorkbenchJob;
import org.eclipse.ui.services.ISourceProviderService;

public class ConnectionTrimWidgetCategorySource extends AbstractSourceProvider {

	private static final String RDZ_EST_PERSPECTIVE_ID = "com.ibm.etools.est.ui.perspective.EstPerspective";

	public static final String TRIM_CONNECTION_CATEGORY = "com.ibm.cics.core.connections.trimConnectionCategory";

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2013, 2014 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Last value fired: either a category string or the placeholder Object from
	 * calculateActiveCategory. It is null until the first update runs.
	 */
	private Object activeConnectionCategory;

	/**
	 * Maps each perspective id to its extension element. It is filled on first use and kept for
	 * the life of the class, so perspectives added to the registry later are never seen.
	 */
	private static Map<String, IConfigurationElement> definedPerspectives;

	/**
	 * Maps each perspective id to the category its trim shows. It is also filled once, using
	 * definedPerspectives.
	 */
	private static Map<String, String> perspectiveIDsShowingExplorerTrim;

	private IPartListener2 partListener = new IPartListener2() {

		@Override
		public void partVisible(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partOpened(IWorkbenchPartReference partRef) {

		}

		@Override
		public void partInputChanged(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partHidden(IWorkbenchPartReference partRef) {
		}

		// Deactivation recomputes as well as activation; updateActiveCategory filters out an
		// unchanged string category, so repeated events fire nothing for it.
		@Override
		public void partDeactivated(IWorkbenchPartReference partRef) {
			updateActiveCategory();
		}

		@Override
		public void partClosed(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partActivated(IWorkbenchPartReference partRef) {
			updateActiveCategory();
		}
	};

	private IPerspectiveListener perspectiveListener = new IPerspectiveListener() {

		@Override
		public void perspectiveActivated(IWorkbenchPage page,
				IPerspectiveDescriptor perspective) {
			updateActiveCategory();
		}

		@Override
		public void perspectiveChanged(IWorkbenchPage page,
				IPerspectiveDescriptor perspective, String changeId) {
		}

	};

	/**
	 * Create the source provider
	 */
	public ConnectionTrimWidgetCategorySource() {
		// Listener registration runs as a UI-thread job because SWT and workbench window objects
		// must be reached from the display thread; the constructor itself only schedules it.
		Job job = new WorkbenchJob("initialise source") {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getPartService().addPartListener(partListener);
				PlatformUI
						.getWorkbench()
						.getActiveWorkbenchWindow()
						.addPerspectiveListener(perspectiveListener);

				// The first update is posted with asyncExec so it runs after this job returns,
				// giving the provider a value before any part or perspective event arrives.
				Display.getCurrent().asyncExec(new Runnable() {

					@Override
					public void run() {
						updateActiveCategory();
					}
				});

				return Status.OK_STATUS;
			}
		};

		// A system job is not shown in the progress UI.
		job.setSystem(true);
		job.schedule();
	}

	@Override
	public void dispose() {
		// Listeners are removed only from the window active at dispose time; if no window is
		// active, nothing is removed.
		IWorkbenchWindow activeWindow = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		if (activeWindow != null) {
			activeWindow.getPartService().removePartListener(partListener);
			activeWindow.removePerspectiveListener(perspectiveListener);
		}

	}

	/**
	 * The only path by which the value changes: compute, compare, then store before firing, so
	 * listeners that call getCurrentState see the new value.
	 */
	private void updateActiveCategory() {
		Object newActiveConnectionCategory = calculateActiveCategory();
		if (categoryHasChanged(newActiveConnectionCategory)) {
			activeConnectionCategory = newActiveConnectionCategory;
			fireSourceChanged(ISources.WORKBENCH, TRIM_CONNECTION_CATEGORY,
					newActiveConnectionCategory);
		}
	}

	/**
	 * Null counts as unchanged only against null. The fallback in calculateActiveCategory is a
	 * fresh Object and Object.equals is identity, so that fallback counts as changed and fires
	 * again on every event.
	 */
	private boolean categoryHasChanged(Object newActiveConnectionCategory) {
		if (newActiveConnectionCategory == null) {
			return activeConnectionCategory == null ? false : true;
		}
		return !newActiveConnectionCategory.equals(activeConnectionCategory);
	}

	@Override
	public String[] getProvidedSourceNames() {
		return new String[] { TRIM_CONNECTION_CATEGORY };
	}

	@Override
	public Map getCurrentState() {
		// Holds the single provided variable; its value may be the placeholder Object rather than
		// a string.
		Map<String, Object> currentState = new HashMap<String, Object>(1);
		currentState.put(TRIM_CONNECTION_CATEGORY, activeConnectionCategory);
		return currentState;
	}

	/**
	 * Gets the active connection category of the trim widget.
	 * 
	 * @return the category string or null if no connection category was active.
	 */
	public static String getActiveConnectionCategory() {
		// Reads the state through whichever provider the service has registered for this variable
		// name, so callers need no reference to an instance.
		ISourceProviderService sourceProviderService = PlatformUI
				.getWorkbench().getService(ISourceProviderService.class);
		ISourceProvider sourceProvider = sourceProviderService
				.getSourceProvider(ConnectionTrimWidgetCategorySource.TRIM_CONNECTION_CATEGORY);
		Object activeCategory = sourceProvider.getCurrentState().get(
				ConnectionTrimWidgetCategorySource.TRIM_CONNECTION_CATEGORY);
		// Both the placeholder Object and null come back as null; only a string category is
		// returned.
		return activeCategory instanceof String ? (String) activeCategory : null;
	}

	/**
	 * Finds the active connection category based on the active part or perspective.
	 * <p>
	 * The heuristic for finding the associated connection category depends on the active part or perspective.
	 * <p>
	 * If the active part provides the property IConnectionCategory.class.getName() then the string returned from that
	 * provides the connection category.
	 * <p>
	 * If this doesn't work then the active perspective is used to lookup and use the cicsExplorerConnectionCategory
	 * attribute from the org.eclipse.ui.perspectives extension whose id matches the active perspective.
	 * <p>
	 * If all else fails then there is no active category and an empty Object is returned.
	 * 
	 * @return the connection category
	 */
	private static Object calculateActiveCategory() {
		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		IWorkbenchPart activePart = page.getActivePart();

		// Only IWorkbenchPart3 parts carry part properties; a part without the property falls
		// through to the perspective lookup.
		if (activePart instanceof IWorkbenchPart3) {
			String connectionCategoryForView = ((IWorkbenchPart3) activePart)
					.getPartProperty(IConnectionCategory.class.getName());
			if (connectionCategoryForView != null) {
				return connectionCategoryForView;
			}
		}

		IPerspectiveDescriptor aPerspective = page.getPerspective();
		if (aPerspective != null) {
			String connectionCategoryForPerspective = getConnectionCategoryForPerspective(aPerspective);
			if (connectionCategoryForPerspective != null) {
				return connectionCategoryForPerspective;
			}
		}

		// Returns a non-null placeholder rather than null, so after an update the source variable
		// never holds null.
		return new Object();
	}

	private static Map<String, String> getPerspectivesShowingExplorerTrim() {
		if (perspectiveIDsShowingExplorerTrim == null) {
			perspectiveIDsShowingExplorerTrim = new HashMap<String, String>();

			// there is a special case to handle RDZ
			perspectiveIDsShowingExplorerTrim.put(RDZ_EST_PERSPECTIVE_ID,
					"com.ibm.cics.sm.connection");

			// Perspectives declaring cicsExplorerConnectionCategory are added after the fixed
			// entry, so a declaration with that same id replaces the fixed value.
			Map<String, IConfigurationElement> definedPerspectives = getDefinedPerspectives();
			for (IConfigurationElement configurationElement : definedPerspectives
					.values()) {
				String connectionCategory = configurationElement
						.getAttribute("cicsExplorerConnectionCategory");
				if (connectionCategory != null) {
					perspectiveIDsShowingExplorerTrim.put(
							configurationElement.getAttribute("id"),
							connectionCategory);
				}
			}
		}

		return perspectiveIDsShowingExplorerTrim;
	}

	private static Map<String, IConfigurationElement> getDefinedPerspectives() {
		if (definedPerspectives == null) {
			// Keyed by the id attribute; if two elements share an id, only the last one read is
			// kept.
			definedPerspectives = new HashMap<String, IConfigurationElement>();
			IConfigurationElement[] perspectiveConfigurations = Platform
					.getExtensionRegistry()
					.getConfigurationElementsFor("org.eclipse.ui.perspectives");
			for (IConfigurationElement configurationElement : perspectiveConfigurations) {
				String perspectiveId = configurationElement.getAttribute("id");
				definedPerspectives.put(perspectiveId, configurationElement);
			}
		}

		return definedPerspectives;
	}

	private static String getConnectionCategoryForPerspective(
			IPerspectiveDescriptor aPerspectiveDescriptor) {
		// A perspective registered through the extension point is matched by its own id; a defined
		// perspective with no category yields null.
		if (getDefinedPerspectives().keySet().contains(
				aPerspectiveDescriptor.getId())) {
			for (Entry<String, String> perspectiveID : getPerspectivesShowingExplorerTrim()
					.entrySet()) {
				if (aPerspectiveDescriptor.getId().equals(
						perspectiveID.getKey())) {
					return perspectiveID.getValue();
				}
			}
		} else {
			// get id for derived perspectives; these derived perspectives may
			// not have the cicsExplorerConnectionCategory attribute
			// e.g. com.example.Perspective.ee9a8b9f-04c9-4d11-836e-06dfb49ec76f
			if (aPerspectiveDescriptor instanceof PerspectiveDescriptor) {
				PerspectiveDescriptor perspectiveDescriptor = (PerspectiveDescriptor) aPerspectiveDescriptor;
				// The category is looked up under the original id that the derived descriptor
				// reports.
				String originalId = perspectiveDescriptor.getOriginalId();
				if (originalId != aPerspectiveDescriptor.getId()) {
					for (Entry<String, String> perspectiveID : getPerspectivesShowingExplorerTrim()
							.entrySet()) {
						if (originalId.equals(perspectiveID.getKey())) {
							return perspectiveID.getValue();
						}
					}
				}
			}
		}

		// Null also covers descriptors of other types and ids matched in neither branch;
		// calculateActiveCategory then falls back to its placeholder.
		return null;
	}

}
