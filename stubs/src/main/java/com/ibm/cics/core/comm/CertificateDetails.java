/* Stand-in for com.ibm.cics.core.comm (not the real product code): names a client certificate in a key store or on a smart card. */
package com.ibm.cics.core.comm;

import java.util.Date;
import java.util.Objects;

/**
 * Names a client certificate: its subject, issuer, the alias of its key entry and where it is
 * kept ("SOURCE_FILE" for the key store file, "SOURCE_CARD" for a smart card). Two details are
 * equal when all of these are equal; the expiry date is not compared, because stored details do
 * not keep it.
 */
public class CertificateDetails {

	private final String subject;
	private final String issuer;
	private final String alias;
	private final String source;
	private final Date expiryDate;

	/**
	 * @param expiryDate the end of the certificate's validity, or null when unknown
	 */
	public CertificateDetails(String subject, String issuer, String alias, String source, Date expiryDate) {
		this.subject = subject;
		this.issuer = issuer;
		this.alias = alias;
		this.source = source;
		this.expiryDate = expiryDate;
	}

	public String getSubject() {
		return subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getAlias() {
		return alias;
	}

	public String getSource() {
		return source;
	}

	/**
	 * @return the end of the certificate's validity, or null when unknown
	 */
	public Date getExpiryDate() {
		return expiryDate;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CertificateDetails)) {
			return false;
		}
		CertificateDetails other = (CertificateDetails) obj;
		return Objects.equals(subject, other.subject) && Objects.equals(issuer, other.issuer)
				&& Objects.equals(alias, other.alias) && Objects.equals(source, other.source);
	}

	@Override
	public int hashCode() {
		return Objects.hash(subject, issuer, alias, source);
	}

	@Override
	public String toString() {
		return alias + " (" + subject + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
