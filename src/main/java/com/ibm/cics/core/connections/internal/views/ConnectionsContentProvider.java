package com.ibm.cics.core.connections.internal.views;

import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.connections.ConnectionProfile;
import com.ibm.cics.core.connections.IConnectionManager;
import com.ibm.cics.core.connections.IConnectionProvider;
import com.ibm.cics.core.connections.IConnectionProviderRegistry;
import com.ibm.cics.core.connections.internal.CollectionUtils;
import com.ibm.cics.core.connections.internal.FilteredConnectionRegistry;
import com.ibm.cics.core.connections.internal.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Displays a list of CICS connections and active configurations 
 */
public class ConnectionsContentProvider implements ITreeContentProvider {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. (c) Copyright Example Corp. 2012, 2015 All Rights Reserved.";

	private Map<IConnectionCategory, List<IConnectionDescriptor>> categoriesToDescriptors;
	private Map<IConnectionProvider, Map<IConnectionDescriptor, List<ConnectionProfile>>> providersToDescriptorsToProfiles;
	private boolean showProviders;

	private Viewer viewer;
	
	private IConnectionManager connectionManager;

	private List<IConnectionDescriptor> connectionDescriptors;

	private IConnectionProviderRegistry registry;
	
	/**
	 * Only descriptors from the filtered registry are kept; profiles for any other descriptor are
	 * dropped later in setConnectionConfigurations.
	 */
	public ConnectionsContentProvider(FilteredConnectionRegistry connectionRegistry, IConnectionProviderRegistry registry) {
		connectionDescriptors = Arrays.asList(connectionRegistry.getConnections());
		this.registry = registry;
		// Group the connection descriptors by category. The Map contains the list of descriptors for that category.
		List<List<IConnectionDescriptor>> descriptorsGroupedByCategory = CollectionUtils.groupBy(connectionDescriptors, new Function<IConnectionDescriptor, IConnectionCategory>() {
			public IConnectionCategory evaluate(IConnectionDescriptor descriptor) {
				return descriptor.getCategory();
			}
		});
		// Create a lookup of category to descriptors.
		categoriesToDescriptors = CollectionUtils.map(descriptorsGroupedByCategory, new Function<List<IConnectionDescriptor>, IConnectionCategory>() {
			public IConnectionCategory evaluate(List<IConnectionDescriptor> descriptors) {
				// Every group from groupBy shares one category, so the first element's category
				// keys the whole group; each list in the lookup holds at least one descriptor.
				return descriptors.get(0).getCategory();
			}
		});
	}

	public void dispose() {

	}

