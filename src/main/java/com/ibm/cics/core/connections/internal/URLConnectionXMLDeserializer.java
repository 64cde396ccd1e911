package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.connections.ConnectionParameters;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class URLConnectionXMLDeserializer implements IConnectionDeserializer {
	
	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2013 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	private final URL url;

	public URLConnectionXMLDeserializer(URL url) {
		this.url = url;
	}

	@Override
	public List<ConnectionParameters> load() throws IOException {
		// Each load opens a new stream, so every call reads the URL again, and closes it. Failures
		// to open or read surface as IOException.
		try (InputStream stream = url.openStream()) {
			return ConnectionsXMLSerializer.read(stream);
		}
	}

}
