package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.comm.ConnectionRegistry;
import com.ibm.cics.core.connections.AbstractConnectionProvider;
import com.ibm.cics.core.connections.ConnectionParameters;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An implementation of {@link AbstractConnectionProvider} that caches connection definitions
 * locally using the supplied serializers and deserializers. It will attempt to remotely retrieve the
 * configuration and fall back on the local cache in the event of a failure.
 * 
 *
 */
public class CachingConnectionProvider extends AbstractConnectionProvider {
	static final String COPYRIGHT =
			"Licensed Materials - Property of Example Corp "
					+ "5655EX1 (c) Copyright Example Corp. 2013"
					+ " All Rights Reserved. US Government Users Restricted Rights - "
					+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
					+ "Contract with Example Corp."; //$NON-NLS-1$

	private static final Debug debug = new Debug(CachingConnectionProvider.class);
	
	private final IConnectionDeserializer deser;
	
	private final String description;

	/**
	 * Reflects only the most recent getUpdatedConfigurations call.
	 */
	private IStatus status = Status.OK_STATUS;
	private final IConnectionDeserializer cacheDeserializer;
	private final IConnectionSerializer cacheSerializer;
	
	/**
	 * Constructs the connection provider 
	 * @param deser Deserializer to load remote configuration
	 */
	public CachingConnectionProvider(String id, String description, IConnectionDeserializer deser,
			IConnectionDeserializer cacheDeserializer,
			IConnectionSerializer cacheSerializer, ConnectionRegistry registry) {
		super(id, registry);
		this.description = description;
		this.deser = deser;
		this.cacheDeserializer = cacheDeserializer;
		this.cacheSerializer = cacheSerializer;
	}


	public String getDescription() {
		return description;
	}

	@Override
	protected List<ConnectionParameters> getUpdatedConfigurations(IProgressMonitor monitor) {
		try {
			List<ConnectionParameters> connectionParameters = deser.load();
			// A successful remote load refreshes the cache, so later failures fall back to the
			// last list fetched. A failed save is only logged, and the status stays OK.
			saveToCache(connectionParameters);
			status = Status.OK_STATUS;
			return connectionParameters;
		} catch (IOException e) {
			// The warning stays in place until the next successful remote load, even when the
			// cache supplies the list. Only IOException falls back to the cache; other exceptions
			// propagate.
			status = new Status(IStatus.WARNING, "com.ibm.cics.core.connections", Messages.CachingConnectionProvider_usingLocalCache,e); //$NON-NLS-1$
			debug.warning("getUpdatedConfigurations", "Exception loading remote connections", e);
			return loadFromCache();
		}
	}

	private List<ConnectionParameters> loadFromCache(){
		try {
			return cacheDeserializer.load();
		} catch (IOException ex) {
			//failed to get it from the cache either.  So give up.
			debug.warning("loadFromCache", "Cache load failed for provider: " + this, ex);
			// With both sources failing, callers get an empty list rather than an exception.
			return Collections.emptyList();
		}
	}
	
	
	private void saveToCache(List<ConnectionParameters> connectionParameters){
			try {
				cacheSerializer.save(connectionParameters);
			} catch (IOException ex) {
				debug.warning("saveToCache", "Cache save failed for provider: " + this, ex);
			}
	
	}
	
	@Override
	protected IStatus getStatus() {
		return status;
	}
	
}