	/**
	 * The viewer is kept so setShowProviders can refresh it. A null input keeps the previous
	 * manager and maps unchanged.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		this.viewer = viewer;
		if (newInput != null) {
			// The input must be an IConnectionManager; any other type throws ClassCastException.
			this.connectionManager = ((IConnectionManager) newInput);
			setConnectionConfigurations(this.connectionManager);
		}
	}

	/**
	 * Builds provider -> descriptor -> profiles. For example, profiles A and B for descriptor D
	 * under provider P1 and C for D under P2 give {P1:{D:[A,B]}, P2:{D:[C]}}.
	 */
	private void setConnectionConfigurations(IConnectionManager newInput) {
		List<ConnectionProfile> profiles = newInput.getConnectionProfiles();
		// Filter the profiles to only include the ones that are for allowed descriptors
		List<ConnectionProfile> filteredConnections = CollectionUtils.filter(profiles, new Function<ConnectionProfile, Boolean>() {
			public Boolean evaluate(com.ibm.cics.core.connections.ConnectionProfile profile) {
				// Membership uses the descriptor's equals, so profiles whose descriptor is outside
				// the filtered registry disappear from both display modes.
				return connectionDescriptors.contains(profile.getConnectionDescriptor());
			};
		});
		List<List<ConnectionProfile>> profilesByProvider = CollectionUtils.groupBy(filteredConnections, new Function<ConnectionProfile, IConnectionProvider>() {
			public IConnectionProvider evaluate(ConnectionProfile profile) {
				return profile.getConnectionProvider();
			}
		});
		// Transform the list of provider to profiles into a list of provider to list of descriptor to list of profiles.
		List<Map<IConnectionDescriptor, List<ConnectionProfile>>> connectionProvidersMappedByConnectionDescriptor = CollectionUtils.transform(profilesByProvider, new Function<List<ConnectionProfile>, Map<IConnectionDescriptor,List<ConnectionProfile>>>() {

			public Map<IConnectionDescriptor, List<ConnectionProfile>> evaluate(List<ConnectionProfile> profilesForProvider) {
				List<List<ConnectionProfile>> listOfConnectionsByDescriptor = CollectionUtils.groupBy(profilesForProvider, new Function<ConnectionProfile, IConnectionDescriptor>() {
					public IConnectionDescriptor evaluate(ConnectionProfile profile) {
						return profile.getConnectionDescriptor();
					}
				});

				// This transforms. assumption input list of lists is grouped by one of the 'group by keys' (in each sublist all things map to group by key)
				// transform the list of two items of <IConnectionDescriptor, List<Profile>> to map <descriptor,List<profiles>
				return CollectionUtils.map(listOfConnectionsByDescriptor, new Function<List<ConnectionProfile>,IConnectionDescriptor>() {
					public IConnectionDescriptor evaluate(List<ConnectionProfile> profilesForDescriptor) {
						// we know this list can only contain profiles for one connection descriptor - so grab the first one.
						return profilesForDescriptor.get(0).getConnectionDescriptor();
					}
				});
			}
			
		});		
		// transform the list of two items of <IConnectionProvider, List<descriptor,List<profiles>
		// into a map of provider -> descriptor -> profiles
		this.providersToDescriptorsToProfiles = CollectionUtils.map(connectionProvidersMappedByConnectionDescriptor,
				// create an extractor that can extract the key (which is stored in the values)
				new Function<Map<IConnectionDescriptor, List<ConnectionProfile>>, IConnectionProvider>() {
					public IConnectionProvider evaluate(
							Map<IConnectionDescriptor, List<ConnectionProfile>> descriptorProfiles) {
						// we can pick any descriptor (they will all be the same provider), therefore 
						// pick whichever descriptor is encountered first, choose the first profile in the list of profiles 
						// and extract the provider.
						return descriptorProfiles.values().iterator().next().get(0).getConnectionProvider();
					}
				});
		
		// Any provider that is registered in the registry, but there aren't any connections, we need to add to the providersToDescriptorsToProfiles.
		for (Object providerObject : registry.getConnectionProviders().toArray()) {
			IConnectionProvider provider = (IConnectionProvider) providerObject;
			if (!this.providersToDescriptorsToProfiles.containsKey(provider)) {
				this.providersToDescriptorsToProfiles.put(provider, new HashMap<IConnectionDescriptor, List<ConnectionProfile>>());
			}
		}	
	}

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {

		if (parentElement instanceof IConnectionManager) {
			if (showProviders) {
				// we should be able to ignore the type of the elements as the current mode means we are just worried about getting the key set
				return providersToDescriptorsToProfiles.keySet().toArray();
			}
			else {
				// we should be able to ignore the type of the elements as the current mode means we are just worried about getting the key set
				return categoriesToDescriptors.keySet().toArray();
			}
		}
		if (parentElement instanceof IConnectionCategory) {
			Collection<IConnectionDescriptor> descriptors = categoriesToDescriptors.get(parentElement);
			if (descriptors==null) return new Object[0];
			else if (descriptors.size()==1) {
				// Only one so don't show group but show connections.	
				return getConnectionsForDescriptor(descriptors.iterator().next());
			}
			// Can minimize the number of group nodes in some circumstances
			return filteredDescriptors(descriptors.toArray());
		}
		if (parentElement instanceof IConnectionDescriptor) {
			// Return all connections (from all providers) that are of this type.
			return getConnectionsForDescriptor(((IConnectionDescriptor) parentElement));
		}
		if (parentElement instanceof IConnectionProvider) {
			final IConnectionProvider provider = ((IConnectionProvider) parentElement);
			// Nodes are created fresh on every call. The viewer matches them to existing items
			// only through equals and hashCode on descriptor and provider.
			Map<IConnectionDescriptor, List<ConnectionProfile>> providerDescriptors = providersToDescriptorsToProfiles.get(provider);
			List<ConnectionProviderDescriptorNode> nodes;
			if (providerDescriptors!=null) {
				Set<IConnectionDescriptor> descriptors = providerDescriptors.keySet();
				nodes = CollectionUtils.transform(descriptors, new Function<IConnectionDescriptor, ConnectionProviderDescriptorNode>() {
					public ConnectionProviderDescriptorNode evaluate(IConnectionDescriptor descriptor) {
						return new ConnectionProviderDescriptorNode(descriptor, provider);
					}
				});
				return nodes.toArray();
			}
			else {
				return new Object[0];
			}
		}
		if (parentElement instanceof ConnectionProviderDescriptorNode) {
			List<ConnectionProfile> connectionProfiles = ((ConnectionProviderDescriptorNode) parentElement).getConnectionProfiles();
			if (connectionProfiles==null) {
				return new Object[0];
			}
			return connectionProfiles.toArray();
		}
		return new Object[0];
	}

	/**
	 * Whatever this returns must still resolve through getChildren and getParent, or expansion and
	 * reveal break.
	 */
	protected Object[] filteredDescriptors(Object[] array) {
		return array;
	}

