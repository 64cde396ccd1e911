/*
 * Provides a workbench view split into two form sections: a tree of connection categories,
 * profiles and providers with edit, remove, connect and disconnect buttons, and a sorted table of
 * stored credentials with add, edit and remove buttons. The constructor seeds a map from each
 * category to its active connection state and subscribes to default-connection and
 * connection-service changes. createPartControl then builds widgets, actions, the popup menu and
 * data bindings in a fixed order. The shared selectedState value holds the state behind the
 * current tree selection and drives button enablement, the connect toggle and
 * doConnect/doDisconnect. Events from the connection service, credentials manager and provider
 * registry are handed to the UI thread with asyncExec, and dispose makes every listener stale.
 */
package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.IConnection;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.comm.internal.ConnectionCategory;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionServiceListener;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.CredentialsManagerListener;
import com.ibm.cics.core.connections.IConnectionProvider;
import com.ibm.cics.core.connections.IConnectionProviderRegistry.ConnectionProviderAddedEvent;
import com.ibm.cics.core.connections.IConnectionProviderRegistry.ConnectionProviderRegistryEvent;
import com.ibm.cics.core.connections.IConnectionProviderRegistry.ConnectionProviderRegistryListener;
import com.ibm.cics.core.connections.IConnectionProviderRegistry.ConnectionProviderRemovedEvent;
import com.ibm.cics.core.connections.IConnectionProviderRegistry.ConnectionProviderUpdatedEvent;
import com.ibm.cics.core.connections.IConnectionState;
import com.ibm.cics.core.connections.IConnectionUserInterfaceService;
import com.ibm.cics.core.connections.IWritableConnectionProvider;
import com.ibm.cics.core.connections.internal.ConnectedState;
import com.ibm.cics.core.connections.internal.ConnectingState;
import com.ibm.cics.core.connections.internal.ConnectionManager;
import com.ibm.cics.core.connections.internal.ConnectionProviderRegistry;
import com.ibm.cics.core.connections.internal.ConnectionService;
import com.ibm.cics.core.connections.internal.ConnectionUtils;
import com.ibm.cics.core.connections.internal.DefaultConnectionService;
import com.ibm.cics.core.connections.internal.DefaultConnectionService.DefaultConnectionChangedEvent;
import com.ibm.cics.core.connections.internal.DefaultConnectionService.DefaultConnectionServiceListener;
import com.ibm.cics.core.connections.internal.ExceptionState;
import com.ibm.cics.core.connections.internal.ExplorerConnectionProvider;
import com.ibm.cics.core.connections.internal.FilteredConnectionRegistry;
import com.ibm.cics.core.connections.internal.ILocationConnectionProvider;
import com.ibm.cics.core.connections.internal.InternalConnectionsPlugin;
import com.ibm.cics.core.connections.internal.RefreshConnectionProviderJob;
import com.ibm.cics.eclipse.common.Activator;
import com.ibm.cics.eclipse.common.ViewHelper;
import com.ibm.cics.eclipse.common.ui.DelegateLabelProvider;
import com.ibm.cics.eclipse.common.ui.LightweightSashForm;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.conversion.Converter;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.observable.map.WritableMap;
import org.eclipse.core.databinding.observable.value.ComputedValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.databinding.viewers.IViewerObservableList;
import org.eclipse.jface.databinding.viewers.typed.ViewerProperties;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.ViewPart;

/**
 * View showing the host connections and the stored credentials.
 */

public class HostConnectionsView extends ViewPart {

	/**
	 * Instance of CICS filtered connection registry
	 */
	private FilteredConnectionRegistry filteredRegistry = new FilteredConnectionRegistry(ConnectionRegistry.getConnectionRegistry());

	/**
	 * Obtained from connectionsTreeComposite; its selection is the input for the buttons,
	 * bindings, popup menu and most actions below.
	 */
	private TreeViewer treeViewer;

	/**
	 * Minimum width in pixels of each credentials button; the three buttons copy one GridData
	 * template built from this value.
	 */
	private static int buttonWidth = 80;

	/**
	 * These and the other Action fields are built once in createActions and reused on every popup
	 * menu rebuild, except the per-selection actions the menu constructs fresh.
	 */
	private Action openConnectionAction;
	private Action deleteConnectionAction;
	private Action refreshProviderAction;

	/**
	 * Besides labelling the table, it supplies the image key for each credential entry in the
	 * popup and refreshes its labels whenever a connection event arrives.
	 */
	private CredentialsLabelProvider credentialsLabelProvider;

	/**
	 * The manager and default service fields below are read from this service during field
	 * initialisation, so it must already exist when the view is constructed.
	 */
	private ConnectionService connectionService = InternalConnectionsPlugin.getDefault()
			.getConnectionService();

	private ConnectionManager connectionManager = connectionService.getConnectionManager();

	private DefaultConnectionService defaultConnectionService = connectionService.getDefaultConnectionService();

	private IConnectionUserInterfaceService connectionUserInterfaceService =
        ConnectionsPlugin.getDefault().getConnectionUserInterfaceService();

    private ConnectionProviderRegistry connectionProviderRegistry
        = ConnectionProviderRegistry.getDefault();

	/**
	 * Holds the IConnectionState behind the current tree selection, or null when nothing suitable
	 * is selected; bindings derive connect/disconnect enablement from it, and ToggleConnectAction
	 * snapshots it.
	 */
	private WritableValue selectedState = new WritableValue();

	/**
	 * A single submenu instance reused across menu shows; buildCredentialsPopup empties and
	 * refills it each time before it is displayed.
	 */
	private MenuManager setCredentialsMenuManager;

	private UndoActionHandler undoActionHandler;
	/**
	 * Created in init; each credentials update operation is tagged with it so the view's Undo
	 * handler can reverse it.
	 */
	private ObjectUndoContext undoContext;

	private Action showProvidersAction;

	private Action addProvidersAction;

	private Color decorationColor
		= new Color(Display.getDefault(), 149, 125, 71);
	private Action exportConnectionsAction;

	private Action editProviderAction;

	private Action removeProviderAction;

	private Action expandAllAction;

	private Action collapseAllAction;

	private Action createConnectionToolbarAction;

	private Action autoConnectToDefaultsAction;

	private Action editCertificateManagementAction;

	private SelectionAdapter connectionMenuItemSelectionListener;

	/**
	 * Maps each IConnectionCategory to the state that represents it in the UI: a connected or
	 * connecting state, else the default profile's state, else null.
	 */
	private IObservableMap categoryActiveConnectionState = new WritableMap();

	/**
	 * Assigned in createListeners and made stale in dispose, so events that arrive after disposal
	 * are ignored.
	 */
	private ConnectionServiceListener connectionServiceListener;

	private FormToolkit formToolkit;

	private Section connectionsSection;

	private Section credentialsSection;

	private Button openConnectionButton;

	private Button deleteConnectionButton;

	private Button connectButton;

	private Button disconnectButton;

	private TableViewer credentialsTableViewer;

	private Button createCredentialsButton;

	private Button deleteCredentialsButton;

	private Button openCredentialsButton;

	private CredentialsManagerListener credentialsManagerListener;

	private ConnectionProviderRegistryListener connectionProviderRegistryListener;

	private CredentialsContentProvider credentialsContentProvider;

	private Action openCredentialsAction;

	private Action removeCredentialsAction;
	
	private DataBindingContext dbc;
	/**
	 * Kept separately from dbc so dispose can release this computed value too.
	 */
	private ComputedValue deleteEnablement;

	/**
	 * Recomputes only the category whose default profile changed, so a newly chosen default shows
	 * up as that category's active state.
	 */
	private DefaultConnectionServiceListener defaultConnectionServiceListener = new DefaultConnectionServiceListener() {

		@Override
		public void event(DefaultConnectionChangedEvent event) {
			updateActiveConnectionState(event.getCategory());
		}
	};

	/**
	 * Service events carry only a category id, so the category object used as the map key is
	 * looked up in the filtered registry first.
	 */
	private ConnectionServiceListener connectionServiceListenerForActive = new ConnectionServiceListener() {

		@Override
		public void event(ConnectionServiceEvent event) {
			updateActiveConnectionState(filteredRegistry.findCategory(event.getConnectionCategoryId()));

		}
	};
	private ConnectionsTreeAndButtonsComposite connectionsTreeComposite;

