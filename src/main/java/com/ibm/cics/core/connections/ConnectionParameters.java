package com.ibm.cics.core.connections;

import com.ibm.cics.core.connections.internal.IConnectionParameters;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the basic connection parameters for a connection.
 *
 */
public class ConnectionParameters implements IConnectionParameters {

	static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5655EX1 (c) Copyright Example Vendor 2013 "
			+ "All Rights Reserved. US Government Users "
			+ "Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule "
			+ "Contract with Example Vendor.";
	
	/**
	 * All fields are final and the map is unmodifiable, so every set method returns a new instance
	 * and leaves this one unchanged.
	 */
	private final Map<String, String> attributes;
	private final String connectionTypeId;
	private final String id;
	private final String name;

	/**
	 * Construct a new {@link ConnectionParameters}
	 * 
	 * @param id
	 *            - the globally unique id for the connection (i.e. within the
	 *            namespace of the provider)
	 * @param name
	 *            - The name of the connection to be displayed in the UI
	 * @param connectionTypeId
	 *            - the type of the connection, which relates to a
	 *            {@link com.ibm.cics.core.comm.IConnectionDescriptor}
	 * @param avs
	 *            - The attributes - as a list of {@link AttributeValue} - need
	 *            only contain non-default flags (NB should include host/port)
	 */
	public ConnectionParameters(String id, String name, String connectionTypeId, AttributeValue... avs) {
		// If two AttributeValues share a name, the later one wins.
		this(id, name, connectionTypeId, AttributeValue.mapify(Arrays.asList(avs)));
	}

	@Override
	public String toString() {
		return "ConnectionParameters [\n\tattributes=" + attributes + 
				",\n\tconnectionTypeId=" + connectionTypeId + 
				",\n\tid=" + id + 
				",\n\tname=" + name + "\n]";
	}

	/**
	 * Construct a new {@link ConnectionParameters}
	 * 
	 * @param id
	 *            - the globally unique id for the connection (i.e. within the
	 *            namespace of the provider)
	 * @param name
	 *            - The name of the connection to be displayed in the UI
	 * @param connectionTypeId
	 *            - the type of the connection, which relates to a
	 *            {@link com.ibm.cics.core.comm.IConnectionDescriptor}
	 * @param avs
	 *            - The attributes as a map need only contain non-default flags  (NB should include host/port)
	 */
	public ConnectionParameters(String id, String name, String connectionTypeId,
			Map<String, String> avs) {
		
		this.id = id;
		this.connectionTypeId = connectionTypeId;
		this.name = name;
		// The caller's map is copied, so later changes to it do not reach this object; a null map
		// throws here.
		this.attributes = Collections.unmodifiableMap(new HashMap<String, String>(avs));
	}

	/**
	 * Get the name of the connection to be displayed in the UI
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Get the globally unique id for the connection (i.e. within the namespace
	 * of the provider)
	 */
	public String getId() {
		return id;
	}
	
	public ConnectionParameters setId(String id) {
		// Returns a copy with the new id; this instance keeps its old id.
		return new ConnectionParameters(id, name, connectionTypeId, attributes);
	}

	/**
	 * Get the identifier of the type of the connection, which relates to a
	 * {@link com.ibm.cics.core.comm.IConnectionDescriptor}
	 */
	public String getConnectionTypeId() {
		return connectionTypeId;
	}

	/**
	 * Get the value of the named attribute for this connection. Returns
	 * <code>null</code> if no such attribute exists.
	 * 
	 * @param attribute
	 *            - The name of the desired attribute
	 */
	@Override
	public String getAttribute(String attribute) {
		// Null is returned both for an absent attribute and for one stored with a null value.
		return attributes.get(attribute);
	}
	
	/**
	 * Return a new IConnectionParameters where the given attribute has the supplied
	 * value - all other parameters remain the same.
	 * @param attribute - The name of the desired attribute
	 * @param value The new value
	 */
	public ConnectionParameters setAttribute(String attribute, String value) {
		// setAttributes copies the map again, so this one-entry change goes through the same merge
		// path.
		Map<String, String> newAttributes = new HashMap<String, String>(attributes);
		newAttributes.put(attribute, value);
		return setAttributes(newAttributes);
	}
	
	/**
	 * Return a new IConnectionParameters where the given attributes are set to the 
	 * keys and values in the map - other parameters remain the same.
	 * 
	 * @param attributes - The new attributes, as key-value pairs
	 * @return the connection parameters
	 */
	public ConnectionParameters setAttributes(Map<String, String> attributes) {
		Map<String, String> newAttributes = new HashMap<String, String>(this.attributes);
		// This is a merge: existing keys missing from the argument are kept, so no attribute can
		// be removed through these methods.
		newAttributes.putAll(attributes);
		return new ConnectionParameters(id, name, connectionTypeId, newAttributes);
	}
	
	/**
	 * Return a new IConnectionParameters where the given attributes are set to the 
	 * keys and values in the map - other parameters remain the same.
	 * @param avs - attribute value pairs
	 */
	public ConnectionParameters setAttributes(AttributeValue... avs) {
		return setAttributes(AttributeValue.mapify(Arrays.asList(avs)));
	}
	
	/**
	 * Represents an attribute value
	 */
	public static class AttributeValue {
		/**
		 * Name of the attribute
		 */
		public String attribute;
		/**
		 * the value
		 */
		public String value;

		private AttributeValue(String attribute, String value) {
			this.attribute = attribute;
			this.value = value;
		}
		
		public static Map<String, String> mapify(List<AttributeValue> avs) {
			Map<String, String> avsMap = new HashMap<String, String>();
			for (AttributeValue av : avs) {
				// A later entry overwrites an earlier one with the same attribute name.
				avsMap.put(av.attribute, av.value);
			}
			return avsMap;
		}
	}
	
	/**
	 * Permit creation of a {@link AttributeValue}
	 * , i.e. "av("param", "value")" rather than 
	 * requiring the longer "new AttributeValue("param", "value")". 
	 * Useful for readability when specifying large sets of attribute values
	 */
	public static AttributeValue av(String attribute, String value) {
		return new AttributeValue(attribute, value);
	}
	
	/**
	 * @return all the attributes
	 */
	@Override
	public Map<String, String> getAttributes() {
		// The returned map is unmodifiable; put or remove on it throws
		// UnsupportedOperationException.
		return attributes;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// All four fields that equals compares are mixed into the hash, so equal objects always
		// hash alike.
		result = prime * result
				+ ((attributes == null) ? 0 : attributes.hashCode());
		result = prime * result
				+ ((connectionTypeId == null) ? 0 : connectionTypeId.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance is never equal to a base instance.
		if (getClass() != obj.getClass())
			return false;
		ConnectionParameters other = (ConnectionParameters) obj;
		if (attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!attributes.equals(other.attributes))
			return false;
		if (connectionTypeId == null) {
			if (other.connectionTypeId != null)
				return false;
		} else if (!connectionTypeId.equals(other.connectionTypeId))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

    public ConnectionParameters setName(String name) {
        // Returns a copy with the new name; id, type and attributes are shared with this instance.
        return new ConnectionParameters(id, name, connectionTypeId, attributes);
    }
}