	/**
	 * Merges the descriptor's profiles across all providers, in the iteration order of the
	 * provider map.
	 */
	private Object[] getConnectionsForDescriptor(IConnectionDescriptor descriptor) {
		ArrayList<ConnectionProfile> connectionsForDescriptor = new ArrayList<ConnectionProfile>();
		// Collate all connections from all providers for this given descriptor	
		for (Map<IConnectionDescriptor,List<ConnectionProfile>> map : providersToDescriptorsToProfiles.values()) {
			List<ConnectionProfile> profilesForDescriptor = map.get(descriptor);
			if (profilesForDescriptor!=null) {
				connectionsForDescriptor.addAll(profilesForDescriptor);
			}
		}
		return connectionsForDescriptor.toArray();
	}

	public Object getParent(Object element) {
		if (showProviders) {
			if (element instanceof IConnectionProvider) {
				// Parent is always the connection manager.
				return connectionManager;
			}
			if (element instanceof ConnectionProviderDescriptorNode) {
				return ((ConnectionProviderDescriptorNode) element).getConnectionProvider();
			}
			if (element instanceof ConnectionProfile) {
				ConnectionProfile profile = (ConnectionProfile) element;
				// A new node is returned; it equals the one getChildren built because equality
				// uses only descriptor and provider. Profiles of an unmapped provider get null.
				if (providersToDescriptorsToProfiles.containsKey(profile.getConnectionProvider())) {
					return new ConnectionProviderDescriptorNode(profile.getConnectionDescriptor(), profile.getConnectionProvider());
				}
			}
		}
		else {
			if (element instanceof IConnectionCategory) {
				// Parent is always the connection manager.
				return connectionManager;
			}
			if (element instanceof IConnectionDescriptor) {
				return ((IConnectionDescriptor) element).getCategory();
			}
			if (element instanceof ConnectionProfile) {
				IConnectionDescriptor connectionDescriptor = ((ConnectionProfile) element).getConnectionDescriptor();
				IConnectionCategory category = connectionDescriptor.getCategory();
				// Must match the flattening in getChildren: with one descriptor in the category,
				// the profile sits directly under the category.
				List<IConnectionDescriptor> descriptors = categoriesToDescriptors.get(category);
				if (descriptors==null) {
					return null;
				}
				if (descriptors.size()==1) {
					return category;
				}
				return connectionDescriptor;
			}
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		// Builds the full child array just to test for emptiness, so it costs as much as
		// getChildren.
		if (getChildren(element).length > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setShowProviders(boolean showProviders) {
		this.showProviders = showProviders;
		// inputChanged must have run first, since that is where viewer is set.
		viewer.refresh();
	}

	public ConnectionProviderDescriptorNode getConnectionProviderDescriptorNode(IConnectionProvider provider, IConnectionDescriptor connectionDescriptor) {
		return new ConnectionProviderDescriptorNode(connectionDescriptor, provider);
	}

	/**
	 * Tree node for one descriptor under one provider, used only in provider mode. Nodes are not
	 * stored; their identity comes from equals and hashCode.
	 */
	public class ConnectionProviderDescriptorNode {
		private IConnectionDescriptor connectionDescriptor;
		private IConnectionProvider connectionProvider;

		public ConnectionProviderDescriptorNode(
				IConnectionDescriptor aConnectionDescriptor,
				IConnectionProvider aConnectionProvider) {
			this.connectionDescriptor=aConnectionDescriptor;
			this.connectionProvider=aConnectionProvider;
		}

		/**
		 * Must stay consistent with equals, which compares the same two fields with null treated
		 * as equal to null.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ ((connectionDescriptor == null) ? 0
							: connectionDescriptor.hashCode());
			result = prime
					* result
					+ ((connectionProvider == null) ? 0 : connectionProvider
							.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ConnectionProviderDescriptorNode other = (ConnectionProviderDescriptorNode) obj;
			if (connectionDescriptor == null) {
				if (other.connectionDescriptor != null)
					return false;
			} else if (!connectionDescriptor.equals(other.connectionDescriptor))
				return false;
			if (connectionProvider == null) {
				if (other.connectionProvider != null)
					return false;
			} else if (!connectionProvider.equals(other.connectionProvider))
				return false;
			return true;
		}

		public List<ConnectionProfile> getConnectionProfiles() {
			// Reads the current map on each call, so a node reflects the profiles from the latest
			// input change.
			return providersToDescriptorsToProfiles.get(connectionProvider).get(connectionDescriptor);
		}
		
		@Override
		public String toString() {
			return connectionDescriptor.getName();
		}

		public IConnectionProvider getConnectionProvider() {
			return connectionProvider;
		}

		public IConnectionDescriptor getConnectionDescriptor() {
			return connectionDescriptor;
		}
	}

}
