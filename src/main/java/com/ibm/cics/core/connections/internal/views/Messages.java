/*
 * Holds the localized text for this views package through Eclipse NLS. When the class loads, its
 * static block fills each public static String field from the properties bundle named by
 * BUNDLE_NAME, matching each property key to a field of the same name. Other classes read the
 * fields directly; for example, ExportConnectionsDialog uses ExportConnectionsDialog_text as its
 * shell title and ShowProvidersAction uses ConnectionsViewPart_Show_Sources as its label. The
 * fields must stay public, static and non-final so NLS can assign them, and NLS gives a field with
 * no matching key a missing-message text rather than leaving it null.
 */
package com.ibm.cics.core.connections.internal.views;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	static final String COPYRIGHT =
		"Licensed Materials - Property of IBM " +  //$NON-NLS-1$
		"5655EX1 " + //$NON-NLS-1$
		"(c) Copyright IBM Corp. 2012, 2014 " + //$NON-NLS-1$
		"All Rights Reserved. " + //$NON-NLS-1$
		"US Government Users Restricted Rights - " + //$NON-NLS-1$
		"Use, duplication or disclosure restricted by " + //$NON-NLS-1$
		"GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
/**
 * Names messages.properties and its locale variants in this package; moving or renaming the file
 * means changing this value.
 */
private static final String BUNDLE_NAME = "com.ibm.cics.core.connections.internal.views.messages"; //$NON-NLS-1$

	  /**
	   * Field names are the property keys, so renaming a field here means renaming its key in
	   * every bundle file too.
	   */
	  public static String AddProviderDialog_Title;
	  public static String AddProviderDialog_Message;
	  /**
	   * The location label and browse button strings are also used by the export dialog's location
	   * row.
	   */
	  public static String AddProviderDialog_Location_lbl;
	  public static String AddProviderDialog_Browse_btn;
	  public static String AddProviderDialog_Edit_Title;
	  public static String AddProviderDialog_Add_Title;
	  public static String AddProviderDialog_Dynamic_import_lbl;
	  public static String Connection_import_failed_msg;
	  public static String AddProviderDialog_DynamicImport_dsc;
	  public static String AddProviderDialog_file_already_registered;
	  public static String AddProviderDialog_How_to_enter_HTTP_URL_msg;
	  public static String AddProviderDialog_How_to_enter_HTTP_URL_example;
	  public static String AddProviderDialog_How_to_enter_File_URL_msg;
	  public static String AddProviderDialog_How_to_enter_File_URL_example;
	  public static String AddProviderDialog_Import_dsc;
	  public static String AddProviderDialog_providerCreationFailed;
	  public static String AddProviderDialog_Static_import_lbl;
	  public static String AddProviderDialog_StaticImport_dsc;

	  /**
	   * Strings for the export dialog; the two file-exists fields are spelled differently and each
	   * must match its own key exactly.
	   */
	  public static String ExportConnectionsDialog_DeselectAll;
	  public static String ExportConnectionsDialog_FileExistDialog_message;
	  public static String ExportConnectionsDialog_FileExistsDialog_title;
	  public static String ExportConnectionsDialog_msg;
	  public static String ExportConnectionsDialog_SelectAll;
	  public static String ExportConnectionsDialog_text;
	  public static String ExportConnectionsDialog_title;
	  /**
	   * Prefix of the export error message, followed by a space and the exception's localized
	   * message.
	   */
	  public static String Connection_export_failed_msg;
    public static String No_Credentials_Lbl;
    public static String ConnectionProvider_My_Connections_Workspace;

    public static String ConnectionsLabelDecorator_Default;

    public static String ConnectionsViewPart_LoginDetails_lbl;
    public static String ConnectionsViewPart_Connections_lbl;

    public static String ConnectionsViewPart_Add;
    public static String ConnectionsViewPart_Export_Connections;
    public static String ConnectionsViewPart_Add_Connection_Source;
    public static String ConnectionsViewPart_Add_Connection_Tooltip;
    /**
     * The expand and collapse labels are also used by the export dialog's toolbar actions.
     */
    public static String ConnectionsViewPart_Collapse_All;
    public static String ConnectionsViewPart_Connect;
    public static String ConnectionsViewPart_CreateConnection;
    public static String ConnectionsViewPart_Delete;
    public static String ConnectionsViewPart_Description;
    public static String ConnectionsViewPart_Disconnect;
    public static String ConnectionsViewPart_Expand_All;
    public static String ConnectionsViewPart_Logon_details;
    public static String ConnectionsViewPart_New_prompt;
    public static String ConnectionsViewPart_New_prompt_with_short_name;
    public static String ConnectionsViewPart_Open;
    public static String ConnectionsViewPart_Edit_prompt;
    public static String ConnectionsViewPart_Open_Tooltip;
    public static String ConnectionsViewPart_Refresh;
    public static String ConnectionsViewPart_Remove;
    public static String ConnectionsViewPart_Remove_Tooltip;
    public static String ConnectionsViewPart_Removed_Connection_Fail_Message;
    public static String ConnectionsViewPart_Removed_Connection_Success_Message;
    public static String ConnectionsViewPart_Set_Logon_Details;
    /**
     * Used as the text of ShowProvidersAction's check-box action.
     */
    public static String ConnectionsViewPart_Show_Sources;
    public static String ConnectionsviewPart_Remove_credentials;

    public static String HostConnectionsView_autoConnect;
    public static String HostConnectionsView_certificateAuthNotSupported;
    public static String HostConnectionsView_editPreferences;
    public static String HostConnectionsView_mfaAuthNotSupported;
    public static String HostConnectionsView_RemoveDefaultConnection;
    public static String HostConnectionsView_SetDefaultConnection;
    public static String HostConnectionsView_RemoveDefaultConnectionFromCategory;

    public static String UpdateCredentialsOperation_changeCredentials;

    public static String ConnectionRequiredDialog_title;
    public static String ConnectionRequiredDialog_title_area_message;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}



	/**
	 * The private constructor means the class is used only through its static fields.
	 */
	private Messages() {
	}
}