	/**
	 * Chooses the state that stands for a category and stores it in categoryActiveConnectionState.
	 * For example, if the category is disconnected but has a default profile P, the stored value
	 * is the state of P; with no default the entry becomes null.
	 */
	private void updateActiveConnectionState(final IConnectionCategory category) {
		// The category-level state reflects whichever profile in the category is currently
		// connected or connecting.
		IConnectionState currentConnectionState = connectionService.getConnectionState(category.getId());
		final IConnectionState activeConnectionState;
		if (currentConnectionState instanceof ConnectedState) {
			activeConnectionState = currentConnectionState;
		} else if (currentConnectionState instanceof ConnectingState) {
			activeConnectionState = currentConnectionState;
		} else {
			// When nothing is live, the default profile's own state is shown instead so the
			// category still represents something.
			ConnectionProfile connectionProfile = defaultConnectionService.getDefaultConnectionProfile(category);
			if (connectionProfile != null) {
				activeConnectionState = connectionService.getConnectionState(connectionProfile);
			} else {
				activeConnectionState = null;
			}
		}
		// Observable maps may only be changed inside their realm, and this method is also called
		// from service listeners, so the put is run through the map's realm.
		this.categoryActiveConnectionState.getRealm().exec(new Runnable() {

			@Override
			public void run() {
				categoryActiveConnectionState.put(category, activeConnectionState);
			}
		});
	}
	private static final Logger logger = Logger.getLogger(HostConnectionsView.class.getPackage().getName());

	/**
	 * Seeds the active state for every visible category before any widgets exist, so the tree can
	 * show category state on first display.
	 */
	public HostConnectionsView() {
		for (IConnectionCategory category : filteredRegistry.getConnectionCategories()) {
			updateActiveConnectionState(category);
		}
		defaultConnectionService.addDefaultConnectionServiceListener(defaultConnectionServiceListener);
		connectionService.addConnectionServiceListener(connectionServiceListenerForActive);
	}

	/**
	 * Also used as the help context id attached to the parent composite in createSashForm.
	 */
	public static String ID = "com.ibm.cics.explorer.connections_view"; //$NON-NLS$

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		logger.log(Level.INFO, "createPartControl"); //$NON-NLS$

