/* Stand-in for com.ibm.cics.core.comm (not the real product code): the client certificates of a key store or smart card. */
package com.ibm.cics.core.comm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where client certificates come from: the configured key store file ("SOURCE_FILE") or a smart
 * card ("SOURCE_CARD"). This stand-in has no smart card reader, so a smart card is never present.
 */
public class ExplorerKeyStore {

	private final String source;
	private final String path;
	private final char[] passphrase;
	private final String type;

	ExplorerKeyStore(String source, String path, char[] passphrase, String type) {
		this.source = source;
		this.path = path;
		this.passphrase = passphrase;
		this.type = type;
	}

	/**
	 * @return the certificates of the key entries, by alias
	 * @throws KeyStoreException when the source is a smart card, since none is present
	 */
	public List<CertificateDetails> getKeyStoreCertificates() throws GeneralSecurityException, IOException {
		if (ExplorerSecurityHelper.SOURCE_CARD.equals(source)) {
			throw new KeyStoreException("No smart card is present."); //$NON-NLS-1$
		}
		KeyStore keyStore = ExplorerKeyStoreManager.load(path, passphrase, type);
		List<CertificateDetails> result = new ArrayList<CertificateDetails>();
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				Certificate certificate = keyStore.getCertificate(alias);
				if (certificate instanceof X509Certificate) {
					X509Certificate x509 = (X509Certificate) certificate;
					result.add(new CertificateDetails(x509.getSubjectX500Principal().getName(),
							x509.getIssuerX500Principal().getName(), alias, source, x509.getNotAfter()));
				}
			}
		}
		return result;
	}
}
