/*
 * Lets the user pick a client certificate from a key store, as part of a credentials form built by
 * the superclass. populateCertificates reads the store named by certificateSource and fills a
 * read-only combo. Each combo entry is keyed by a display name built from subject, issuer and
 * alias. Choosing an entry shows that certificate's subject, issuer and expiry in a details
 * section that stays hidden until a selection is made. It also copies the display name into the
 * credentials text while that text still holds its default value. validateCertificate reports a
 * load failure first, or else a missing selection, through the dialog's error manager.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.core.comm.CertificateDetails;
import com.ibm.cics.core.comm.CredentialsConfiguration;
import com.ibm.cics.core.comm.ExplorerKeyStore;
import com.ibm.cics.core.comm.ExplorerSecurityHelper;
import com.ibm.cics.eclipse.common.editor.TitleAreaDialogErrorStateManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

public class CertificateComposite extends AbstractCredentialsComposite {

	
	static final String COPYRIGHT =
			"Licensed Materials - Property of Example Corp "
					+ "5655EX1 (c) Copyright Example Corp. 2017"
					+ " All Rights Reserved. US Government Users Restricted Rights - "
					+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
					+ "Contract with Example Corp."; //$NON-NLS-1$
	
	private Combo keyStoreFileCertificateList;
	/**
	 * Keyed by the same display-name text as the combo items, so the selected item's text finds
	 * its certificate.
	 */
	private HashMap<String, CertificateDetails> certificateMap;
	private String certificateSource;
	private Label issuer;
	private Label expiry;
	private Label subject;
	private Composite certificateDetailsSection;

	/**
	 * Set when populateCertificates fails and reset to null when it succeeds; while set,
	 * validateCertificate keeps reporting it.
	 */
	String errorMessageLoadingCertificates = null;

	public CertificateComposite(Composite parent,
			String hostName, boolean addCredentialsTextbox, String certificateSource) {
		super(parent, hostName, addCredentialsTextbox);
		this.certificateSource = certificateSource;
		
		// The empty labels only fill layout positions around the visible controls.
		new Label(this, SWT.NONE);
		Label l = new Label(this, SWT.NONE);
		l.setText(Messages.CertificateComposite_chooseCertificate);	
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 20;
		data.widthHint = 250;
		keyStoreFileCertificateList = new Combo(this, SWT.READ_ONLY);
		keyStoreFileCertificateList.setLayoutData(data);
		keyStoreFileCertificateList.setEnabled(true);
		certificateMap = new HashMap<String, CertificateDetails>();
	
		new Label(this, SWT.NONE);
		
		new Label(this, SWT.NONE);
		
		certificateDetailsSection = createCertificateDetailsSection();
		// Hidden until setCertificateDetails runs for the first selected certificate.
		certificateDetailsSection.setVisible(false);
	}
	
	@Override
	public void addListeners(ModifyListener controlModifyListener) {
		super.addListeners(controlModifyListener);
		keyStoreFileCertificateList.addModifyListener(controlModifyListener);
		
		if (getCredentialsText() != null) {
			getCredentialsText().addModifyListener(new ModifyListener() {
	
				@Override
				public void modifyText(ModifyEvent e) {	
					//Check that name does not match the certificate (in case of override)
					if (credentialsIsDefaultValue) {
						// Once the user's text differs from the selected certificate's name, the
						// flag drops, so later combo changes no longer overwrite the name.
						if (getCertificate() != null && !getCredentialsName().equals(getCertificateDisplayName(getCertificate()))) {
							credentialsIsDefaultValue = false;
						}
					}
				}
			});
		}


		keyStoreFileCertificateList.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				//Ensure the description matches the certificate while it still has its default value
				if (credentialsIsDefaultValue) {
					if (getCredentialsText() != null && getCertificate() != null) {
						// Setting the text fires the listener above, which sees a matching name
						// and so keeps the flag set.
						getCredentialsText().setText(getCertificateDisplayName(getCertificate()));
					}
				}
				// The details follow the selected certificate whatever the name holds.
				if (getCertificate() != null) {
					setCertificateDetails();
				}
			}

		});
	}
	
	/**
	 * When two certificates share a display name, the map entry is overwritten while the combo
	 * gets a second item, so both items resolve to the later certificate.
	 */
	private String addCertificateToList(CertificateDetails certificate) {
		String displayName = getCertificateDisplayName(certificate);
		certificateMap.put(displayName, certificate);
		keyStoreFileCertificateList.add(displayName);
		return displayName;
	}

	private String getCertificateDisplayName(CertificateDetails certificate) {
		// Subject "CN=a", issuer "CN=b" and alias "x" give "CN=a @ CN=b (x)".
		return certificate.getSubject() + " @ " + certificate.getIssuer() + " (" + certificate.getAlias() + ")";
	}
	

	public CertificateDetails getCertificate() {
		// A selection index of -1 means nothing is chosen, so the result is null.
		if (keyStoreFileCertificateList.getSelectionIndex() > -1) {
			return certificateMap.get(keyStoreFileCertificateList.getItem(keyStoreFileCertificateList.getSelectionIndex()));
		}
		return null;
	}

	public Combo getCertificateCombo() {
		return keyStoreFileCertificateList;
	}

	void selectCertificate(CertificateDetails credential) {
		String displayName = null;
		// Looks up the display name by equals on the certificate; a certificate not yet listed is
		// added to the combo, and then the item with that text is selected.
		for (Map.Entry<String, CertificateDetails> cert : certificateMap.entrySet()) {
			if (cert.getValue().equals(credential)) {
				displayName = cert.getKey();
			}
		}
		if (displayName == null) {
			displayName = addCertificateToList(credential);
		}
		String[] items = keyStoreFileCertificateList.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(displayName)) {
				keyStoreFileCertificateList.select(i);
			}
		}
		setCertificateDetails();
	}

	public void selectCertificate(CredentialsConfiguration credentialsConfiguration) {
		selectCertificate(credentialsConfiguration.getCertificate());
	}

	public boolean validateCertificate(TitleAreaDialogErrorStateManager errorStateManager, Widget widgetEventOriginatedFrom) {
		// Returns true when an error was recorded; a load failure takes precedence over a missing
		// selection.
		boolean error = false;
		if (errorMessageLoadingCertificates != null) {
			errorStateManager.recordSevereError(errorMessageLoadingCertificates, getCertificateCombo());
			error = true;
		} else if (getCertificate() == null) {
			errorStateManager.recordSevereError(Messages.CredentialsDialog_noCertificateSelected , getCertificateCombo());
			error = true;
		}
		return error;
	}

	public void populateCertificates(TitleAreaDialogErrorStateManager errorStateManager) {
		// Both are emptied first, so repeated calls do not list certificates twice.
		certificateMap.clear();
		keyStoreFileCertificateList.removeAll();
		try {
			ExplorerKeyStore keyStore = ExplorerSecurityHelper.getKeyStore(certificateSource);
			List<CertificateDetails> certificates = keyStore.getKeyStoreCertificates();
			for (CertificateDetails certificate : certificates) {
				addCertificateToList(certificate);
			}
			errorMessageLoadingCertificates = null;
		} catch (GeneralSecurityException | IOException e) {
			// A message "A" with a cause message "B" becomes "A (B)".
			String message = e.getMessage();
			if (e.getCause() != null) {
				message += " (" + e.getCause().getMessage() + ")"; 
			}
			errorMessageLoadingCertificates = message;
			errorStateManager.recordSevereError(message, getCertificateCombo());
		}
	}

	public String getCertificateSource() {
		return certificateSource;
	}
	

	private void setCertificateDetails() {
		subject.setText(getCertificate().getSubject());
		issuer.setText(getCertificate().getIssuer());
		Date expiryDate = getCertificate().getExpiryDate();
		// A null expiry shows the unknown-date message; otherwise the date is formatted in the
		// default locale's style.
		String formattedDate = (expiryDate == null ? Messages.CertificateComposite_unknownExpiryDate : DateFormat.getDateInstance().format(expiryDate)); 
		expiry.setText(formattedDate);
		certificateDetailsSection.setVisible(true);
	}

	/**
	 * Builds a two-column grid of caption and value labels that spans two columns of the parent.
	 */
	private Composite createCertificateDetailsSection() {
		Composite detailsSection = new Composite(this, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginLeft = 0;
		detailsSection.setLayout(gridLayout);
		
		GridData sectionData = new GridData(SWT.FILL, SWT.FILL, true, true);
		sectionData.horizontalSpan = 2;
		sectionData.horizontalIndent = 20;
		detailsSection.setLayoutData(sectionData);
		
		// One GridData object is shared by the subject, issuer and expiry value labels.
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 0;
		data.widthHint = 250;
		
		Label subjectLabel = new Label(detailsSection, SWT.NONE);
		subjectLabel.setText(Messages.CertificateComposite_subject);
		subject = new Label(detailsSection, SWT.NONE);
		subject.setLayoutData(data);
		
		Label issuerLabel = new Label(detailsSection, SWT.NONE);
		issuerLabel.setText(Messages.CertificateComposite_issuer);
		issuer = new Label(detailsSection, SWT.NONE);
		issuer.setLayoutData(data);
		
		Label expiryLabel = new Label(detailsSection, SWT.NONE);
		expiryLabel.setText(Messages.CertificateComposite_expiryDate);
		expiry = new Label(detailsSection, SWT.NONE);
		expiry.setLayoutData(data);
		
		return detailsSection;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (getCredentialsText() != null) {
			getCredentialsText().setEnabled(enabled);
		}

		keyStoreFileCertificateList.setEnabled(enabled);

	}

	public void dispose() {
		// The combo is disposed before the superclass disposes the rest of the composite.
		keyStoreFileCertificateList.dispose();
		super.dispose();
	}

	@Override
	public String getTitleMessage() {
		return Messages.CertificateComposite_chooseACertificate;
	}

	
}
