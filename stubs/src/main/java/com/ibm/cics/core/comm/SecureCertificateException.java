/* Stand-in for com.ibm.cics.core.comm (not the real product code): a server certificate that is not trusted. */
package com.ibm.cics.core.comm;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * The server's certificate chain is not trusted. It is a {@link CertificateException}, so a trust
 * manager can throw it during the TLS handshake and it arrives as a cause of the connect failure.
 */
public class SecureCertificateException extends CertificateException {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String host;
	private final transient X509Certificate[] chain;

	/**
	 * @param message the reason
	 * @param cause the trust failure, or null
	 * @param name the connection name, or null
	 * @param host the host name, or null
	 * @param chain the server's certificate chain
	 */
	public SecureCertificateException(String message, Throwable cause, String name, String host, X509Certificate[] chain) {
		super(message, cause);
		this.name = name;
		this.host = host;
		this.chain = chain;
	}

	/**
	 * @return the connection name, or null
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the host name, or null
	 */
	public String getHost() {
		return host;
	}

	public X509Certificate[] getChain() {
		return chain;
	}
}
