package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.comm.internal.ConnectionDescriptor;

import java.lang.reflect.Array;
import java.util.ArrayList;

import org.eclipse.ui.IPluginContribution;
import org.eclipse.ui.activities.WorkbenchActivityHelper;

/**
 * Wraps a {@link ConnectionRegistry} and filters connections based on activities. 
 * Furthermore it will only return connections specified by the given category (if any)
 *
 */
public class FilteredConnectionRegistry {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$ 
			"5655EX1 " + //$NON-NLS-1$ 
			"(c) Copyright IBM Corp. 2011, 2014 " + //$NON-NLS-1$ 
			"All Rights Reserved. US Government Users Restricted Rights - " + //$NON-NLS-1$ 
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$ 	 
			"Contract with IBM Corp."; //$NON-NLS-1$

	private final ConnectionRegistry connectionRegistry;
	/**
	 * Null when built by the one-argument constructor, which means no filtering by category.
	 */
	private IConnectionCategory category;

	/**
	 * Creates a {@link FilteredConnectionRegistry} with no category. Therefore it will filter based on activities only.
	 * 
	 * @param connectionRegistry 
	 * 			the connection registry to wrap. Must not be null.
	 */
	public FilteredConnectionRegistry(ConnectionRegistry connectionRegistry){
		this.connectionRegistry = connectionRegistry;
	}

	/**
	 * Creates a {@link FilteredConnectionRegistry}. Filtering based on activities and category.
	 * 
	 * @param connectionRegistry
	 * 			the connection registry that is wrapped.
	 * @param categoryID 
	 * 			the category. This must not be null.
	 * @throws IllegalArgumentException 
	 * 			when the given category does not resolve to a valid category.
	 */
	public FilteredConnectionRegistry(ConnectionRegistry connectionRegistry, String categoryID) {
		this(connectionRegistry);
		// A null id is rejected before the lookup. An id that does not resolve throws
		// IllegalArgumentException.
		if(categoryID == null)
			throw new NullPointerException();

		category = connectionRegistry.getConnectionCategory(categoryID);
		if (category==null) {
			throw new IllegalArgumentException("Couldn't find category " + categoryID); //$NON-NLS-1$
		}
	}

	/**
	 * Finds a connection with an id and that has a category 
	 * equal to the category defined for this factory.
	 * 
	 * @param connectionId 
	 * 			the connection id. Must not be null.
	 * 
	 * @return the connection descriptor found or null if a connection is not found or if the category of the connection found is not equal to the category of the factory.
	 */
	public IConnectionDescriptor find(String connectionId) { 

		// A descriptor that exists but is filtered out is reported as not found, the same as a
		// missing one.
		IConnectionDescriptor descriptor = connectionRegistry.find(connectionId);
		if (descriptor!=null && filter(descriptor)) {
			descriptor = null;
		}
		return descriptor;
	}

	/**
	 * Gets all of the {@link IConnectionDescriptor}'s from the {@link ConnectionRegistry}.
	 * The underlying set of connections are filtered based on activities and by connection category.
	 * 
	 * @return the set of connections. Not null.
	 */
	public IConnectionDescriptor[] getConnections() {
		IConnectionDescriptor[] descriptors = connectionRegistry.getConnections();
		return (IConnectionDescriptor[]) filterArray(descriptors);
	}

	/**
	 * Finds the {@link IConnectionCategory} that a particular connection is assignable to.
	 * 
	 * @param connectionType the type of connection to find the category for.
	 * 
	 * @return the category that the connection type can be assigned to, or null if no connection is found.
	 */
	public IConnectionCategory findCategory(Class connectionType) {
		return connectionRegistry.findCategory(connectionType);
	}

	/**
	 * Finds the {@link IConnectionCategory} whose id we were given 
	 * 
	 * @param connectionCategoryId the category id to use when searching.
	 * 
	 * @return the connection category, or null if none was found.
	 */
	public IConnectionCategory findCategory(String connectionCategoryId) {
		return connectionRegistry.findCategory(connectionCategoryId);
	}

	/**
	 * Find all of the connection categories. All connection categories will be returned, not just those allowed by the activities.
	 * 
	 * @return all of the available {@link IConnectionCategory}'s.
	 */
	public IConnectionCategory[] getConnectionCategories() {
		return connectionRegistry.getConnectionCategories();
	}

	/**
	 * The output array uses the runtime component type of the input, so the cast to
	 * IConnectionDescriptor[] in getConnections holds. A plain Object[] would fail that cast. An
	 * empty input gives an empty array.
	 */
	private Object[] filterArray(IConnectionDescriptor[] array) {

		ArrayList<Object> result = new ArrayList<Object>(array.length);

		for (int i = 0; i < array.length; i++) {
			if (filter(array[i])== false) {
				result.add(array[i]);
			}
		}

		return result.toArray((Object[]) Array.newInstance(array.getClass()
				.getComponentType(), result.size()));
	}


	/**
	 * @return whether or not the {@link IConnectionDescriptor} should be filtered based on the activities framework
	 */
	public boolean filter(IConnectionDescriptor descriptor) {

		// A descriptor of any other type is never filtered, by activity or by category.
		if (!(descriptor instanceof ConnectionDescriptor)) {
			return false;
		}
		
		final ConnectionDescriptor connDesc = (ConnectionDescriptor) descriptor;

		IPluginContribution pc = new IPluginContribution() {
			public String getLocalId() {
				return connDesc.getId();
			}
			public String getPluginId() {
				
				//When no contributor is known, return a placeholder id rather than null.
				if (connDesc.getElement()==null ||
						connDesc.getElement().getContributor()==null) { 
					return "????"; //$NON-NLS-1$
				}
				
				return connDesc.getElement().getContributor().getName();
			}
		};
		
		// Either a disabled activity or a category mismatch hides the descriptor.
		if (WorkbenchActivityHelper.filterItem(pc) || isCategoryFiltered(descriptor)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param descriptor the {@link IConnectionDescriptor} to check.
	 * 
	 * @return whether the connection is filtered based on its category.
	 */
	private boolean isCategoryFiltered(IConnectionDescriptor descriptor) {

		//Only filter by category when one has been set explicitly.
		if (category!=null) {
			if (category.equals(descriptor.getCategory())) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}

	}

}
