/*
 * Holds the localized text for the connections code as public static String fields, which
 * Eclipse's NLS fills in once, when the class is first initialised, from a properties bundle whose
 * keys are the field names. Callers read the fields directly. Text with placeholders is passed to
 * MessageFormat.format, as InternalConnectionsPlugin does with IZE0100I_connected and a connection
 * profile's description. All state is static and no instance is ever created.
 */
package com.ibm.cics.core.connections.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS gives access to the static initializeMessages call made in the class initializer.
 * NLS assigns these fields by reflection, so they must stay public, static and non-final, or they
 * will not receive their text.
 */
public class Messages extends NLS {
    
    final static String COPYRIGHT = "Licensed Materials - Property of Example Corp. 5655EX1 (c) Copyright Example Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
    
	/**
	 * Base name of the properties bundle, loaded through this class's loader in the static
	 * initializer at the end of the class. NLS tries locale-specific variants of this name, such
	 * as one with a language suffix, before it falls back to the base file, so each translation is
	 * looked up under the same keys.
	 */
	private static final String BUNDLE_NAME = "com.ibm.cics.core.connections.internal.messages"; //$NON-NLS-1$

	/**
	 * The bundle value for this key is used as a MessageFormat pattern. When a ConnectedEvent
	 * arrives, InternalConnectionsPlugin passes the connection profile's description as the
	 * pattern's first argument and logs the formatted result at info severity.
	 */
	public static String IZE0100I_connected;

	/**
	 * NLS matches each field to the bundle key with exactly the same name, including case and
	 * underscores. If a field is renamed without renaming its key, NLS does not leave the field
	 * null. It assigns a "missing message" placeholder string instead, so the wrong text shows up
	 * rather than an exception.
	 */
	public static String IZE0103I_disconnected;

	public static String CachingConnectionProvider_usingLocalCache;

	public static String ConnectingState_IZE0102IConnecting;

	public static String ConnectionConfigurationsImporter_6;

	public static String ConnectionDialog_Add_Connection;

	public static String ConnectionDialog_Connection_Details_info;
	public static String ConnectionDialog_Connection_from_provider_msg;

	public static String ConnectionDialog_Edit_Connection;
	public static String ConnectionDialog_Display_Connection;

	public static String ConnectionDialog_save_and_close;

	public static String ConnectionDialog_save_and_connect;

	public static String ConnectionDialog_close;

	public static String ConnectionDialog_connect;

	/**
	 * The part of a key before the first underscore is only part of the name. NLS gives it no
	 * meaning and does not check which class reads the field, so any code can use any of these
	 * strings.
	 */
	public static String ConnectionExceptionMessageHelper_IZE0104E_failedUnknownHost;

	public static String ConnectionExceptionMessageHelper_IZE0105E_failedWithException;

	public static String ConnectionExceptionMessageHelper_IZE0106E_failedWithError;

	public static String ConnectionImporter_description;

	public static String ConnectionImporter_import;

	public static String ConnectionImporter_exportFailure;

	public static String ConnectionImporter_importSuccess;

	public static String ConnectionImporter_invalidFile;

	public static String ConnectionImporter_importFailure;

	public static String ConnectionImporter_noCredentials;

	public static String ConnectionImporter_credential;

	public static String ConnectionImporter_credentials;

	public static String ConnectionImporter_importButton;

	public static String ConnectionImporter_export;
	
	public static String ConnectionImporter_exportDescription;

	public static String ConnectionImporter_exportButton;

	/**
	 * Fields that share a prefix don't have to sit together. NLS binds fields by name, not by
	 * position, so declaring a field in a new place, or reordering fields, has no effect on which
	 * text it receives.
	 */
	public static String CredentialsManager_newCredentials;

	public static String ConnectionImporter_fileCreated;

	public static String ConnectionPreferencePage_IZE0401E_invalidPort;

	public static String ConnectionPreferencePage_IZE0402E_invalidHost;

	public static String ConnectionPreferencePage_IZE0403E_duplicateName;

	public static String ConnectionPreferencePage_IZE0404E_invalidConnectionName;

	public static String ConnectionPreferencePage_IZE0405E_mandatoryPort;

	public static String ConnectionPreferencePage_IZE0406E_mandatoryHost;