		formToolkit = new FormToolkit(parent.getDisplay());
		createSashForm(parent);
	}

	private void createSashForm(final Composite parent) {
		// Build order matters. createActions needs connectionsTreeComposite from
		// createConnectionsTree, and createListeners binds to buttons and the credentials table
		// made by createCredentialsSection. The popup menu uses actions made by createActions.
		final SashForm sashForm = new LightweightSashForm(parent, formToolkit, SWT.HORIZONTAL);
		connectionsSection = formToolkit.createSection(sashForm, Section.TITLE_BAR);
		connectionsSection.setText(Messages.ConnectionsViewPart_Connections_lbl);
		createConnectionsTree(connectionsSection);
		createActions();
		createCredentialsSection(sashForm);
		// Gives the connections section 12 parts and credentials 7, about 63% and 37% of the
		// space.
		sashForm.setWeights(new int[] {12, 7});
		createPopupMenu();
		createListeners();
		// Attaches this view's help context so the workbench help key opens help for this view.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, ID);

		parent.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Stack the sections vertically when the view is taller than it is wide
				final int desiredOrientation;
				if (parent.getSize().y > parent.getSize().x) {
					desiredOrientation = SWT.VERTICAL;
				} else {
					desiredOrientation = SWT.HORIZONTAL;
				}
				final int currentOrientation = sashForm.getOrientation();
				if (desiredOrientation != currentOrientation) {
					sashForm.setOrientation(desiredOrientation);
					// Laying out the parent and all descendants makes both sections resize at once
					// after the orientation flip.
					sashForm.getParent().layout(true, true);
				}

			}
		});
	}

	private void createCredentialsSection(Composite parent) {
		credentialsSection = formToolkit.createSection(parent, (Section.TITLE_BAR));
		credentialsSection.setText(Messages.ConnectionsViewPart_LoginDetails_lbl);
		createCredentialsTable(credentialsSection);
	}

	/**
	 * Builds a two-column client: the table in a growing left cell and the credentials buttons in
	 * a right column that only grows vertically.
	 */
	private void createCredentialsTable(Composite parent) {
		Composite sectionClient = formToolkit.createComposite(parent);
		((Section) parent).setClient(sectionClient);

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		sectionClient.setLayout(gridLayout);

		Composite tableComposite = formToolkit.createComposite(sectionClient);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		tableComposite.setLayout(gridLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableComposite.setLayoutData(data);

		Composite buttonsComposite = formToolkit.createComposite(sectionClient);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginWidth = 0;
		buttonsComposite.setLayout(gridLayout);
		buttonsComposite.setLayoutData(GridDataFactory.fillDefaults().grab(false, true).create());

		Table table = formToolkit.createTable(tableComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		data = new GridData(GridData.FILL_BOTH);
		table.setLayoutData(data);
		credentialsTableViewer = new TableViewer(table);

		credentialsContentProvider = new CredentialsContentProvider();
		credentialsTableViewer.setContentProvider(credentialsContentProvider);

		credentialsLabelProvider = new CredentialsLabelProvider();
		credentialsTableViewer.setLabelProvider(new DecoratingStyledCellLabelProvider(new DelegateLabelProvider(credentialsLabelProvider),
				new CredentialsLabelDecorator(), null));

		// The credentials manager is the input; the content provider turns it into the table rows.
		credentialsTableViewer.setInput(connectionManager.getCredentialsManager());
		// Credentials are matched by ID rather than object identity, so a replacement object with
		// the same ID, as passed by CredentialModifiedEvent, is found and refreshed, and removal
		// by a different instance still works.
		credentialsTableViewer.setComparer(new IElementComparer() {

			@Override
			public int hashCode(Object element) {
				if (element instanceof CredentialsConfiguration) {
					return ((CredentialsConfiguration) element).getID().hashCode();
				}
				return element.hashCode();
			}

			@Override
			public boolean equals(Object a, Object b) {
				if (a instanceof CredentialsConfiguration && b instanceof CredentialsConfiguration) {
					return ((CredentialsConfiguration) a).getID().equals(((CredentialsConfiguration) b).getID());
				}
				return a.equals(b);
			}

		});

		// Sorts credentials by name using the comparator's string collator; any other element
		// types fall back to the default comparison.
		credentialsTableViewer.setComparator(new ViewerComparator() {

			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof CredentialsConfiguration && e2 instanceof CredentialsConfiguration) {

					String name1 = ((CredentialsConfiguration) e1).getName();
					String name2 = ((CredentialsConfiguration) e2).getName();
					return getComparator().compare(name1, name2);
				}

				return super.compare(viewer, e1, e2);
			}

		});

		createCredentialsButtons(buttonsComposite);

	}

	private void createConnectionsTree(Composite parent) {
		Composite sectionClient = formToolkit.createComposite(parent);
		((Section)parent).setClient(sectionClient);

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		sectionClient.setLayout(gridLayout);

		// The composite owns the tree and a button column; buttons are appended to it by
		// createConnectionsButtons.
		connectionsTreeComposite = new ConnectionsTreeAndButtonsComposite(sectionClient, categoryActiveConnectionState, connectionService, showProvidersAction, filteredRegistry);
		treeViewer = connectionsTreeComposite.getTreeViewer();
		
		createConnectionsButtons(connectionsTreeComposite);
	}

	private void createCredentialsButtons(Composite aComposite) {

		// Buttons fill their cell horizontally and are at least buttonWidth wide; each button gets
		// its own copy of this template.
		GridData buttonData = GridDataFactory.fillDefaults().minSize(buttonWidth, SWT.DEFAULT).grab(true, false).create();

		createCredentialsButton = new Button(aComposite, SWT.PUSH);
		createCredentialsButton.setText(Messages.ConnectionsViewPart_Add);
		createCredentialsButton.setLayoutData(GridDataFactory.createFrom(buttonData).create());

		openCredentialsButton = new Button(aComposite, SWT.PUSH);
		openCredentialsButton.setText(Messages.ConnectionsViewPart_Edit_prompt);
		openCredentialsButton.setLayoutData(GridDataFactory.createFrom(buttonData).create());

		deleteCredentialsButton = new Button(aComposite, SWT.PUSH);
		deleteCredentialsButton.setText(Messages.ConnectionsViewPart_Remove);
		deleteCredentialsButton.setLayoutData(GridDataFactory.createFrom(buttonData).create());

		// Edit and Remove stay disabled until refreshCredentialsButtonEnablement sees a selected
		// credential.
		openCredentialsButton.setEnabled(false);
		deleteCredentialsButton.setEnabled(false);

		createCredentialsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				// Creation is delegated to the UI service; the new entry reaches the table through
				// the credentials manager listener, not from here.
				ConnectionsPlugin.getDefault().getConnectionUserInterfaceService()
						.createCredentialsConfiguration();

			}
		});
		openCredentialsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openCredentialsAction.run();
			}
		});
		deleteCredentialsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only the first selected credential is removed; the button is enabled only when a
				// first element exists.
				if (credentialsTableViewer.getSelection() instanceof StructuredSelection) {
					CredentialsConfiguration credentialsConfiguration = (CredentialsConfiguration) ((StructuredSelection) credentialsTableViewer
							.getSelection()).getFirstElement();
					connectionManager.getCredentialsManager().remove(
							credentialsConfiguration.getID());
				}
			}
		});
	}
	
	
	/**
	 * Button order is Edit, Remove, a separator, Connect, Disconnect; all start disabled and are
	 * enabled later by bindings in createListeners.
	 */
	private void createConnectionsButtons(ConnectionsTreeAndButtonsComposite connectionsTreeComposite) {

		openConnectionButton = 	connectionsTreeComposite.createButton(Messages.ConnectionsViewPart_Edit_prompt);
		deleteConnectionButton = connectionsTreeComposite.createButton(Messages.ConnectionsViewPart_Remove);
		connectionsTreeComposite.createSeparator();
		connectButton = connectionsTreeComposite.createButton(Messages.ConnectionsViewPart_Connect);
		disconnectButton = connectionsTreeComposite.createButton(Messages.ConnectionsViewPart_Disconnect);
		

		deleteConnectionButton.setEnabled(false);
		openConnectionButton.setEnabled(false);

		connectButton.setEnabled(false);
		disconnectButton.setEnabled(false);

		connectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				doConnect();

			}
		});

		disconnectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				doDisconnect();

			}
		});

		openConnectionButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				// Profiles open the edit-parameters dialog; location providers reuse
				// editProviderAction, matching the enablement rule bound in createListeners.
				Object selectedObject = ((StructuredSelection) treeViewer.getSelection()).getFirstElement();
				if (selectedObject instanceof ConnectionProfile) {
					ConnectionProfile aConnectionConfiguration = (ConnectionProfile) selectedObject;
					ConnectionsPlugin.getDefault().getConnectionUserInterfaceService()
							.editConnectionParameters(aConnectionConfiguration.getId());
				} else if (selectedObject instanceof ILocationConnectionProvider) {
					editProviderAction.run();
				}

			}
		});

		// Add delete listener to the delete Button.
		deleteConnectionButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {

				// Unlike the context-menu Remove, this handles a multiple selection; the button is
				// bound to be enabled only when every selected item is deletable.
				IStructuredSelection structuredSelection = (IStructuredSelection) treeViewer.getSelection();
				for (Object selectedObject : structuredSelection.toList()) {
					if (selectedObject instanceof ConnectionProfile) {

						ConnectionProfile aConnectionConfiguration = (ConnectionProfile) selectedObject;
						final String message = MessageFormat.format(
								Messages.ConnectionsViewPart_Removed_Connection_Success_Message,
								aConnectionConfiguration.getName());
						
						// The cast holds because isDeletable only accepts profiles whose provider
						// is writable.
						IWritableConnectionProvider connectionProvider = (IWritableConnectionProvider) aConnectionConfiguration.getConnectionProvider();
						connectionProvider.removeConfiguration(aConnectionConfiguration.getId()); 
						
						// The status-line message is deferred rather than shown immediately after
						// the removal.
						ViewHelper.setDeferredStatusInformationMessage(message);
						
					} else if (selectedObject instanceof IConnectionProvider) {
						// Any selected provider is removed from the registry, and the registry
						// listener then refreshes the tree.
						IConnectionProvider connectionProvider = (IConnectionProvider) selectedObject;
						connectionProviderRegistry.removeConnectionProvider(connectionProvider);
					}

				}

			}

		});

	}

	/**
	 * Works from selectedState rather than the tree, so a selected category connects its active or
	 * default profile; connecting is asynchronous and progress arrives as service events.
	 */
	private void doConnect() {
		ConnectionProfile connectionProfile = getSelectedConnectionProfile();
		if (connectionProfile != null) {
			connectionService.connectAsync(connectionProfile.getId());
		}
	}

	/**
	 * Disconnection is by category id, which ends the category's active connection rather than one
	 * named profile.
	 */
	private void doDisconnect() {
		ConnectionProfile connectionProfile = getSelectedConnectionProfile();
		if (connectionProfile != null) {
			// For descriptors that allow several live connections, the selected profile is first
			// made the active one so that it is the connection ended by the category disconnect.
			if (ConnectionUtils.supportsMultipleConnections(connectionProfile.getConnectionDescriptor())) {
				multiConnectionPreDisconnect(connectionProfile);
			}
			connectionService.disconnectAsync(connectionProfile.getConnectionDescriptor().getCategory().getId());
		}
	}

	/**
	 * Makes the given profile the active connection of its category before the category is disconnected,
	 * when the profile is already connected but is not the currently active one.
	 * 
	 * @param connectionProfile
	 *            the profile to be disconnected
	 */
	private void multiConnectionPreDisconnect(ConnectionProfile connectionProfile) {
		String connectionCategoryId = connectionProfile.getConnectionDescriptor().getCategory().getId();
		IConnectionState currentState = connectionService.getConnectionState(connectionCategoryId);
		final String currentProfileId = currentState.getID();
		// A null id means the category has no active profile; for example, with profile A active
		// and B selected, B differs and may be switched in.
		if (currentProfileId == null || !currentProfileId.equals(connectionProfile.getId())) {
			// is this one of multiple that are already connected ?
			IConnectionState desirableState = connectionService.getConnectionState(connectionProfile);
			// Only a profile that is already connected can be switched to; otherwise nothing
			// changes and the category's current connection is disconnected.
			if (desirableState instanceof ConnectedState) {
				IConnection connection = ((ConnectedState) desirableState).getConnection();
				connectionService.switchToAlreadyConnected(connection, connectionProfile);
			}
		}
	}

	/**
	 * Returns null when selectedState is empty, for example when several items or a provider are
	 * selected.
	 */
	private ConnectionProfile getSelectedConnectionProfile() {
		ConnectionProfile connectionProfile = null;
		if (selectedState.getValue() != null) {
			connectionProfile = ((IConnectionState) selectedState.getValue()).getConnectionProfile();
		}
		return connectionProfile;
	}

	/**
	 * Returns true when the descriptor is absent from the filtered registry, meaning that
	 * connection type is hidden and gets no create entries.
	 */
	private boolean isFilteredConnectionType(IConnectionDescriptor descriptor) {
		if (filteredRegistry.find(descriptor.getId()) == null) {
			return true;
		}

		return false;
	}

	/**
	 * Binds button enablement to selection and state, then registers the listeners on the widgets
	 * and shared services; it must run after the buttons, tree and credentials table exist.
	 */
	private void createListeners() {
		dbc = new DataBindingContext();
		dbc.bindValue(WidgetProperties.enabled().observe(
				connectButton), selectedState, null, new UpdateValueStrategy()
				.setConverter(new Converter(IConnectionState.class, Boolean.class) {

					@Override
					public Object convert(Object fromObject) {
						// Connect is enabled for any known state other than connected, including
						// connecting and error states; null, meaning no usable selection, disables
						// it.
						if (fromObject != null && fromObject instanceof ConnectedState == false) {
							return true;
						}
						return false;
					}
				}));
		dbc.bindValue(WidgetProperties.enabled().observe(
				disconnectButton), selectedState, null, new UpdateValueStrategy()
				.setConverter(new Converter(IConnectionState.class, Boolean.class) {
					@Override
					public Object convert(Object fromObject) {
						// Disconnect is enabled only for a connected state; null and every other
						// state give false.
						return (fromObject instanceof ConnectedState);
					}
				}));
		// Edit is enabled for a single selected profile, or for a location provider other than the
		// Explorer provider and the local provider.
		dbc.bindValue(WidgetProperties.enabled().observe(
				openConnectionButton), ViewerProperties.singleSelection().observe(
				treeViewer), null, new UpdateValueStrategy().setConverter(new Converter(Object.class, Boolean.class) {
			@Override
			public Object convert(Object fromObject) {
				if (fromObject instanceof ConnectionProfile) {
					return true;
				} else if (fromObject instanceof ILocationConnectionProvider && !(fromObject instanceof ExplorerConnectionProvider)) {
					if (fromObject != connectionProviderRegistry.getLocalConnectionProvider()) {
						return true;
					}
				}
				return false;
			}
		}));
		
		final IViewerObservableList observeMultiSelection = ViewerProperties.multipleSelection().observe(treeViewer);
		// Remove is enabled only when the selection is non-empty and every selected item passes
		// isDeletable. For example, a writable profile together with the local provider yields
		// false because the local provider is not deletable.
		deleteEnablement = new ComputedValue() {
			@Override
			protected Object calculate() {
				
				if (observeMultiSelection.isEmpty()) {
					return false;
				} else {
					for (Object selectedObject : observeMultiSelection) {
						if (!isDeletable(selectedObject)) {
							return false;
						}
					}
					return true;
				}
				
			}
		};
		dbc.bindValue(WidgetProperties.enabled().observe(deleteConnectionButton), deleteEnablement, null, new
                UpdateValueStrategy());
		
		// Each connection event resets selectedState to the state of the event's profile, so
		// button enablement follows the connection that just changed.
		connectionService.addConnectionServiceListener(connectionServiceListener = new ConnectionServiceListener() {

			public void event(final ConnectionServiceEvent event) {
				
				// Told to update gui from within the non GUI thread - needs to be synch to GUI thread
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						ConnectionProfile connectionConfiguration = event.getConnectionProfile();
						selectedState.setValue(connectionService.getConnectionState(connectionConfiguration));
						credentialsLabelProvider.refreshLabels();	
						// After a disconnect the category's active state is used instead, so the
						// buttons reflect whatever now stands for that category.
						if (event instanceof DisconnectedEvent) {
							IConnectionCategory category = event.getConnectionProfile().getConnectionDescriptor().getCategory();
							selectedState.setValue(categoryActiveConnectionState.get(category));
						}
					}
				});

			}

		});

		// Converts the tree selection into selectedState: a single profile gives its own state, a
		// single category gives its entry in the active-state map, and anything else, including
		// multiple selection, gives null.
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				selectedState.setValue(getActiveConnectionState(selection));
			}

			private IConnectionState getActiveConnectionState(IStructuredSelection selection) {
				if (selection.size() == 1) {
					Object firstElement = selection.getFirstElement();
					if (firstElement instanceof ConnectionProfile) {
						return connectionService.getConnectionState((ConnectionProfile) firstElement);
					} else if (firstElement instanceof ConnectionCategory) {
						return (IConnectionState) categoryActiveConnectionState.get(firstElement);
					}
				}
				return null;
			}

		});
		// Default selection, such as double-click or Enter, opens the editor only for profiles;
		// other node types do nothing.
		treeViewer.getTree().addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				if (e.item.getData() instanceof ConnectionProfile) {
					openConnectionAction.run();
				}
			}
		});
		// Sets the tree tooltip to describe the item under the pointer: the error message of a
		// failed profile, otherwise the profile description, or a provider's status message when
		// that status is not OK.
		treeViewer.getTree().addMouseMoveListener(new MouseMoveListener() {

			@Override
			public void mouseMove(MouseEvent e) {
				Point point = new Point(e.x, e.y);

				TreeItem item = treeViewer.getTree().getItem(point);
				if (item != null) {
					Object itemUnderMouse = item.getData();
					if (itemUnderMouse instanceof ConnectionProfile) {
						ConnectionProfile connectionConfiguration = (ConnectionProfile) itemUnderMouse;
						IConnectionState connectionState = connectionService.getConnectionState(connectionConfiguration);
						// Text is only set when it differs from the current tooltip, avoiding
						// redundant updates on every mouse move.
						if (connectionState instanceof ExceptionState) {
							String oldToolTipText = treeViewer.getTree().getToolTipText();
							String newToolTipText = ((ExceptionState) connectionState).getMessage();
							if (!newToolTipText.equals(oldToolTipText)) {
								treeViewer.getTree().setToolTipText(newToolTipText);
							}
						} else {
							String oldToolTipText = treeViewer.getTree().getToolTipText();
							String newToolTipText = connectionConfiguration.getDescription();
							if (!newToolTipText.equals(oldToolTipText)) {
								treeViewer.getTree().setToolTipText(newToolTipText);
							}

						}
					}
					else if (itemUnderMouse instanceof IConnectionProvider) {
						IConnectionProvider connectionProvider = (IConnectionProvider) itemUnderMouse;
						IStatus status = connectionProviderRegistry.getConnectionProviderStatus(connectionProvider);
						// Providers with an OK status show no tooltip; the empty string clears any
						// earlier text.
						if (status.getSeverity() == IStatus.OK) {
							treeViewer.getTree().setToolTipText(""); //$NON-NLS-1$
						}
						else {
							treeViewer.getTree().setToolTipText(status.getMessage());
						}
					}
					else {
						treeViewer.getTree().setToolTipText(""); //$NON-NLS-1$
					}
				}
			}
		});

		// Keeps the Edit and Remove credentials buttons in step with the table selection.
		credentialsTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				refreshCredentialsButtonEnablement();
			}
		});

		credentialsTableViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				openCredentialsAction.run();
			}
		});

		connectionService.addConnectionServiceListener(connectionServiceListener);
		// Both registry listeners come from lazy getters, so the same instances are stored in
		// fields and can be made stale in dispose.
		connectionManager.getCredentialsManager().addCredentialsManagerListener(getCredentialsManagerListener());

		connectionProviderRegistry.addListener(getConnectionProviderRegistryListener());

	}

	/**
	 * Both buttons are enabled exactly when the table has a first selected element; an empty
	 * selection disables them.
	 */
	private void refreshCredentialsButtonEnablement() {
		IStructuredSelection selection = (IStructuredSelection) credentialsTableViewer.getSelection();
		Object firstElement = selection.getFirstElement();

		openCredentialsButton.setEnabled(firstElement != null);
		deleteCredentialsButton.setEnabled(firstElement != null);
	}

	/**
	 * Created once and cached; the manager may call it from any thread, so each event is applied
	 * on the UI thread and skipped if the table is already disposed.
	 */
	private CredentialsManagerListener getCredentialsManagerListener() {
		if (credentialsManagerListener == null) {
			credentialsManagerListener = new CredentialsManagerListener() {

				@Override
				public void event(final CredentialsManagerEvent event) {
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (event instanceof CredentialAddedEvent) {
								if (!credentialsTableViewer.getTable().isDisposed()) {
									credentialsTableViewer.add(((CredentialAddedEvent) event).getCredentialsConfiguration());
								}
							} else if (event instanceof CredentialModifiedEvent) {
								if (!credentialsTableViewer.getTable().isDisposed()) {
									// The comparer matches by ID, so the replacement object
									// refreshes the existing row; the tree is refreshed too
									// because profile labels can show credential details.
									credentialsTableViewer.refresh(((CredentialModifiedEvent) event).getReplacement());
								}
								if (!treeViewer.getTree().isDisposed()) {
									treeViewer.refresh(true);
								}

							} else if (event instanceof CredentialRemovedEvent) {
								if (!credentialsTableViewer.getTable().isDisposed()) {
									credentialsTableViewer.remove(((CredentialRemovedEvent) event).getRemoved());
								}
							}
						}

					});
				}
			};
		}
		return credentialsManagerListener;
	}

	@Override
	public void dispose() {
		// Listeners are made stale rather than removed, so events still delivered after disposal
		// are ignored by them. The color and the toolkit were created by this view, so they are
		// disposed here, the color unless already gone.
		super.dispose();
		connectionServiceListener.makeStale();
		credentialsManagerListener.makeStale();
		connectionProviderRegistryListener.makeStale();
		formToolkit.dispose();
		if (!(decorationColor == null || decorationColor.isDisposed())) {
			decorationColor.dispose();
		}
		defaultConnectionServiceListener.makeStale();
		connectionServiceListenerForActive.makeStale();
		dbc.dispose();
		deleteEnablement.dispose();
	}

	/**
	 * Created once and cached. Each event re-feeds the connection manager to the tree content
	 * provider and refreshes the tree only while providers are shown, expanding a newly added
	 * provider.
	 */
	private ConnectionProviderRegistryListener getConnectionProviderRegistryListener() {
		if (connectionProviderRegistryListener == null) {
			connectionProviderRegistryListener = new ConnectionProviderRegistryListener() {

				@Override
				public void event(final ConnectionProviderRegistryEvent event) {
					Display display;
					// Uses the current thread's display when called on the UI thread, otherwise
					// the default display.
					if (Display.getCurrent() != null) {
						display = Display.getCurrent();
					} else {
						display = Display.getDefault();
					}
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							if (!treeViewer.getTree().isDisposed()) {
								// Calling inputChanged with a null old input makes the content
								// provider rebuild its model from the connection manager before
								// any refresh.
								treeViewer.getContentProvider().inputChanged(treeViewer, null, connectionManager);
								if (event instanceof ConnectionProviderAddedEvent) {
									if (showProvidersAction.isChecked()) {
										treeViewer.refresh();
										treeViewer.setExpandedState(((ConnectionProviderAddedEvent) event)
												.getConnectionProvider(), true);
									}
								} else if (event instanceof ConnectionProviderRemovedEvent) {
									if (showProvidersAction.isChecked()) {
										treeViewer.refresh();
									}
								} else if (event instanceof ConnectionProviderUpdatedEvent) {
									if (showProvidersAction.isChecked()) {
										treeViewer.refresh(((ConnectionProviderUpdatedEvent) event).getConnectionProvider());
									}
								}
							}
						}
					});
				}
			};
		}
		return connectionProviderRegistryListener;
	}

	/**
	 * A profile is deletable only when its provider implements IWritableConnectionProvider,
	 * because removal goes through removeConfiguration on that interface.
	 */
	private boolean isDeletableConnectionConfiguration(Object element) {
		if (element instanceof ConnectionProfile) {
			ConnectionProfile connectionConfiguration = (ConnectionProfile) element;
			IConnectionProvider provider = connectionConfiguration.getConnectionProvider();
			if (provider instanceof IWritableConnectionProvider) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only location providers can be removed, excluding the Explorer provider and the registry's
	 * local provider.
	 */
	private boolean isDeletableProvider(Object element) {
		if (element instanceof ILocationConnectionProvider) {
			ILocationConnectionProvider provider = (ILocationConnectionProvider) element;
			if (!(provider instanceof ExplorerConnectionProvider)) {
				if (element != connectionProviderRegistry.getLocalConnectionProvider()) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isDeletable(Object element) {
		return ((isDeletableConnectionConfiguration(element) || isDeletableProvider(element)));
	}

	private Action createExpandAllAction() {
		Action expandAllAction = new Action(Messages.ConnectionsViewPart_Expand_All) {
			public ImageDescriptor getImageDescriptor() {
				return Activator.IMGD_EXPAND_ALL;
			}

			public void run() {
				treeViewer.expandAll();
			}
		};

		return expandAllAction;
	}

	private Action createCollapseAllAction() {
		Action collapseAllAction = new Action(Messages.ConnectionsViewPart_Collapse_All) {
			public ImageDescriptor getImageDescriptor() {
				return Activator.IMGD_COLLAPSE_ALL;
			}

			public void run() {
				treeViewer.collapseAll();
			}
		};

		return collapseAllAction;
	}

	/**
	 * The checked state mirrors the plug-in's auto-connect flag at creation time, and each run
	 * writes the new checked state back to the plug-in.
	 */
	private Action autoConnectToDefaultsAction() {
		Action autoConnectAction = new Action(Messages.HostConnectionsView_autoConnect) {
			public ImageDescriptor getImageDescriptor() {
				return ConnectionsImages.getImageDescriptor("IMGD_AUTO_CONNECT");
			}
			
			public void run() {
				InternalConnectionsPlugin.getDefault().setConnectAutomatically(isChecked());
			}
		};
		autoConnectAction.setChecked(InternalConnectionsPlugin.getDefault().isConnectAutomatically());
		return autoConnectAction;
	}

	/**
	 * A drop-down toolbar action whose menu lists a "New ..." item for each creatable connection
	 * type, sorted by type name.
	 */
	private class AddConnectionAction extends Action {

		private final class AddConnectionMenuCreator implements IMenuCreator {
			Menu menu;

			public void dispose() {
				// Disposes the previous menu so that only one menu built by this creator exists at
				// a time.
				if ((!(menu == null)) && (!menu.isDisposed())) {
					menu.dispose();
				}
			}

			public Menu getMenu(Control parent) {
				dispose();
				menu = new Menu(parent);
				// Descriptors compare by name alone, so two descriptors with equal names count as
				// one and only the first added keeps a menu item.
				SortedSet<IConnectionDescriptor> descriptors = new TreeSet<IConnectionDescriptor>(new Comparator<IConnectionDescriptor>(){

					@Override
					public int compare(IConnectionDescriptor object1,
							IConnectionDescriptor object2) {
						return object1.getName().compareTo(object2.getName());
					}});
				
				descriptors.addAll(Arrays.asList(filteredRegistry.getConnections()));
			
				for (IConnectionDescriptor aConnectionDescriptor : descriptors) {
					// Transient descriptors are listed only if they are factories, and hidden
					// types are always left out.
					if ((!aConnectionDescriptor.isTransient() || aConnectionDescriptor
							.isFactory()) && !isFilteredConnectionType(aConnectionDescriptor)) {
						MenuItem menuItem = new MenuItem(menu, SWT.NONE);
						menuItem.setText(MessageFormat.format(
								Messages.ConnectionsViewPart_New_prompt_with_short_name,
								aConnectionDescriptor.getName()));
						menuItem.setData(aConnectionDescriptor);
						menuItem.addSelectionListener(getCreateConnectionMenuItemSelectionListener());
						menuItem.setImage(ConnectionsImages.getCreateConnectionImage(aConnectionDescriptor.getCategory()));
					}
				}
				return menu;
			}

			/**
			 * No cascading form is offered; the menu is only available as a drop-down from a
			 * control.
			 */
			public Menu getMenu(Menu parent) {
				return null;
			}
		}

		private AddConnectionMenuCreator menuCreator = new AddConnectionMenuCreator();
		
		/**
		 * SWT.DROP_DOWN style makes the toolbar show this as a drop-down item that uses
		 * menuCreator.
		 */
		public AddConnectionAction() {
			super(Messages.ConnectionsViewPart_CreateConnection, SWT.DROP_DOWN);
			setMenuCreator(menuCreator);
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return ConnectionsImages.getImageDescriptor("NEW_CON");
		}

		@Override
		public void runWithEvent(Event e) {
			// Expects to be run from its toolbar item, since the event's widget is cast to
			// ToolItem to find the toolbar control.
			Control control = ((ToolItem) e.widget).getParent();

			Menu menu = menuCreator.getMenu(control);
			control.setMenu(menu);
			menu.setVisible(true);

			// Spins the event loop until the menu closes, then disposes it, so selections made in
			// the menu are dispatched before it goes away.
			while (!menu.isDisposed() && menu.isVisible())
				if (!control.getDisplay().readAndDispatch())
					control.getDisplay().sleep();
			menu.dispose();
		}
	}

	private Action editCertificateManagementAction() {
		Action editCertificatesAction = new Action(Messages.ConnectionsViewPart_Add_Connection_Source) {
			@Override
			public void run() {
				// Opens the preferences dialog directly on the page with this id, with no page
				// filter and no data.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(connectionsSection.getShell(), "com.ibm.cics.core.connections.truststores", null, null);
				dialog.open();

			}

			@Override
			public ImageDescriptor getImageDescriptor() {

				return ConnectionsImages.getImageDescriptor("CONNECTION_PREFS");
			}

			@Override
			public String getToolTipText() {
				return Messages.HostConnectionsView_editPreferences;
			}
		};

		return editCertificatesAction;
	}

	private Action createLoadConnectionsAction() {
		Action createConnectionsAction = new Action(Messages.ConnectionsViewPart_Add_Connection_Source) {
			@Override
			public void run() {
				AddProviderDialog addProviderDialog = new AddProviderDialog(treeViewer.getTree().getShell());
				addProviderDialog.open();

			}

			@Override
			public ImageDescriptor getImageDescriptor() {

				return ConnectionsImages.getImageDescriptor("CONNECTION_PROVIDER_ADD");
			}

			@Override
			public String getToolTipText() {
				return Messages.ConnectionsViewPart_Add_Connection_Tooltip;
			}
		};

		return createConnectionsAction;
	}

	private Action createExportConnectionsAction() {
		Action createExportConnectionsAction = new Action(Messages.ConnectionsViewPart_Export_Connections) {
			@Override
			public void run() {

				// The dialog receives the connection manager, which gives it access to the
				// connections to export.
				ExportConnectionsDialog exportDialog = new ExportConnectionsDialog(treeViewer.getTree().getShell(), connectionManager);

				exportDialog.open();

			}

			@Override
			public ImageDescriptor getImageDescriptor() {
				return ConnectionsImages.getImageDescriptor("CONNECTIONS_EXPORT");
			}

			@Override
			public String getToolTipText() {
				return Messages.ConnectionsViewPart_Export_Connections;
			}
		};
		return createExportConnectionsAction;
	}

	private Action createEditProviderAction() {
		Action action =  new Action(Messages.ConnectionsViewPart_Edit_prompt) {

			@Override
			public void run() {
				AddProviderDialog addProviderDialog = new AddProviderDialog(treeViewer.getTree().getShell());
				// The popup adds this action only when a single location provider is selected, and
				// the Edit button calls it only for that case, so the cast holds.
				addProviderDialog.setConnectionProvider((ILocationConnectionProvider) ((StructuredSelection) treeViewer.getSelection()).getFirstElement());
				addProviderDialog.open();

			}

			@Override
			public String getToolTipText() {
				return Messages.ConnectionsViewPart_Open_Tooltip;
			}
		};

		return action;
	}

	private class RemoveProviderAction extends Action {

		public RemoveProviderAction() {
			super(Messages.ConnectionsViewPart_Remove);
		}

		@Override
		public void run() {
			// Removes the single selected provider; the popup disables this action when
			// isDeletable rejects that provider.
			connectionProviderRegistry.removeConnectionProvider((ILocationConnectionProvider) ((StructuredSelection) treeViewer.getSelection()).getFirstElement());
		}

		@Override
		public String getToolTipText() {
			return Messages.ConnectionsViewPart_Remove_Tooltip;
		}

	}

	/**
	 * Built fresh for each popup; whether the profile is its category's default is captured at
	 * construction and decides both the label and the effect of run.
	 */
	private class ToggleDefaultAction extends Action {

		private ConnectionProfile connectionProfile;
		private boolean isDefault;

		public ToggleDefaultAction(ConnectionProfile connectionProfile) {
			super();
			this.connectionProfile = connectionProfile;
			this.isDefault = defaultConnectionService.isDefault(connectionProfile);
			if (isDefault) {
				setText(Messages.HostConnectionsView_RemoveDefaultConnection);
			} else {
				setText(Messages.HostConnectionsView_SetDefaultConnection);
			}
		}

		@Override
		public void run() {
			IConnectionCategory category = connectionProfile.getConnectionDescriptor().getCategory();
			if (isDefault) {
				// Passing null clears the category's default rather than choosing another profile.
				defaultConnectionService.setDefaultConnectionProfile(category, null);
			} else {
				defaultConnectionService.setDefaultConnectionProfile(category, connectionProfile);
			}
		}

	}

	/**
	 * Enabled only when the category had a default profile at the time the menu was built.
	 */
	private class RemoveDefaultFromCategoryAction extends Action {

		private IConnectionCategory connectionCategory;
		private ConnectionProfile defaultConnection;

		public RemoveDefaultFromCategoryAction(IConnectionCategory connectionCategory) {
			super();
			this.connectionCategory = connectionCategory;
			defaultConnection = defaultConnectionService.getDefaultConnectionProfile(connectionCategory);
			setText(Messages.HostConnectionsView_RemoveDefaultConnectionFromCategory);
		}

		@Override
		public boolean isEnabled() {
			if (defaultConnection != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void run() {
			if (defaultConnection != null) {
				defaultConnectionService.setDefaultConnectionProfile(connectionCategory, null);
			}
		}

	}

	/**
	 * Snapshots selectedState when the menu is built; a connected state gives a Disconnect item,
	 * anything else non-null gives Connect, and null disables it.
	 */
	private class ToggleConnectAction extends Action {

		private IConnectionState connectionState;
		private boolean isConnected;

		public ToggleConnectAction() {
			this.connectionState = (IConnectionState) selectedState.getValue();

			isConnected = connectionState instanceof ConnectedState;

			setText(isConnected ? Messages.ConnectionsViewPart_Disconnect : Messages.ConnectionsViewPart_Connect);
			setImageDescriptor(isConnected ? ConnectionsImages
					.getImageDescriptor("STOP_CONNECTION") : ConnectionsImages
					.getImageDescriptor("ACTIVE_CONNECTION"));
			
		}

		@Override
		public boolean isEnabled() {
			if (connectionState != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void run() {
			// Both paths read selectedState again, so they act on the current selection rather
			// than the snapshot.
			if (isConnected) {
				doDisconnect();
			} else {
				doConnect();
			}
		}

	}

	private Action createDeleteConnectionAction() {
		Action deleteConnectionAction =  new Action(Messages.ConnectionsViewPart_Remove) {

			@Override
			public void run() {
				// Added to the popup only for a single selected profile and enabled only when
				// deletable, so the first element is a profile with a writable provider.
				ConnectionProfile aConnectionConfiguration = (ConnectionProfile) ((StructuredSelection) treeViewer.getSelection()).getFirstElement();
				String message = MessageFormat.format(
						Messages.ConnectionsViewPart_Removed_Connection_Success_Message,
						aConnectionConfiguration.getName());

				
                IWritableConnectionProvider connectionProvider = (IWritableConnectionProvider) aConnectionConfiguration.getConnectionProvider();
				connectionProvider.removeConfiguration(aConnectionConfiguration.getId());

				ViewHelper.setDeferredStatusInformationMessage(message);
				
			}

		};
		return deleteConnectionAction;
	}

	private Action createRemoveCredentialsAction() {
		Action action = new Action(Messages.ConnectionsviewPart_Remove_credentials) {
			@Override
			public void run() {
				IStructuredSelection structuredSelection = (IStructuredSelection) treeViewer.getSelection();
				for (Object nextItem : structuredSelection.toList()) {
					if (nextItem instanceof ConnectionProfile) {
						ConnectionProfile connectionConfiguration = (ConnectionProfile) nextItem;
						// Associating null clears the stored credentials for each selected
						// profile; non-profile items are ignored.
						connectionManager.getConnectionCredentialsManager().associate(connectionConfiguration.getId(), null);
					}
				}
			}
		};

		return action;
	}

	private Action createOpenConnectionAction() {
		Action action =  new Action(Messages.ConnectionsViewPart_Edit_prompt) {

			@Override
			public void run() {
				Object firstElement = ((StructuredSelection) treeViewer.getSelection()).getFirstElement();
				if (firstElement instanceof ConnectionProfile) {
					ConnectionProfile aConnectionConfiguration = (ConnectionProfile) firstElement;

					ConnectionsPlugin.getDefault().getConnectionUserInterfaceService()
							.editConnectionParameters(aConnectionConfiguration.getId());
				}
			}

		};
		return action;
	}

	private Action createOpenCredentialsAction() {
		Action action =  new Action(Messages.ConnectionsViewPart_Edit_prompt) {

			@Override
			public void run() {

				Object firstElement = ((StructuredSelection) credentialsTableViewer.getSelection()).getFirstElement();
				if (firstElement instanceof CredentialsConfiguration) {

					final CredentialsConfiguration credentialsConfiguration = (CredentialsConfiguration) firstElement;

					ConnectionsPlugin.getDefault().getConnectionUserInterfaceService()
							.editCredentialsConfiguration(credentialsConfiguration);
				}
			}

		};
		return action;
	}

	private class RefreshProvidersAction extends Action {

		public RefreshProvidersAction() {
			super(Messages.ConnectionsViewPart_Refresh);
		}

		/**
		 * The label is always the refresh message, regardless of any text set later.
		 */
		@Override
		public String getText() {
			return Messages.ConnectionsViewPart_Refresh;
		}

		@Override
		public void run() {
			final IConnectionProvider connectionProvider = (IConnectionProvider) ((StructuredSelection) treeViewer.getSelection()).getFirstElement();

			RefreshConnectionProviderJob refreshJob = new RefreshConnectionProviderJob(connectionProvider) {

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// The refresh itself runs in the background job; the tree update is posted to
					// the UI thread afterwards because job threads may not touch widgets.
					IStatus status = super.run(monitor);

					treeViewer.getTree().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							treeViewer.getContentProvider().inputChanged(treeViewer, null, connectionManager);
							// Re-feeds the content provider, refreshes the provider node and
							// expands it one level so its reloaded connections become visible.
							treeViewer.refresh(connectionProvider);
							treeViewer.expandToLevel(connectionProvider, 1);
						}
					});

					return status;
				}
			};
			refreshJob.schedule();
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return Activator.IMGD_REFRESH;
		}

		@Override
		public int getAccelerator() {
			// F5 is shown as this action's accelerator.
			return SWT.F5;
		}

	}

	/**
	 * Needs connectionsTreeComposite for the show-providers toggle, so it runs after
	 * createConnectionsTree; the toolbar groups are added here in display order.
	 */
	private void createActions() {

		expandAllAction = createExpandAllAction();
		collapseAllAction = createCollapseAllAction();
		createConnectionToolbarAction = new AddConnectionAction();
		autoConnectToDefaultsAction = autoConnectToDefaultsAction();
		showProvidersAction = connectionsTreeComposite.createShowProvidersAction();
		// Providers start hidden; the provider registry listener refreshes the tree only while
		// this toggle is checked.
		showProvidersAction.setChecked(false);
		
		addProvidersAction = createLoadConnectionsAction();
		exportConnectionsAction = createExportConnectionsAction();
		editProviderAction = createEditProviderAction();
		removeProviderAction = new RemoveProviderAction();
		refreshProviderAction = new RefreshProvidersAction();
		editCertificateManagementAction = editCertificateManagementAction();

		openConnectionAction = createOpenConnectionAction();
		deleteConnectionAction = createDeleteConnectionAction();
		openCredentialsAction = createOpenCredentialsAction();
		removeCredentialsAction = createRemoveCredentialsAction();

		setCredentialsMenuManager = new MenuManager(Messages.ConnectionsViewPart_Set_Logon_Details);

		IActionBars actionBars = getViewSite().getActionBars();

		actionBars.getToolBarManager().add(expandAllAction);
		actionBars.getToolBarManager().add(collapseAllAction);
		actionBars.getToolBarManager().add(new Separator());
		actionBars.getToolBarManager().add(createConnectionToolbarAction);
		actionBars.getToolBarManager().add(new Separator());
		actionBars.getToolBarManager().add(autoConnectToDefaultsAction);
		actionBars.getToolBarManager().add(new Separator());
		actionBars.getToolBarManager().add(showProvidersAction);
		actionBars.getToolBarManager().add(addProvidersAction);
		actionBars.getToolBarManager().add(exportConnectionsAction);
		actionBars.getToolBarManager().add(new Separator());
		actionBars.getToolBarManager().add(editCertificateManagementAction);
	}

	/**
	 * One shared listener for all connection-type menu items; each item carries its descriptor as
	 * data, so the listener reads the descriptor from the item that fired.
	 */
	private SelectionAdapter getCreateConnectionMenuItemSelectionListener() {
		if (connectionMenuItemSelectionListener == null) {
			connectionMenuItemSelectionListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					final MenuItem menuItem = (MenuItem) e.getSource();
					final IConnectionDescriptor connectionDescriptor = (IConnectionDescriptor)menuItem.getData();
					connectionUserInterfaceService.createConnectionConfiguration(connectionDescriptor.getId());
				}
			};
		}
		return connectionMenuItemSelectionListener;
	}

	/**
	 * Builds a context menu that is emptied and rebuilt on every show, so each entry reflects the
	 * selection and connection states at that moment.
	 */
	private void createPopupMenu() {
		MenuManager menuMgr = new MenuManager();
		menuMgr.setRemoveAllWhenShown(true);

		menuMgr.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager) {
				ISelection selection = treeViewer.getSelection();
				
				// Single-item actions depend on the node type: profile, descriptor, category or
				// provider.
				if (selection instanceof StructuredSelection && ((StructuredSelection)selection).size() == 1) {
					Object selectedObject = ((StructuredSelection) selection).getFirstElement();
					if (selectedObject instanceof ConnectionProfile) {
						ConnectionProfile selectedConfiguration = (ConnectionProfile)selectedObject;
						manager.add(new ToggleConnectAction());
						manager.add(new Separator());
						manager.add(openConnectionAction);
						// Enablement is reset here because the same action object is reused across
						// menu shows.
						deleteConnectionAction.setEnabled(isDeletable(selectedObject));
						manager.add(deleteConnectionAction);
						manager.add(new Separator());
						manager.add(new ToggleDefaultAction(selectedConfiguration));
					} else if (selectedObject instanceof IConnectionDescriptor) {
						IConnectionDescriptor connDesc = (IConnectionDescriptor) selectedObject;
						// Transient descriptors get no create action.
						if (!connDesc.isTransient()) {
							Action createConnectionAction = new CreateConnectionAction(connDesc);
							manager.add(createConnectionAction);
						}
					} else if (selectedObject instanceof IConnectionCategory) {
						IConnectionCategory connectionCategory = (IConnectionCategory) selectedObject;
						// A category gets a connect toggle for its active state, a clear-default
						// item and one create action per visible, creatable descriptor.
						manager.add(new ToggleConnectAction());
						manager.add(new RemoveDefaultFromCategoryAction(connectionCategory));
						manager.add(new Separator());
						for (IConnectionDescriptor connectionDescriptor : connectionCategory.getConnections()) {
							if ((!connectionDescriptor.isTransient() || connectionDescriptor.isFactory())
									&& !isFilteredConnectionType(connectionDescriptor)) {
								manager.add(new CreateConnectionAction(connectionDescriptor));
							}

						}

					} else if (selectedObject instanceof IConnectionProvider) {

						// The local provider gets no menu entries; the Explorer provider gets
						// Remove, disabled by isDeletable, and Refresh but not Edit.
						if (selectedObject != connectionProviderRegistry.getLocalConnectionProvider()) {
							if (selectedObject instanceof ILocationConnectionProvider) {
								if (!(selectedObject instanceof ExplorerConnectionProvider)) {
									manager.add(editProviderAction);
								}

								removeProviderAction.setEnabled(isDeletable(selectedObject));
								manager.add(removeProviderAction);
								manager.add(new Separator());
							}
							manager.add(refreshProviderAction);
						}
					}

				}
				
				// The credentials part applies to single and multiple selections alike, as long as
				// every item is a profile.
				if (selection instanceof StructuredSelection) {
					List<ConnectionProfile> configurations = new ArrayList<ConnectionProfile>();
					boolean haveCredentialsToRemove = false;
					boolean isAbleToAlterCredentials = true;
					for (Object selectedObject : ((StructuredSelection) selection).toList()) {
						if ((selectedObject instanceof ConnectionProfile)) {
							ConnectionProfile connectionProfile = (ConnectionProfile) selectedObject;
							
							IConnectionState connectionState = connectionService.getConnectionState(connectionProfile);
							// Credentials cannot be changed while any selected profile is
							// connected or connecting.
							if (connectionState instanceof ConnectedState || connectionState instanceof ConnectingState) {
								isAbleToAlterCredentials = false;
							}
							// Profiles whose descriptor has this fixed id also may not have their
							// credentials changed.
							if (connectionProfile.getConnectionDescriptor().getId().equals("com.ibm.ftt.cics.rse.RSE.connection")) {
								isAbleToAlterCredentials = false;
							}
							// Remove credentials is only offered when at least one selected
							// profile already has credentials.
							haveCredentialsToRemove = haveCredentialsToRemove
									|| connectionProfile.getCredentials() != null;
							configurations.add(connectionProfile);
						} else {
							// A single non-profile item ends menu building here, so a mixed
							// selection shows no credential entries.
							return;
						}
					}
					if (configurations.size() > 0) {
						manager.add(new Separator());
						// When any profile blocks changes, neither the submenu nor the remove
						// entry is added.
						if (isAbleToAlterCredentials) {
							manager.add(setCredentialsMenuManager);
							buildCredentialsPopup(setCredentialsMenuManager, isAbleToAlterCredentials, configurations);
							if (haveCredentialsToRemove) {
								manager.add(removeCredentialsAction);
								removeCredentialsAction.setEnabled(isAbleToAlterCredentials);
							}
						}
					}
				}
			}
		});

		Menu popupMenu = menuMgr.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(popupMenu);
		// Registering the menu with the site lets other contributions add items for the tree's
		// selection.
		getSite().registerContextMenu(menuMgr, treeViewer);
	}

	/**
	 * Refills the submenu with one entry per stored credential, hiding credential kinds that some
	 * selected profile cannot use. For example, if one of two profiles lacks the secure attribute,
	 * certificate credentials are hidden and one disabled placeholder entry with the not-supported
	 * message is added at the end.
	 */
	private void buildCredentialsPopup(IMenuManager aMenuManager, final boolean enabled,
			List<ConnectionProfile> configurations) {
		aMenuManager.removeAll();
		
		// Both flags start true and are cleared by any profile that lacks support, so they hold
		// only when every selected profile supports the kind.
		boolean configurationsSupportCertificateAuth = true;
		boolean configurationsSupportMfaAuth = true;
		for (ConnectionProfile connectionProfile : configurations) {
			
			// A missing attribute parses as false, so certificate use requires the attribute to be
			// the string true.
			boolean isSsl = Boolean.parseBoolean(connectionProfile.getAttribute("ATTEMPT_SECURE"));
			IConnectionDescriptor descriptor = connectionProfile.getConnectionDescriptor();
			if (!(descriptor.isCertificateAuth() && isSsl)) {
				configurationsSupportCertificateAuth = false;
			}
			if (!descriptor.isMFAAuth()) {
				configurationsSupportMfaAuth = false;
			}
		}

		// With no stored credentials the submenu is left empty after removeAll.
		Collection<CredentialsConfiguration> allCredentials = connectionManager.getCredentialsManager().getAllCredentials();
		if (allCredentials.size() > 0) {

			CredentialsConfiguration addCertificatePlaceholder = null;
			CredentialsConfiguration addMfaPlaceholder = null;
			
			for (final CredentialsConfiguration nextCredentials : allCredentials) {
				String credentialsName = nextCredentials.getName();
				// In JFace action text an '@' introduces accelerator text, so a trailing '@' is
				// added to keep the name's own '@' as part of the label.
				if (credentialsName.indexOf("@") != -1) {
					credentialsName += "@";
				}
				
				if (nextCredentials.isCertificateCredential()) {
					if (configurationsSupportCertificateAuth) {
						addCredentialActionToMenu(aMenuManager, enabled, nextCredentials, credentialsName);
					} else {
						// Only the last unsupported credential of each kind is kept, so at most
						// one placeholder per kind appears.
						addCertificatePlaceholder = nextCredentials;
					}
				} else if (nextCredentials.isOneTimePassword()){
					if (configurationsSupportMfaAuth) {
						addCredentialActionToMenu(aMenuManager, enabled, nextCredentials, credentialsName);
					} else {
						addMfaPlaceholder = nextCredentials;
					}
				} else {
					addCredentialActionToMenu(aMenuManager, enabled, nextCredentials, credentialsName);
				}
			}
			
			// The separator sets the disabled placeholders apart from the usable entries.
			if (addCertificatePlaceholder != null || addMfaPlaceholder != null) {
				aMenuManager.add(new Separator());
			}
			
			if (addCertificatePlaceholder != null) {
				addCredentialActionToMenu(aMenuManager, false, addCertificatePlaceholder, Messages.HostConnectionsView_certificateAuthNotSupported);
			}
			
			if (addMfaPlaceholder != null) {
				addCredentialActionToMenu(aMenuManager, false, addMfaPlaceholder, Messages.HostConnectionsView_mfaAuthNotSupported);
			}
			
		}
	}

	/**
	 * Adds a menu entry that assigns the given credentials to the profiles selected at run time,
	 * using the name as the label and the captured enabled flag.
	 */
	private void addCredentialActionToMenu(IMenuManager aMenuManager, final boolean enabled,
			final CredentialsConfiguration nextCredentials, String credentialsName) {
		
		aMenuManager.add(new Action(credentialsName) {
			public void run() {

				Collection<ConnectionProfile> configurations = new ArrayList<ConnectionProfile>();

				// The selection is read when the entry runs, not when the menu was built.
				IStructuredSelection structuredSelection = (IStructuredSelection) treeViewer.getSelection();
				for (Object nextItem : structuredSelection.toList()) {
					if (nextItem instanceof ConnectionProfile) {
						ConnectionProfile connectionConfiguration = (ConnectionProfile) nextItem;
						configurations.add(connectionConfiguration);
					}
				}
				if (configurations.size() > 0) {
					// Running the change as an undoable operation tagged with this view's context
					// lets the view's Undo handler revert it.
					IUndoableOperation updateCredentialsOperation = new UpdateCredentialsOperation(configurations, nextCredentials, connectionManager.getConnectionCredentialsManager());
					updateCredentialsOperation.addContext(undoContext);
					try {
						// A failed execution is logged and leaves the menu usable; nothing is
						// shown to the user.
						OperationHistoryFactory.getOperationHistory().execute(updateCredentialsOperation, new NullProgressMonitor(), null);
					} catch (ExecutionException e) {
						logger.log(Level.SEVERE, "buildCredentialsPopup", e);
					}
				}
			}

			public boolean isEnabled() {
				return enabled;
			}

			public ImageDescriptor getImageDescriptor() {
				// The label provider chooses the image key for this credential.
				return ConnectionsImages.getImageDescriptor(credentialsLabelProvider.getConnectionImageString(nextCredentials));
			}

		});
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		// Gives keyboard focus to the tree whenever the view is activated.
		treeViewer.getControl().setFocus();
	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);

		// A fresh undo context backs the global Undo handler for this view, so Undo in this view
		// is routed through the operation history. It also matches the workbench's shared context,
		// under which EditConnectionDialog adds and edits connections.
		undoContext = new ObjectUndoContext(this);
		undoContext.addMatch(PlatformUI.getWorkbench().getOperationSupport().getUndoContext());
		undoActionHandler = new UndoActionHandler(site, undoContext);
		// Registering under the standard undo id and command id connects this handler to the
		// workbench Undo command and its key binding for this view.
		undoActionHandler.setId(ActionFactory.UNDO.getId());
		undoActionHandler.setActionDefinitionId("org.eclipse.ui.edit.undo"); //$NON-NLS-1$
		site.getActionBars().setGlobalActionHandler(ActionFactory.UNDO.getId(), undoActionHandler);
	}
}
