package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.core.comm.IMultiConnectable;
import com.ibm.cics.core.connections.ConfigurationUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for connection ids, connection types and credentials names.
 */
public final class ConnectionUtils {

	private ConnectionUtils() {
	}

	/**
	 * True when the descriptor declares the attribute as holding the id of another connection,
	 * so its value must be rewritten whenever ids change between providers.
	 */
	public static boolean isIdReference(IConnectionDescriptor descriptor, String attributeKey) {
		IConnectionDescriptor.ExtendedAttribute attribute = descriptor.getExtendedAttribute(attributeKey);
		return attribute != null && attribute.getType() == IConnectionDescriptor.ExtendedAttributeType.CONNECTION_ID;
	}

	/**
	 * True for an id without a provider part, for example "id1" rather than "id1@local".
	 */
	public static boolean isInternalId(String id) {
		return !ConfigurationUtils.isExternalId(id);
	}

	/**
	 * @see ConfigurationUtils#getInternalId(String)
	 */
	public static String getInternalId(String id) {
		return ConfigurationUtils.getInternalId(id);
	}

	/**
	 * The default credentials name for a user on a host, in the form <code>user@host</code>. A
	 * missing part is left out, together with its "@". Never null.
	 */
	public static String generateName(String hostName, String userId) {
		StringBuilder name = new StringBuilder();
		if (StringUtil.hasContent(userId)) {
			name.append(userId);
		}
		if (StringUtil.hasContent(hostName)) {
			if (name.length() > 0) {
				name.append('@');
			}
			name.append(hostName);
		}
		return name.toString();
	}

	/**
	 * True when the category of the connection type can hold several live connections at once,
	 * which is when its connectable is an {@link IMultiConnectable}.
	 */
	public static boolean supportsMultipleConnections(IConnectionDescriptor descriptor) {
		return InternalConnectionsPlugin.getDefault().getConnectionService().getConnectable(descriptor.getCategory().getId()) instanceof IMultiConnectable;
	}

	/**
	 * True when connections of this type sign on with credentials. Descriptors carry no flag
	 * saying otherwise, so every type does, and a blank user ID is never taken as signed on.
	 */
	public static boolean connectionTypeUsesCredentials(IConnectionDescriptor descriptor) {
		return true;
	}

	/**
	 * A credentials name based on <code>name</code> that no existing credentials use.
	 */
	public static String createNewNameAgainst(String name) {
		Set<String> names = new HashSet<String>();
		for (CredentialsConfiguration credentials : InternalConnectionsPlugin.getDefault().getCredentialsManager().getAllCredentials()) {
			names.add(credentials.getName());
		}
		return createNewNamesAgainst(names, name);
	}

	/**
	 * Returns <code>name</code> if it is not among <code>existingNames</code>, otherwise the first
	 * of "name (2)", "name (3)" and so on that is not.
	 */
	public static String createNewNamesAgainst(Set<String> existingNames, String name) {
		String newName = name;
		for (int i = 2; existingNames.contains(newName); i++) {
			newName = name + " (" + i + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return newName;
	}
}