	public static String ConnectionPreferencePage_host;

	public static String ConnectionPreferencePage_location;
	
	public static String ConnectionPreferencePage_name;

	public static String ConnectionPreferencePage_port;

	public static String ConnectionProviderRegistry_refreshing;

	public static String CertificateComposite_chooseACertificate;

	public static String CertificateComposite_chooseCertificate;

	public static String CertificateComposite_expiryDate;

	public static String CertificateComposite_issuer;

	public static String CertificateComposite_subject;

	public static String CertificateComposite_unknownExpiryDate;

	public static String CertificatesPreference_default;

	/**
	 * Each field declared here is given a value once, when the class is initialised. Assigning to
	 * a field later at runtime would change that text for every caller in the process, because all
	 * callers share the one static value.
	 */
	public static String ConnectionService_connecting;
	public static String ConnectionService_disconnecting;
	public static String ConnectionService_disconnectingConnectionLabel;
	public static String ConnectionStatus_connectionStatusLabel;

	public static String CredentialsDialog_mandatoryUserID;

	public static String CredentialsPreferencePage_authentication;

	public static String CredentialsPreferencePage_credential;

	public static String CredentialsPreferencePage_deleteButton;

	public static String CredentialsPreferencePage_deleteTooltip;

	public static String CredentialsPreferencePage_duplicateName;

	public static String CredentialsPreferencePage_invalidName;

	public static String CredentialsPreferencePage_invalidUserID;

	public static String CredentialsPreferencePage_name;

	public static String CredentialsPreferencePage_newButton;

	public static String CredentialsPreferencePage_newTooltip;

	/**
	 * Keys in the bundle that have no matching field here are never read by this class. To use
	 * such text, a field with the same name must be added here.
	 */
	public static String NoConnection_noConnection;
	public static String NoConnection_noSMConnection;

	public static String CredentialsDialog_name;

	public static String CredentialsDialog_noCertificateSelected;

	public static String PasswordComposite_CreateLoginDetailsInfo;

	public static String PasswordComposite_password;

	public static String PasswordComposite_savePassword;

	public static String PasswordComposite_savePasswordDescription;

	public static String PasswordComposite_savePasswordDescriptionLong;
	
	public static String PasswordComposite_userId;
	public static String PasswordComposite_usernameAndPassword;
	public static String PasswordComposite_usernameMultiFactor;
	public static String PasswordComposite_certAndMfaUnsupported;
	public static String PasswordComposite_certificateFromKeystore;
	public static String PasswordComposite_certificateFromSmartcard;
	public static String PasswordComposite_certUnsupported;
	public static String PasswordComposite_chooseACertificate;
	public static String PasswordComposite_credentialsLabel;
	public static String PasswordComposite_MustAssignOrCreateForConfigurationWithNoCredentials;
	public static String PasswordComposite_NameHelpsToIdentifyInfo;
	public static String PasswordComposite_NoCrededneitials_Info;
	public static String PasswordComposite_UseExistingCredentialsInfo;

	/**
	 * A value may or may not contain placeholders. That depends only on the bundle text and on
	 * whether the caller formats it, and nothing in this class checks that the two agree.
	 */
	public static String PasswordDialog_signon;

	public static String PasswordDialog_User_ID_Mandatory;

	public static String ManageConnections_dsc;

	public static String LoginDetailsDialog_msg;

	public static String CredentialsDialog_specfy_host_msg ;

	public static String ConnectionDialog_Edit_Credential;

	public static String ConnectionsXMLSerializer_duplicateIds;

	public static String PasswordDialog_New_Password;

	public static String ChangePasswordDialog_message;
	public static String ChangePasswordDialog_title;

	public static String ExplorerConnectionProvider_presetConnections;

	public static String FileConnectionProvider_file;
	public static String FileConnectionProvider_error;

	public static String PasswordDialog_New_Password_confirm;

	public static String Password_mandatory;

	public static String Password_new_mandatory;

	public static String Passowrd_new_confirm_mandatory;

	public static String PasswordComposite_existing_password;

	public static String PasswordComposite_mfaUnsupported;

	public static String Passowrd_new_confirm_mismatch;

	public static String SSL_flag;
	
