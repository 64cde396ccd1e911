package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.common.util.StringUtil;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.eclipse.common.Activator;
import com.ibm.cics.eclipse.common.ui.TextInput;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog used to accept or decline connections using the specified certificate.
 * <br/>
 * <br/>Usage:
 * <pre>
 * if (acceptCertificate(chain, alias, host))
 * {
 * 	... chain is trusted and imported, reconnect
 * }
 * </pre>
 * @see #acceptCertificate(X509Certificate[], String, String)
 */
public class AcceptCertificateDialog extends TitleAreaDialog {

	private static final Debug debug = new Debug(AcceptCertificateDialog.class);

	/**
	 * Instance variables - store [trust] chain to be displayed to the user
	 */
	private X509Certificate[] chain;
	/**
	 * store name for the certificate
	 */
	private String alias;
	/**
	 * the remote host name
	 */
	private String host;

	private String getAlias() {
		return alias;
	}

	/**
	 * All fields must be assigned before create(), which builds the dialog area at once and reads
	 * chain, alias and host while doing so.
	 */
	private AcceptCertificateDialog(Shell parentShell, X509Certificate[] chain,
			String name, String host) {
		super(parentShell);
		this.alias = name;
		this.host = host;
		setBlockOnOpen(true);
		this.chain = chain;
		setTitleImage(ConnectionsImages.getImage("CERTIFICATE_IMPORT_WIZ_BAN"));
		// create() makes the title area, so setTitle and setMessage only work after this call.
		create();
		setTitle(Messages.AcceptCertificateDialog_title);
		setMessage(Messages.AcceptCertificateDialog_message);

	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		debug.enter("createDialogArea");
		// Works out the host-name warning before any widgets are built. The warning row is added
		// only when this returns text.
		final String supplemental = getEmphasise();
		getShell().setText(Messages.AcceptCertificateDialog_shell_title);
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(
						parent,
						"com.ibm.cics.explorer.connection_accept_certificate_dialog"); //$NON-NLS-1$

		Control composite = super.createDialogArea(parent);

		if (StringUtil.hasContent(supplemental)) {

			Composite top = new Composite((Composite) composite, SWT.NONE);
			GridLayout topLayout = new GridLayout(2, false);
			topLayout.marginWidth = 15;
			topLayout.marginHeight = 5;
			top.setLayout(topLayout);

			Label label = new Label(top, SWT.NONE);
			label.setImage(Activator.getImage("IMG_WARNING"));

			label = new Label(top, SWT.NONE);
			label.setText(supplemental);
			label.setForeground(Display.getDefault().getSystemColor(
					SWT.COLOR_RED));
		}		
		
		// Upper and lower areas partition the space so the first group is always fully displayed

		Composite upperArea = new Composite((Composite) composite, SWT.NONE);

		GridLayout upperLayout = new GridLayout();
		upperLayout.marginWidth = 5;
		upperLayout.marginHeight = 5;

		upperArea.setLayout(upperLayout);
		upperArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Group uppergroup = new Group(upperArea, SWT.NONE);
		GridLayout uppergroupLayout = new GridLayout();
		uppergroupLayout.marginWidth = 5;
		uppergroupLayout.marginHeight = 5;

		uppergroup.setLayout(uppergroupLayout);
		uppergroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		uppergroup.setText(Messages.AcceptCertificateDialog_detail);
		// A null chain shows two explanatory labels instead of the details and alias field, so the
		// alias stays as passed in.
		if (chain != null) {
			Label label = new Label(uppergroup, SWT.NONE);
			// Only the first certificate of the chain is described, because it is the only one
			// importCertificates stores.
			label.setText(MessageFormat.format(Messages.AcceptCertificateDialog_subject, chain[0]
					.getSubjectX500Principal().toString()));
	
			label = new Label(uppergroup, SWT.NONE);
			label.setText(MessageFormat.format(Messages.AcceptCertificateDialog_issuer, chain[0]
					.getIssuerX500Principal().toString()));
	
			label = new Label(uppergroup, SWT.NONE);
			label.setText(MessageFormat.format(Messages.AcceptCertificateDialog_cert, chain[0].getType()));
	
			label = new Label(uppergroup, SWT.NONE);
			label.setText(MessageFormat.format(Messages.AcceptCertificateDialog_signature, chain[0].getSigAlgName()));
	
			label = new Label(uppergroup, SWT.NONE);
			label.setText(MessageFormat.format(Messages.AcceptCertificateDialog_valid,
					DateFormat.getInstance().format(chain[0].getNotBefore()),
					DateFormat.getInstance().format(chain[0].getNotAfter())));
	
			Composite lowerArea = new Composite((Composite) composite, SWT.NONE);
	
			Group lowergroup = new Group(lowerArea, SWT.NONE);
			lowergroup.setText(Messages.AcceptCertificateDialog_alias);
			GridLayout lowerLayout = new GridLayout(1, false);
			GridLayout lowerGroupLayout = new GridLayout(2, false);
			lowerLayout.marginWidth = 5;
			lowerLayout.marginHeight = 5;
			lowerArea.setLayout(lowerLayout);
			lowerArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			lowergroup.setLayout(lowerGroupLayout);
			lowergroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			Label spanning = new Label(lowergroup, SWT.NONE);
			spanning.setText(Messages.AcceptCertificateDialog_alias_desc);
			GridData data = new GridData();
			data.horizontalSpan = 2;
			spanning.setLayoutData(data);

			Label l = new Label(lowergroup, SWT.NONE);
			l.setText(Messages.AcceptCertificateDialog_alias_label);
			// This local Text shadows the alias field. this.alias is the field, used here to seed
			// the box.
			final Text alias = new Text(lowergroup, SWT.BORDER);
			TextInput.setAccessibleLabel(alias, l);
			
			GridData aliasLayoutData = new GridData();
			aliasLayoutData.widthHint = 180;
			alias.setLayoutData(aliasLayoutData);
			alias.setText(this.alias);
			// Copies every edit back to the field. The widgets are disposed once the dialog
			// closes, so acceptCertificate reads the name from the field.
			alias.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					AcceptCertificateDialog.this.alias = alias.getText();
				}
			});
		} 
		else {
			//no certificates included
			Label chainMsg1 = new Label(upperArea, SWT.NONE);
			chainMsg1.setText(Messages.AcceptCertificateDialog_cant_manage);
			
			Label chainMsg2 = new Label(upperArea, SWT.NONE);
			chainMsg2.setText(Messages.AcceptCertificateDialog_pref_page);		
			

		}

		debug.exit("createDialogArea");
		return composite;
	}

	/**
	 * Returns an emphasised message about the remote server's certificate. The
	 * name given by the server is checked against the host name it has
	 * connected with. If mismatched, a suitable emphasised message is returned.
	 */
	private String getEmphasise() {
		// Returns an empty string when host is null or is among the certificate's names. Name
		// lookups that fail to parse are logged and skipped, so the list may be partial.
		debug.enter("getEmphasise");
		String message = "";
		if (host != null) {
			// get common names in first certificate
			List<Object> common_names = new ArrayList<Object>();
			// from the subject name
			try {
				LdapName ldapDN = new LdapName(chain[0].getSubjectX500Principal().getName());
				List<Rdn> rdnList = ldapDN.getRdns();

				for (Rdn rdn : rdnList) {
					// The attribute type is compared ignoring case, so both "CN" and "cn" match.
					if (rdn.getType().equalsIgnoreCase("cn")) {
						common_names.add(rdn.getValue());
					}
				}
			} catch (InvalidNameException e) {
				debug.error("getEmphasise", e);
			}
			
			// and any subject alternative names
			try {
				Collection<List<?>> alternativeNames = chain[0].getSubjectAlternativeNames();
				if (alternativeNames != null) {
					for (List<?> name : alternativeNames) {
						// Each subject alternative name entry is [Integer name type, value]. Index
						// 1 is the name, which may be a String or a byte array.
						if (name.size() > 1) {
							common_names.add(name.get(1));
						}
					}
				}
			} catch (CertificateParsingException e) {
				debug.error("getEmphasise", e);
			}

			// List.contains uses equals, so the host must match a name exactly and
			// case-sensitively. A wildcard name is not expanded.
			// With no common or alternative name, the subject DN names whom it was issued to.
			if (!common_names.contains(host)) {				
				message = MessageFormat.format(Messages.AcceptCertificateDialog_unexpected,
						host, common_names.isEmpty() ? chain[0].getSubjectX500Principal().getName() : common_names.get(0).toString());
			}
		}

		debug.exit("getEmphasise", message);
		return message;
	}

	/**
	 * Shows the trust certificate dialog on behalf of the secure socket factory.
	 * Retrieve the active shell to display the dialog over.
	 * @return true if the certificates are accepted.
	 */
	public static boolean acceptCertificate(final X509Certificate[] chain, final String alias, final String host) {
		
		// Returns false without showing anything when the restrictCertificateImport preference is
		// set.
		if (allowCertificateImport()) {
			// A one-element array lets the anonymous Runnable hand its result back to this method.
			final boolean[] rc = new boolean[1];
			
			// syncExec runs the dialog on the UI thread and blocks the caller until it closes.
			// This lets a non-UI caller, such as a socket factory, wait for the answer.
			Display.getDefault().syncExec(new Runnable()
			{
				public void run() {
		
					// With no active window, as when another application has the focus, the dialog
					// has no parent shell.
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					Shell shell = window != null ? window.getShell() : null;
					// An empty chain is only logged and leaves rc[0] false, so the caller gets
					// false.
					if (chain.length > 0) {
						AcceptCertificateDialog certDialog = new AcceptCertificateDialog(shell, chain, alias, host);
						rc[0] = certDialog.open() == OK;				
						// Falls back to the subject DN text when no alias is available.
						String chosenAlias = certDialog.getAlias() != null ? certDialog.getAlias() : chain[0].getSubjectX500Principal().toString();
						// The return value means the user accepted. It does not report whether the
						// import succeeded.
						if (rc[0])
							importCertificates(chain, chosenAlias);					
					}
					else {
						debug.error("showTrustCertificateDialog", "Potential SSL certificate error. Empty chain");
					}
				}
			});
		
			return rc[0];
		}
		else {
			return false;
		}
	}

	
	/**
	 * Import the end entity certificate of the chain into the configured trust store.
	 * Configured truststore must exist, configured passphrase must be valid.
	 * @param chain
	 * @param alias stored alias name for the certificate.
	 */
	static public boolean importCertificates(X509Certificate[] chain, String alias) {
		debug.enter("importCertificates");
		boolean result = false;
		// The path and store type come from preferences and default to "". The store file must
		// already exist, because it is loaded before it is written.
		String fileString = AcceptCertificateDialog.getCurrentTrustStore();
		
		// the configured trust store type
		String dbType = Platform.getPreferencesService().getString("com.ibm.cics.core.comm",
				"com.ibm.cics.core.comm.truststore.dbType", "", null);		
		
		try {
			KeyStore ks = KeyStore.getInstance(dbType);
			try (FileInputStream in = new FileInputStream(fileString)) {
				// The same passphrase unlocks the store and is used again to write it back.
				ks.load(in, getCurrentTrustStorePassphraseAsCharArray());
			}
			TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initialising a trust manager over the loaded store makes an unusable store fail here
			// with KeyStoreException, before the file is rewritten.
			defaultTrustManagerFactory.init(ks);
			// Store end entity certificate only
			if (ks.getCertificateAlias(chain[0]) == null) {
				ks.setCertificateEntry(alias, chain[0]);
			}

		
			File f = new File(fileString);
			// A read-only store is made writable just for the write and set back to read-only
			// afterwards.
			if (f.canWrite() == false) {
				// temporarily make the file writable
				f.setWritable(true);
				try (FileOutputStream out = new FileOutputStream(fileString)) {
					ks.store(out, getCurrentTrustStorePassphraseAsCharArray());
				}
				f.setWritable(false);

			} 
			else { 
				try (FileOutputStream out = new FileOutputStream(fileString)) {
					ks.store(out, getCurrentTrustStorePassphraseAsCharArray());
				}
			}
			
			// Reached only when load and store both succeeded. Every handled exception is logged
			// and leaves the result false.
			result = true;


		} catch (NoSuchAlgorithmException e) {
			debug.error("importCertificates", e);

		} catch (CertificateException e) {
			debug.error("importCertificates", e);

		} catch (FileNotFoundException e) {
			debug.error("importCertificates", e);

		} catch (IOException e) {
			debug.error("importCertificates", e);
			
		} catch (KeyStoreException e) {
			debug.error("importCertificates", e);
		}
		
		debug.exit("importCertificates", result);
		return result;
	
	}
	
	
	/**
	 * Return the path of the current trust store
	 * @return trust store file path. May not exist.
	 */
	static String getCurrentTrustStore() {
		// Returns "" when no trust store is configured.
		return Platform.getPreferencesService().getString("com.ibm.cics.core.comm",
				"javax.net.ssl.trustStore", "", null);
	}
	
	/**
	 * @return String the current trust store passphrase
	 * @deprecated use {@link #getCurrentTrustStorePassphraseAsCharArray()}
	 */
	@Deprecated	
	public static String getCurrentTrustStorePassphrase() {
		return String.valueOf(InternalConnectionsPlugin
				.getDefault().getPassphraseManager().getTrustStorePassphraseAsCharArray());
	}	

	/**
	 * Return the current key store as a string
	 * @return
	 */
    public static String getCurrentKeyStore(){
    	 return Platform.getPreferencesService().getString("com.ibm.cics.core.comm",
				"javax.net.ssl.keyStore", "", null);
    }
    
    /**
     * Return the current keystore password as string
     * @return The current keystore password as a string
     * @deprecated
     */
	@Deprecated
	public static String getCurrentKeyStorePassphrase() {
		return String.valueOf(InternalConnectionsPlugin
				.getDefault().getPassphraseManager().getKeyStorePassphraseAsCharArray());
	}
	
	 /**
     * Return the current trust store password as a char array
     * @return char[] the current trust store password
     */
    public static char[] getCurrentTrustStorePassphraseAsCharArray() {
    	return InternalConnectionsPlugin.getDefault().getPassphraseManager().getTrustStorePassphraseAsCharArray();        
    }
	
	
	/**
     * Return the currently configured keystore as a char array
     * @return char[] the currently configured keystore
     */
    public static char[] getCurrentKeyStoreAsCharArray(){
         // Returns the keystore path, not a passphrase, as characters. It is empty when unset.
         return Platform.getPreferencesService().getString("com.ibm.cics.core.comm",
				"javax.net.ssl.keyStore", "", null).toCharArray();
    }
	
	/**
	 * Return true if importing certificates is allowed
	 * @return boolean true if certificates can be imported. False otherwise.
	 */
    static public boolean allowCertificateImport() {	
		// The preference is inverted. Import is allowed unless restrictCertificateImport is true,
		// and it defaults to false.
		return !Platform.getPreferencesService().getBoolean("com.ibm.cics.core.comm",
				"com.ibm.cics.core.comm.restrictCertificateImport", false, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void createButtonsForButtonBar(final Composite parent) {
		super.createButtonsForButtonBar(parent);
		
		// Only the labels change. The buttons keep the OK and Cancel ids, so open() == OK still
		// means the user accepted.
		Button ok = getButton(IDialogConstants.OK_ID);
		ok.setText(Messages.AcceptCertificateDialog_accept_label);
		setButtonLayoutData(ok);
		
		Button cancel = getButton(IDialogConstants.CANCEL_ID);
		cancel.setText(Messages.AcceptCertificateDialog_decline_label);
		setButtonLayoutData(cancel);
	}
}
