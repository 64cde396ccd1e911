/*
 * Builds a connections panel with a filtered tree of connection entries on the left and a column
 * of push buttons on the right, the first of which is an Add button. The constructor sets the
 * fields, then builds the tree, then the button column, then the listeners; each later step uses
 * what the earlier ones made. SelectionChangedListener follows the tree selection to decide which
 * connection descriptors the Add button offers and whether it is enabled. Connection service and
 * connection manager events are turned into tree refreshes run later on the UI thread. Whether
 * provider nodes are shown is read from showProvidersAction, and a null action counts as providers
 * hidden.
 */
package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.ConnectionManagerListener;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.ConnectionServiceListener;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.IConnectionManager;
import com.ibm.cics.core.connections.IConnectionProvider;
import com.ibm.cics.core.connections.IWritableConnectionProvider;
import com.ibm.cics.core.connections.internal.CollectionUtils;
import com.ibm.cics.core.connections.internal.ConnectionProviderRegistry;
import com.ibm.cics.core.connections.internal.ConnectionService;
import com.ibm.cics.core.connections.internal.DefaultConnectionService;
import com.ibm.cics.core.connections.internal.FilteredConnectionRegistry;
import com.ibm.cics.core.connections.internal.Function;
import com.ibm.cics.eclipse.common.ui.DelegateLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ConnectionsTreeAndButtonsComposite extends Composite {
	
	/**
	 * Minimum width in pixels for the button column and for each button made by createButton.
	 */
	private static int BUTTON_WIDTH = 80;
	
	private ConnectionService connectionService;

	private IConnectionManager connectionManager;

	private ConnectionServiceListener connectionServiceListener;
	
	private ConnectionManagerListener connectionManagerListener;

	private TreeViewer treeViewer;

	private ConnectionsContentProvider connectionsContentProvider;

	/**
	 * Gives the local provider to SelectionChangedListener.getConnectionProvider when providers
	 * are hidden.
	 */
	private ConnectionProviderRegistry connectionProviderRegistry = ConnectionProviderRegistry.getDefault();

	/**
	 * Supplies the descriptors the Add button can offer, and is also the lookup that decides
	 * whether a descriptor counts as filtered out.
	 */
	private FilteredConnectionRegistry connectionRegistry;

	/**
	 * May be null until createShowProvidersAction runs; every check of it treats null as providers
	 * hidden.
	 */
	private Action showProvidersAction;

	private Composite buttonAreaComposite;

	private DefaultConnectionService defaultConnectionService;
		
	public ConnectionsTreeAndButtonsComposite(Composite parent, IObservableMap categoryActiveConnectionState, ConnectionService connectionService, Action showProvidersAction, FilteredConnectionRegistry filteredRegistry) {
		super(parent, SWT.NONE);
		this.connectionService = connectionService;
		this.connectionRegistry = filteredRegistry;
		this.connectionManager = connectionService.getConnectionManager();
		this.showProvidersAction = showProvidersAction;
		defaultConnectionService = connectionService.getDefaultConnectionService();
		// The content provider must exist before createTree, which installs it, and before the
		// listeners, which ask it for parent nodes.
		connectionsContentProvider = new ConnectionsContentProvider(filteredRegistry, ConnectionProviderRegistry.getDefault());

		// Two columns: the tree composite in the first and the button area in the second.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(data);

		Composite treeComposite = new Composite(this, SWT.NONE);
		createTree(treeComposite, categoryActiveConnectionState);

		buttonAreaComposite = new Composite(this, SWT.NONE);
		gridLayout = new GridLayout(1, true);
		gridLayout.marginHeight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginWidth = 0;
		buttonAreaComposite.setLayout(gridLayout);
		// The button column grabs only vertical space, so any extra width goes to the tree.
		buttonAreaComposite.setLayoutData(GridDataFactory.fillDefaults().grab(false, true).minSize(BUTTON_WIDTH, SWT.DEFAULT).create());
		
		createAddConnectionButton(buttonAreaComposite);
		
		createListeners();
	}
	
	/**
	 * Wraps the viewer in a FilteredTree so typed text narrows the tree through
	 * ConnectionsViewFilter.
	 */
	private void createTree(Composite parent, IObservableMap categoryActiveConnectionState) {
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		parent.setLayout(gridLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		parent.setLayoutData(data);
		
		ConnectionsViewFilter patternFilter = new ConnectionsViewFilter();
		// With a leading wildcard the typed text can match anywhere in an element's text, not only
		// at its start.
		patternFilter.setIncludeLeadingWildcard(true);
		// SWT.MULTI allows several rows to be selected, but SelectionChangedListener treats any
		// selection that is not exactly one element like an empty one.
		FilteredTree filter = new FilteredTree(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION, patternFilter, true);
		treeViewer = filter.getViewer();
        
		treeViewer.setComparer(new ConnectionConfigurationElementComparer());

		Tree tree = treeViewer.getTree();

		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		tree.setLayoutData(data);

		treeViewer.setContentProvider(connectionsContentProvider);
		ConnectionsLabelProvider labelProvider = new ConnectionsLabelProvider();
		// The plain label provider is wrapped for styled cells and then decorated using the
		// category active state map and the default connection service.
		treeViewer.setLabelProvider(new ConnectionsDecoratingStyledCellLabelProvider(new DelegateLabelProvider(labelProvider), new ConnectionsLabelDecorator(
				categoryActiveConnectionState, defaultConnectionService), null));
		// The connection manager is the input; UpdateRunnable later passes the same manager again
		// through inputChanged.
		treeViewer.setInput(connectionManager);
		treeViewer.expandToLevel(2);
		// The default ViewerComparator sorts sibling nodes by their label text.
		treeViewer.setComparator(new ViewerComparator());
	}
	
	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

    /**
     * Until the first selection change, the button keeps SWT's default enabled state and offers
     * every descriptor in the filtered registry, because that is how the listener's list starts.
     */
    private Button createAddConnectionButton(Composite parent) {
        Button button = createButton(Messages.ConnectionsViewPart_Add);

        final SelectionChangedListener listener = new SelectionChangedListener(button);
        treeViewer.addSelectionChangedListener(listener);

        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The descriptor list is read when the button is pressed, so the ids are those
                // worked out for the latest selection.
                List<String> availableDescriptorIds = CollectionUtils.transform(listener.availableDescriptors,
                        new Function<IConnectionDescriptor, String>() {

                            @Override
                            public String evaluate(IConnectionDescriptor v) {
                                return v.getId();
                            }
                        });
                ConnectionsPlugin.getDefault().getConnectionUserInterfaceService()
                        .createConnectionConfiguration(availableDescriptorIds.toArray(new String[] {}));
            }
        });

        return button;
    }

	/**
	 * Public so that callers can add more buttons below the ones already there; horizontal grab
	 * makes every button as wide as the column.
	 */
	public Button createButton(String text) {
		Button button = new Button(buttonAreaComposite, SWT.PUSH);
		GridData buttonData = GridDataFactory.fillDefaults().minSize(BUTTON_WIDTH, SWT.DEFAULT).grab(true, false).create();
		button.setLayoutData(buttonData);
		button.setText(text);
		return button;
	}
	
	public void createSeparator() {
		final FormToolkit toolkit = new FormToolkit(getDisplay());
		final Label separator = toolkit.createSeparator(buttonAreaComposite, SWT.HORIZONTAL);
		// The toolkit made only for the separator goes with it.
		separator.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				toolkit.dispose();
			}
		});
		// Fills the column horizontally and grabs no extra space.
		GridData separatorData = new GridData(SWT.FILL, SWT.NONE, false, false);
		separator.setLayoutData(separatorData);
	}
	
	/**
	 * Service events can arrive off the UI thread, so the refresh is queued on the default
	 * display.
	 */
	private void createListeners() {
		connectionService.addConnectionServiceListener(connectionServiceListener = new ConnectionServiceListener() {

			public void event(final ConnectionServiceEvent event) {
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						// Checked again inside the runnable, because the tree may be disposed
						// between queueing and running.
						if (treeViewer.getTree().isDisposed() != true)
						{
							// Only the parent of the changed profile is refreshed; a profile with
							// no parent in the content provider causes no refresh.
							Object parent = connectionsContentProvider.getParent(event.getConnectionProfile());
							if (parent != null)
							{
								treeViewer.refresh(parent);
							}
						}
					}

				});
			}

		});
		connectionManager.addListener(connectionManagerListener  = new ConnectionManagerListener() {

			public void event(ConnectionManagerEvent event) {
				// Disposal is checked before queueing and again in UpdateRunnable. The current
				// display is used when the event comes in on a UI thread; otherwise the default
				// display is used.
				if (treeViewer.getTree().isDisposed() != true) {
					(Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault()).asyncExec(new UpdateRunnable(event));
				}
			}
		});
	}
	
	@Override
	public void dispose() {
		// Both listeners were created in the constructor, so neither is null here; they are made
		// stale before the widgets are disposed.
		connectionServiceListener.makeStale();
		connectionManagerListener.makeStale();
		super.dispose();
	}
	
	public Action createShowProvidersAction() {
		// Expands to two levels again after the action runs, since the tree's structure may
		// change. The composite keeps the action: the view makes it only after the composite,
		// so the constructor was given null.
		showProvidersAction = new ShowProvidersAction(connectionsContentProvider) {
			public void run() {
				super.run();
				treeViewer.expandToLevel(2);
			}
		};
		return showProvidersAction;
	}
	
	/**
	 * Handles profile updated, added and removed events; any other event type does nothing. Each
	 * handled branch first passes the manager to the content provider again through inputChanged,
	 * so the refresh that follows uses current data.
	 */
	private class UpdateRunnable implements Runnable {

		private final ConnectionManagerListener.ConnectionManagerEvent event;

		public UpdateRunnable(ConnectionManagerListener.ConnectionManagerEvent event) {
			this.event = event;
		}

		public void run() {
			if (treeViewer.getTree().isDisposed() != true) {
				if (event instanceof ConnectionManagerListener.ConnectionProfileUpdatedEvent) {
					treeViewer.getContentProvider().inputChanged(treeViewer, null, connectionManager);
					// The second argument also refreshes the profile's labels, not only its
					// children.
					treeViewer.refresh(((ConnectionManagerListener.ConnectionProfileUpdatedEvent) event).getConnectionProfile(), true);
				} else if (event instanceof ConnectionManagerListener.ConnectionProfileAddedEvent) {
					treeViewer.getContentProvider().inputChanged(treeViewer, null, connectionManager);
					ConnectionProfile addedConfiguration = ((ConnectionManagerListener.ConnectionProfileAddedEvent) event).getConnectionProfile();
					IConnectionDescriptor connectionDescriptor = addedConfiguration.getConnectionDescriptor();
					// The category is fetched by id from the global ConnectionRegistry instead of
					// being taken straight from the descriptor.
					IConnectionCategory connectionCategory = ConnectionRegistry.getConnectionRegistry().getConnectionCategory(connectionDescriptor.getCategory().getId());
					// With providers shown, the new profile sits under its provider and a
					// provider-descriptor node, so both are expanded one level.
					if ((showProvidersAction != null) && (showProvidersAction.isChecked() == true)) {
						treeViewer.refresh(addedConfiguration.getConnectionProvider(), true);
						treeViewer.expandToLevel(addedConfiguration.getConnectionProvider(), 1);
						treeViewer.expandToLevel(connectionsContentProvider.getConnectionProviderDescriptorNode(addedConfiguration.getConnectionProvider(), connectionDescriptor), 1);
					} else {
						// If the category's getConnections() has exactly one entry, only the
						// category is refreshed and expanded. Otherwise the descriptor is
						// refreshed and expanded first, and then the category is refreshed.
						if (connectionCategory.getConnections().length == 1) {
							treeViewer.refresh(connectionCategory, true);
							treeViewer.expandToLevel(connectionCategory, 1);
						} else {
							treeViewer.refresh(connectionDescriptor, true);
							treeViewer.expandToLevel(connectionDescriptor, 1);
							treeViewer.refresh(connectionCategory, true);
						}
					}
					// Selecting the new profile fires a selection change, so the Add button is
					// worked out again for it.
					treeViewer.reveal(addedConfiguration);
					treeViewer.setSelection(new StructuredSelection(addedConfiguration));
				} else if (event instanceof ConnectionManagerListener.ConnectionProfileRemovedEvent) {
					treeViewer.getContentProvider().inputChanged(treeViewer, null, connectionManager);
					ConnectionManagerListener.ConnectionProfileRemovedEvent configurationRemovedEvent = (ConnectionManagerListener.ConnectionProfileRemovedEvent) event;
					ConnectionProfile removedConfiguration = configurationRemovedEvent.getConnectionProfile();
					// The profile is removed from the viewer before its parent nodes are
					// refreshed, following the same provider or category rules used for additions.
					treeViewer.remove(removedConfiguration);
					IConnectionDescriptor connectionDescriptor = removedConfiguration.getConnectionDescriptor();
					IConnectionCategory connectionCategory = ConnectionRegistry.getConnectionRegistry().getConnectionCategory(connectionDescriptor.getCategory().getId());
					if ((showProvidersAction != null) && (showProvidersAction.isChecked() == true)) {
						treeViewer.refresh(removedConfiguration.getConnectionProvider(), true);
					} else {
						if (connectionCategory.getConnections().length == 1) {
							treeViewer.refresh(connectionCategory, true);
						} else {
							treeViewer.refresh(connectionDescriptor, true);
							treeViewer.refresh(connectionCategory, true);
						}
					}
				}
			}
		}
    }
	
	/**
	 * Keeps the provider, descriptor and category implied by the last single selection. It
	 * recomputes availableDescriptors, which the Add button reads, and enables the button only
	 * when that list is not empty.
	 */
	private class SelectionChangedListener implements ISelectionChangedListener {

        private final Button button;

        /**
         * Worked out once, when the listener is built: null if providers are shown at that point,
         * otherwise the local provider.
         */
        private IConnectionProvider provider = getConnectionProvider(TreeSelection.EMPTY);

        private IConnectionDescriptor descriptor;

        private IConnectionCategory category;

        /**
         * Starts unfiltered, with every descriptor in the filtered registry; filtering applies
         * only from the first selection change.
         */
        private List<IConnectionDescriptor> availableDescriptors = new ArrayList<IConnectionDescriptor>(Arrays
                .asList(connectionRegistry.getConnections()));

		public SelectionChangedListener(Button button) {
			this.button = button;
		}

		public void selectionChanged(SelectionChangedEvent event) {
            // A selection that is not a tree selection keeps the previous provider, descriptor and
            // category, but the list is still rebuilt.
            if (event.getSelection() instanceof ITreeSelection) {
                ITreeSelection selection = (ITreeSelection) event.getSelection();
                if (selection.size() == 1) {
                    Object selected = selection.getFirstElement();
                    if (selected instanceof ConnectionProfile) {
                        descriptor = ((ConnectionProfile) selected).getConnectionDescriptor();
                        category = descriptor.getCategory();
                        provider = getConnectionProvider(selection);
                    } else if (selected instanceof IConnectionDescriptor) {
                        descriptor = (IConnectionDescriptor) selected;
                        category = descriptor.getCategory();
                        provider = getConnectionProvider(selection);
                    } else if (selected instanceof ConnectionsContentProvider.ConnectionProviderDescriptorNode) {
                        descriptor = ((ConnectionsContentProvider.ConnectionProviderDescriptorNode) selected).getConnectionDescriptor();
                        category = descriptor.getCategory();
                        provider = getConnectionProvider(selection);
                    } else if (selected instanceof IConnectionCategory) {
                        category = (IConnectionCategory) selected;
                        descriptor = null;
                        provider = getConnectionProvider(selection);
                    } else {
                        // Other nodes, such as a provider, clear both descriptor and category, so
                        // every descriptor can be offered.
                        provider = getConnectionProvider(selection);
                        descriptor = null;
                        category = null;
                    }
                } else {
                    provider = getConnectionProvider(TreeSelection.EMPTY);
                    descriptor = null;
                    category = null;
                }
            }
            updateDescriptors();
            button.setEnabled(!availableDescriptors.isEmpty());
        }
		
		/**
		 * With providers shown, the provider comes from the selected path's root segment, and an
		 * empty selection gives null. With providers hidden, it is the local provider whatever is
		 * selected.
		 */
		private IConnectionProvider getConnectionProvider(ITreeSelection selection) {
			if ((showProvidersAction != null) && showProvidersAction.isChecked()) {
				// With providers shown, the provider is the root segment of the selected path
				if (selection.isEmpty())
					return null;
				return (IConnectionProvider) selection.getPaths()[0].getFirstSegment();
			} else {
				return connectionProviderRegistry.getLocalConnectionProvider();
			}
		}
		
		/**
		 * A provider that is not an IWritableConnectionProvider, including null, leaves the list
		 * empty and so disables the button. For example, a selected descriptor with a writable
		 * provider yields a list of just that descriptor, unless filterDescriptor excludes it.
		 */
		private void updateDescriptors() {
			availableDescriptors.clear();
			if (provider instanceof IWritableConnectionProvider) {
				if (descriptor == null) {
					for (IConnectionDescriptor descriptor : connectionRegistry.getConnections()) {
						if (!filterDescriptor(descriptor)) {
							availableDescriptors.add(descriptor);
						}
					}
				} else {
					if (!filterDescriptor(descriptor)) {
						availableDescriptors.add(descriptor);
					}
				}
			}
		}
		
		/**
		 * True means the descriptor is left out: it is transient and not a factory, it belongs to
		 * a category other than the selected one (compared by identity), or the filtered registry
		 * cannot find its id.
		 */
		private boolean filterDescriptor(IConnectionDescriptor descriptor) {
			if (descriptor.isTransient() && !descriptor.isFactory()) {
				return true;
			}
			if (category != null && category != descriptor.getCategory()) {
				return true;
			}
			if (isFilteredConnectionType(descriptor)) {
				return true;
			}
			return false;
		}

		private boolean isFilteredConnectionType(IConnectionDescriptor descriptor) {
			if (connectionRegistry.find(descriptor.getId()) == null) {
				return true;
			}
			return false;
		}

	}
	
	/**
	 * Adds getText, built from the plain string of the styled label, so that the same provider
	 * also satisfies ILabelProvider.
	 */
	private static class ConnectionsDecoratingStyledCellLabelProvider extends DecoratingStyledCellLabelProvider implements ILabelProvider {

		public ConnectionsDecoratingStyledCellLabelProvider(DelegatingStyledCellLabelProvider.IStyledLabelProvider labelProvider, ILabelDecorator decorator, IDecorationContext decorationContext) {
			super(labelProvider, decorator, decorationContext);
		}

		public String getText(Object element) {
			return getStyledText(element).getString();
		}

	}
	
}
