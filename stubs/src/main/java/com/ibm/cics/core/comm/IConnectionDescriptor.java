/* Stand-in for com.ibm.cics.core.comm (not the real product code): a connection type. */
package com.ibm.cics.core.comm;

/**
 * A connection type: what kind of host system a connection profile reaches, which login details
 * it accepts and which extra attributes it has.
 */
public interface IConnectionDescriptor {

	/**
	 * The kind of value an extended attribute holds.
	 */
	enum ExtendedAttributeType {
		/** Any text. */
		STRING,
		/** The id of another connection profile. */
		CONNECTION_ID
	}

	/**
	 * An extra attribute that connection profiles of a type have.
	 */
	interface ExtendedAttribute {

		String getKey();

		ExtendedAttributeType getType();

		/**
		 * @return the default value, or null
		 */
		String getDefault();
	}

	String getId();

	String getName();

	IConnectionCategory getCategory();

	/**
	 * @return a new connection, not yet configured or connected
	 */
	IConnection createConnection();

	/**
	 * @return whether profiles of this type are not kept
	 */
	boolean isTransient();

	/**
	 * @return whether profiles of this type can be created although it is transient
	 */
	boolean isFactory();

	/**
	 * @return whether this type accepts client certificate login details
	 */
	boolean isCertificateAuth();

	/**
	 * @return whether this type accepts one-time password login details
	 */
	boolean isMFAAuth();

	ExtendedAttribute[] getExtendedAttributes();

	/**
	 * @return the attribute with that key, or null
	 */
	ExtendedAttribute getExtendedAttribute(String key);
}
