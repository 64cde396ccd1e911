/* Stand-in for com.ibm.cics.core.comm.internal (not the real product code): a connection type read from the extension registry. */
package com.ibm.cics.core.comm.internal;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.cics.core.comm.IConnection;
import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;

/**
 * A connection type contributed by a <code>connection</code> element of the
 * <code>com.ibm.cics.core.comm.connections</code> extension point. Its connections are made from
 * the element's <code>class</code> attribute.
 */
public class ConnectionDescriptor implements IConnectionDescriptor {

	/**
	 * An extended attribute from an <code>extendedAttribute</code> element.
	 */
	private static final class Attribute implements ExtendedAttribute {
		private final String key;
		private final ExtendedAttributeType type;
		private final String defaultValue;

		Attribute(IConfigurationElement element) {
			key = element.getAttribute("key"); //$NON-NLS-1$
			String typeName = element.getAttribute("type"); //$NON-NLS-1$
			type = typeName == null ? ExtendedAttributeType.STRING : ExtendedAttributeType.valueOf(typeName);
			defaultValue = element.getAttribute("default"); //$NON-NLS-1$
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public ExtendedAttributeType getType() {
			return type;
		}

		@Override
		public String getDefault() {
			return defaultValue;
		}
	}

	private final IConfigurationElement element;
	private final ConnectionCategory category;
	private final ExtendedAttribute[] extendedAttributes;

	/**
	 * @param element the <code>connection</code> element
	 * @param category the category named by its <code>categoryId</code> attribute
	 */
	public ConnectionDescriptor(IConfigurationElement element, ConnectionCategory category) {
		this.element = element;
		this.category = category;
		IConfigurationElement[] children = element.getChildren("extendedAttribute"); //$NON-NLS-1$
		extendedAttributes = new ExtendedAttribute[children.length];
		for (int i = 0; i < children.length; i++) {
			extendedAttributes[i] = new Attribute(children[i]);
		}
		category.addConnection(this);
	}

	/**
	 * @return the element this connection type was read from
	 */
	public IConfigurationElement getElement() {
		return element;
	}

	@Override
	public String getId() {
		return element.getAttribute("id"); //$NON-NLS-1$
	}

	@Override
	public String getName() {
		return element.getAttribute("name"); //$NON-NLS-1$
	}

	@Override
	public IConnectionCategory getCategory() {
		return category;
	}

	/**
	 * @throws IllegalStateException when the class cannot be instantiated
	 */
	@Override
	public IConnection createConnection() {
		try {
			return (IConnection) element.createExecutableExtension("class"); //$NON-NLS-1$
		} catch (CoreException e) {
			throw new IllegalStateException("Cannot create a connection of type " + getId(), e); //$NON-NLS-1$
		}
	}

	@Override
	public boolean isTransient() {
		return Boolean.parseBoolean(element.getAttribute("transient")); //$NON-NLS-1$
	}

	@Override
	public boolean isFactory() {
		return Boolean.parseBoolean(element.getAttribute("factory")); //$NON-NLS-1$
	}

	@Override
	public boolean isCertificateAuth() {
		return Boolean.parseBoolean(element.getAttribute("certificateAuth")); //$NON-NLS-1$
	}

	@Override
	public boolean isMFAAuth() {
		return Boolean.parseBoolean(element.getAttribute("mfaAuth")); //$NON-NLS-1$
	}

	@Override
	public ExtendedAttribute[] getExtendedAttributes() {
		return extendedAttributes.clone();
	}

	@Override
	public ExtendedAttribute getExtendedAttribute(String key) {
		for (ExtendedAttribute attribute : extendedAttributes) {
			if (attribute.getKey().equals(key)) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return getId();
	}
}
