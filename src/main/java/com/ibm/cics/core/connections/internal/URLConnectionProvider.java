package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.ConnectionRegistry;

import java.net.URL;

import org.eclipse.core.runtime.IPath;

/**
 * Connection provider which gets the connection information from a URL
 *
 */
public class URLConnectionProvider extends CachingConnectionProvider implements ILocationConnectionProvider {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private URL url;

	/**
	 * Instances come from create, which supplies the cache reader and writer for one location.
	 */
	private URLConnectionProvider(String id, String description, URL url, IConnectionDeserializer cacheDeserializer, IConnectionSerializer cacheSerializer, ConnectionRegistry connectionRegistry) {
		// The URL deserializer is the primary source, and the cache pair is passed separately.
		super(id, description,
				new URLConnectionXMLDeserializer(url),
				cacheDeserializer, cacheSerializer,
				connectionRegistry);
		this.url = url;
	}

	/**
	 * Factory method for creating URL based connection providers
	 * 
	 * @param id the provider id
	 * @param url the URL the connections are read from
	 * @param cacheLocation the location of the local cache file
	 * @return the new provider
	 */
	public static URLConnectionProvider create(String id, URL url, IPath cacheLocation) {
		// Reader and writer share cacheLocation, so the cache is written and read at the same
		// path.
		FileConnectionXMLDeserializer cacheDeserializer = new FileConnectionXMLDeserializer(cacheLocation);
		FileConnectionXMLSerializer cacheSerializer = new FileConnectionXMLSerializer(cacheLocation);
		// The description is "URL=" followed by the URL's string form.
		String description = "URL=" + url; //$NON-NLS-1$
		return new URLConnectionProvider(id, description, url, cacheDeserializer, cacheSerializer, ConnectionRegistry.getConnectionRegistry());
	}

	@Override
	public String getLocation() {
		return url.toString();
	}

}