	/**
	 * Adding a message takes two steps: declare a public static String field here and add a key
	 * with the same name to the base bundle. Translated bundles may leave the key out, and NLS
	 * then uses the base file's value for it.
	 */
	public static String AbstractCredentialsComposite_userIdIsRequired;
	
	// SSL connection dialog
	public static String AcceptSSLDialog_title;
	/**
	 * Numbered keys like these are separate bundle entries that NLS loads one at a time. The
	 * numbers carry no meaning, so adding another part needs both a new field here and a new key
	 * in the bundle.
	 */
	public static String AcceptSSLDialog_message1;
	public static String AcceptSSLDialog_message2;
	public static String AcceptSSLDialog_message3;
	public static String AcceptSSLDialog_message4;
	public static String AcceptSSLDialog_shell_title;
	// extension SSL certificate dialog
	public static String AcceptCertificateDialog_title;
	/**
	 * These dialog strings are read like any other field. The comment lines that group them here
	 * exist only in the source and have no effect on how NLS binds or loads them.
	 */
	public static String AcceptCertificateDialog_message;
	public static String AcceptCertificateDialog_shell_title;
	public static String AcceptCertificateDialog_detail;
	public static String AcceptCertificateDialog_issuer;
	public static String AcceptCertificateDialog_subject;
	public static String AcceptCertificateDialog_cert;
	public static String AcceptCertificateDialog_signature;
	public static String AcceptCertificateDialog_valid;
	public static String AcceptCertificateDialog_alias;
	public static String AcceptCertificateDialog_alias_desc;
	public static String AcceptCertificateDialog_alias_label;
	public static String AcceptCertificateDialog_cant_manage;
	public static String AcceptCertificateDialog_pref_page;
	public static String AcceptCertificateDialog_unexpected;
	public static String AcceptCertificateDialog_accept_label;
	public static String AcceptCertificateDialog_decline_label;
	
	// properties
	public static String CertificatesPreference_description;
	/**
	 * Tooltip and label keys are kept as separate fields, so each can be translated and changed in
	 * the bundle on its own without touching the others.
	 */
	public static String CertificatesPreference_disable;
	public static String CertificatesPreference_disable_tooltip;
	public static String CertificatesPreference_disableHostnameVerification;
	public static String CertificatesPreference_trust_store_detail;
	public static String CertificatesPreference_trust_store_contains;
	public static String CertificatesPreference_trust_file;
	public static String CertificatesPreference_key_store_detail;
	public static String CertificatesPreference_key_store_contains;
	public static String CertificatesPreference_key_file;
	public static String CertificatesPreference_File_name;
	public static String CertificatesPreference_browse;
	public static String CertificatesPreference_browse_tooltip;
	public static String CertificatesPreference_passphrase;
	public static String CertificatesPreference_passphrase_tooltip;
	public static String CertificatesPreference_dbtype;
	public static String CertificatesPreference_dbtype_tooltip;
	public static String CertificatesPreference_driverPath;
	public static String CertificatesPreference_driverPIN;
	public static String CertificatesPreference_message;
	public static String CertificatesPreference_use_same;
	public static String CertificatesPreference_use_same_tooltip;
	public static String CertificatesPreference_usePKCS11Driver;
	public static String CertificatesPreference_useWindowsCryptographyServices;
	public static String CertificatesPreference_advanced;
	public static String CertificatesPreference_advanced_message;
	public static String CertificatesPreference_hostnameOverrideDescription;
	public static String CertificatesPreference_invalidDriverPath;
	public static String CertificatesPreference_protocol;
	public static String CertificatesPreference_protocol_tooltip;
	public static String CertificatesPreference_smartCardDetails;
	public static String CertificatesPreference_smartcardDriverDescription;
	public static String CertificatesPreference_sslHostnameVerification;
	
	/**
	 * After initialisation every field here holds a non-null string, either the bundle value or
	 * NLS's missing-message placeholder. Callers can therefore format or display these fields
	 * without checking for null.
	 */
	public static String SecurityException_SSLServer;
	public static String Invalid_keystore_format;
	public static String Invalid_truststore_empty;
	public static String Invalid_store_format_message;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor stops instances from being created. All access goes through the
	 * static fields, which are already set by the time any of them is first read.
	 */
	private Messages() {
	}
}
