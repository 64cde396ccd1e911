package com.ibm.cics.core.connections;

import com.ibm.cics.core.comm.IConnectionCategory;
import com.ibm.cics.core.comm.IConnectionDescriptor;
import com.ibm.cics.eclipse.common.ui.QueryCompositeImageDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Images provided by this plugin.
 * 
 */
public class ConnectionsImages {
	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp 5655EX1 (c) Copyright Example Corp. 2011, 2015 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Built lazily by getImageRegistry on the SWT default display. The registry owns every Image
	 * it hands out and disposes them with that display, so callers must not dispose them.
	 */
	private static ImageRegistry imageRegistry;

	/**
	 * Connections preferences image
	 */
	public static final String CONNECTION_PREFS = "CONNECTION_PREFS";
	/**
	 * Status image of an active connection
	 */
	public static final String ACTIVE_CONNECTION = "ACTIVE_CONNECTION";
	/**
	 * Status image for a 'disabled' active connection
	 */
	public static final String ACTIVE_CONNECTION_DISABLED = "ACTIVE_CONNECTION_DISABLED";
	/**
	 * Status image of an active secure connection
	 */
	public static final String ACTIVE_SECURE_CONNECTION = "ACTIVE_SECURE_CONNECTION";
	/**
	 * Status image of a connection with a warning associated with it. This is
	 * a composite of an active connection and the error overlay.
	 */
	public static final String CONNECTION_WARNING = "CONNECTION_WARNING";
	/**
	 * Connection copy image
	 */
	public static final String COPY_CON = "COPY_CON";
	/**
	 * Connection delete image
	 */
	public static final String DELETE_CON = "DELETE_CON";
	/**
	 * Error image of a connection
	 */
	public static final String ERROR = "ERROR";
	/**
	 * Inactive connection image
	 */
	public static final String IN_ACTIVE_CONNECTION = "IN_ACTIVE_CONNECTION";
	/**
	 * Status image of an inactive secure connection
	 */
	public static final String IN_ACTIVE_SECURE_CONNECTION = "IN_ACTIVE_SECURE_CONNECTION";
	/**
	 * Status image of an in progress connection
	 */
	public static final String IN_PROGRESS_CONNECTION = "IN_PROGRESS_CONNECTION";
	/**
	 * New connection image
	 */
	public static final String NEW_CON = "NEW_CON";
	/**
	 * Warning image of a connection
	 */
	public static final String WARNING = "WARNING";
	/**
	 * Credentials image
	 */
	public static final String CREDENTIAL = "CREDENTIAL";
	
	/**
	 * Active credentials image which is the image for <code>CREDENTIAL</code>
	 * composed with the overlay for <code>TICK_OVERLAY</code>
	 */
	public static final String ACTIVE_CREDENTIAL = "ACTIVE_CREDENTIAL";
	
	/**
	 * Image for bad credentials which is the image for <code>CREDENTIAL</code>
	 * composed with the overlay for <code>ERROR_OVERLAY</code>
	 */
	public static final String BAD_CREDENTIAL = "BAD_CREDENTIAL";
	
	/**
	 * Credentials image for connections which uses smart card authentication
	 */
	public static final String CREDENTIAL_CARD = "CREDENTIAL_CARD";
	/**
	 * Credentials image for connections which uses SSL certificate authentication
	 */
	public static final String CREDENTIAL_CERT = "CREDENTIAL_CERT";
	
	/**
	 * Credentials image with MFA
	 */
	public static final String CREDENTIAL_MFA = "CREDENTIAL_MFA";
	
	/**
	 * Default connection image
	 */
	public static final String CONNECTION_DEFAULT = "CONNECTION_DEFAULT";

	/** Banner for the certificate import wizard */
	public static final String CERTIFICATE_IMPORT_WIZ_BAN = "CERTIFICATE_IMPORT_WIZ_BAN";
	
	/** Banner for a security question */
	public static final String SECURITY_QUESTION_WIZ_BAN = "SECURITY_QUESTION_WIZ_BAN";

	/**
	 * Overlay keys are registered first in initializeImageRegistry because the composite entries
	 * there read them back by key.
	 */
	public static final String ERROR_OVERLAY = "ERROR_OVERLAY";
	public static final String LOCKED_OVERLAY = "LOCKED_OVERLAY";
	public static final String WARNING_OVERLAY = "WARNING_OVERLAY";
	public static final String LINKED_OVERLAY = "LINKED_OVERLAY";
	public static final String CREATE_OVERLAY = "CREATE_OVERLAY";	
	public static final String USER_OVERLAY = "USER_OVERLAY";
	public static final String TICK_OVERLAY = "TICK_OVERLAY";
	
	public static final String STOP_CONNECTION = "STOP_CONNECTION";
	public static final String STOP_CONNECTION_DISABLED = "STOP_CONNECTION_DISABLED";
	
	public static final String CONNECTION_PROVIDER = "CONNECTION_PROVIDER";
	
	public static final String CONNECTION_PROVIDER_ADD = "CONNECTION_PROVIDER_ADD";
	
	public static final String CONNECTIONS_EXPORT = "CONNECTIONS_EXPORT";
	
	public static final String PRESET_CONNECTIONS = "PRESET_CONNECTIONS";
	
	public static final String MANAGE_CONNECTIONS = "MANAGE_CONNECTIONS";
	
	/**
	 * Image for the new connection wizard banner
	 */
	public static final String CONNECTION_WIZ_BAN = "CONNECTION_WIZ_BAN";

	/**
	 * Image for the import connections wizard banner
	 */
	public static final String CONNECTIONS_IMPORT_WIZ_BAN = "CONNECTIONS_IMPORT_WIZ_BAN";

	/** Image for the password wizard banner */
	public static final String PASSWORD_WIZ_BAN = "PASSWORD_WIZ_BAN";

	/**
	 * Overlay composites are cached per base Image so each pair is built only once. They are kept
	 * outside the registry, so it does not dispose them, and no entry is ever removed. A caller
	 * must not dispose a returned image, since the next call hands back the same instance.
	 */
	private static Map<Image, Image> linkedOverlays = new HashMap<Image, Image>();
	private static Map<Image, Image> errorOverlays = new HashMap<Image, Image>();
	private static Map<Image, Image> warningOverlays = new HashMap<Image, Image>();
	private static Map<Image, Image> userOverlays = new HashMap<Image, Image>();

	
	
	/**
	 * image used to indicate if the connection sets its auto connect value
	 */
	public static final String IMGD_AUTO_CONNECT = "IMGD_AUTO_CONNECT";
	
	/**
	 * overlay indicating a connected resource
	 */
	public static final String CONNECTED_OVERLAY = "CONNECTED_OVERLAY";
	
	/**
	 * overlay indicating a connecting resource
	 */
	public static final String CONNECTING_OVERLAY = "CONNECTING_OVERLAY";
	
	/**
	 * overlay indicating a disconnected resource
	 */
	public static final String DISCONNECTED_OVERLAY = "DISCONNECTED_OVERLAY";
	
	/**
	 * Loads an image from the supplied URL and registers it against the URL's external form.
	 * @param aURL
	 * @return an image for the supplied URL, or null if it could not be read
	 */
	public static Image register(URL aURL) {
		// Try-with-resources closes the stream whether or not the image is built.
		try (InputStream stream = aURL.openStream()) {
			Image newImage = new Image(null, stream);
			// Keyed by the URL's external form, which is the key getImage(IConnectionCategory)
			// checks first. ImageRegistry.put fails if the key is already present, so call this
			// only for a URL not yet registered.
			getImageRegistry().put(aURL.toExternalForm(), newImage);
			
			return newImage;
		} catch (IOException e) {
			// An IOException yields null and registers nothing, so a later call tries the URL
			// again.
			return null;
		}
	}
	
	/**
	 * Each call builds a fresh registry and replaces the field. Images added afterwards through
	 * register or the ".create" keys are then no longer found. The SWT default display must be
	 * available.
	 */
	public static ImageRegistry initializeImageRegistry() {
		imageRegistry = new ImageRegistry(Display.getDefault());
		imageRegistry.put(WARNING_OVERLAY, createImageDescriptor("icons/full/elcl16/warning_overlay.gif"));
		imageRegistry.put(ERROR_OVERLAY, createImageDescriptor("icons/full/elcl16/error_ovr.gif"));
		imageRegistry.put(LOCKED_OVERLAY, createImageDescriptor("icons/statusLocked_obj10.gif"));
		imageRegistry.put(LINKED_OVERLAY, createImageDescriptor("icons/full/ovr16/link_overlay.gif"));
		imageRegistry.put(TICK_OVERLAY, createImageDescriptor("icons/full/ovr16/tick_overlay.gif"));
		imageRegistry.put(CREATE_OVERLAY, createImageDescriptor("icons/full/ovr16/add_overlay.gif"));
		imageRegistry.put(USER_OVERLAY, createImageDescriptor("icons/full/ovr16/user.gif"));
		imageRegistry.put(CONNECTED_OVERLAY, createImageDescriptor("icons/full/elcl16/connected_overlay.gif"));
		imageRegistry.put(CONNECTING_OVERLAY, createImageDescriptor("icons/full/elcl16/connecting_overlay.gif"));
		imageRegistry.put(DISCONNECTED_OVERLAY, createImageDescriptor("icons/full/elcl16/disconnected_overlay.gif"));
		
		imageRegistry.put(CONNECTION_PREFS, createImageDescriptor("icons/full/elcl16/preferences.gif"));
		
		imageRegistry.put(ACTIVE_CONNECTION, createImageDescriptor("icons/full/elcl16/public_co.gif"));
		imageRegistry.put(ACTIVE_CONNECTION_DISABLED, createImageDescriptor("icons/full/dlcl16/active_connection.gif"));

		imageRegistry.put(CREDENTIAL_CARD,  createImageDescriptor("icons/full/elcl16/smartcard_auth.png"));
		imageRegistry.put(CREDENTIAL_CERT,  createImageDescriptor("icons/full/elcl16/certificate_auth.png"));
		imageRegistry.put(CREDENTIAL_MFA, createImageDescriptor("icons/full/elcl16/mfa.png"));		
		imageRegistry.put(COPY_CON, createImageDescriptor("icons/full/elcl16/copy_edit_co.gif"));
		imageRegistry.put(DELETE_CON, createImageDescriptor("icons/full/elcl16/delete_config.gif"));
		imageRegistry.put(ERROR, createImageDescriptor("icons/full/elcl16/error.gif"));
		imageRegistry.put(IN_ACTIVE_CONNECTION, createImageDescriptor("icons/full/elcl16/private_co.gif"));
		imageRegistry.put(IN_PROGRESS_CONNECTION, createImageDescriptor("icons/full/elcl16/protected_co.gif"));
		imageRegistry.put(NEW_CON, createImageDescriptor("icons/full/elcl16/new_connection.gif"));
		imageRegistry.put(WARNING, createImageDescriptor("icons/full/elcl16/warn.gif"));
		
		imageRegistry.put(CREDENTIAL, createImageDescriptor("icons/full/elcl16/password.gif"));

		imageRegistry.put(CONNECTION_DEFAULT, createImageDescriptor("icons/full/elcl16/connections_view.gif"));
		
		imageRegistry.put(STOP_CONNECTION, createImageDescriptor("icons/full/elcl16/stop_connection.gif"));
		imageRegistry.put(STOP_CONNECTION_DISABLED, createImageDescriptor("icons/full/dlcl16/stop_connection.gif"));
		
		imageRegistry.put(CONNECTION_PROVIDER, createImageDescriptor("icons/full/elcl16/connection_provider.gif"));
		imageRegistry.put(PRESET_CONNECTIONS, createImageDescriptor("icons/full/elcl16/default_connection_provider.gif"));
		imageRegistry.put(CONNECTION_PROVIDER_ADD, createImageDescriptor("icons/full/elcl16/import_connections.gif"));
		
		imageRegistry.put(CONNECTIONS_EXPORT, createImageDescriptor("icons/full/elcl16/export_connections.gif"));
		
		imageRegistry.put(MANAGE_CONNECTIONS, createImageDescriptor("icons/full/elcl16/connections_view.gif"));
		
		imageRegistry.put(IMGD_AUTO_CONNECT, createImageDescriptor("icons/full/elcl16/play.gif"));
		
		imageRegistry.put(PASSWORD_WIZ_BAN, createImageDescriptor("icons/full/wizban/password_wiz.gif"));
		imageRegistry.put(CONNECTION_WIZ_BAN, createImageDescriptor("icons/full/wizban/connection_user_wiz.gif"));
		imageRegistry.put(CONNECTIONS_IMPORT_WIZ_BAN, createImageDescriptor("icons/full/wizban/import_connections_wiz.gif"));
		imageRegistry.put(CERTIFICATE_IMPORT_WIZ_BAN, createImageDescriptor("icons/full/wizban/import_cert_wiz.gif"));
		imageRegistry.put(SECURITY_QUESTION_WIZ_BAN, createImageDescriptor("icons/full/wizban/security_query.gif"));

		// Composite entries must come after the puts above. imageRegistry.get creates the base and
		// overlay Images from their descriptors, and a key not yet registered returns null.
		imageRegistry.put(CONNECTION_WARNING, new QueryCompositeImageDescriptor(
				imageRegistry.get(ACTIVE_CONNECTION), 
				imageRegistry.get(ERROR_OVERLAY), 
				IDecoration.BOTTOM_RIGHT));

		imageRegistry.put(ACTIVE_SECURE_CONNECTION, new QueryCompositeImageDescriptor(
				imageRegistry.get(ACTIVE_CONNECTION), 
				imageRegistry.get(LOCKED_OVERLAY), 
				IDecoration.BOTTOM_RIGHT));

		imageRegistry.put(IN_ACTIVE_SECURE_CONNECTION, new QueryCompositeImageDescriptor(
				imageRegistry.get(IN_ACTIVE_CONNECTION), 
				imageRegistry.get(LOCKED_OVERLAY), 
				IDecoration.BOTTOM_RIGHT));
		
		imageRegistry.put(ACTIVE_CREDENTIAL, new QueryCompositeImageDescriptor(
				imageRegistry.get(CREDENTIAL), 
				imageRegistry.get(TICK_OVERLAY),
				IDecoration.TOP_LEFT));
		imageRegistry.put(BAD_CREDENTIAL, new QueryCompositeImageDescriptor(
				imageRegistry.get(CREDENTIAL), 
				imageRegistry.get(ERROR_OVERLAY), 
				IDecoration.TOP_LEFT));
		return imageRegistry;
	}
	
	/**
	 * Paths are resolved inside this plugin's bundle. imageDescriptorFromPlugin returns null when
	 * the bundle or file cannot be found.
	 */
	private static ImageDescriptor createImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(ConnectionsPlugin.PLUGIN_ID, path);
	}

	/**
	 * @param key a connection descriptor id, resource descriptor id or an image id
	 * @return an {@link ImageDescriptor} representing this image
	 */
	public static ImageDescriptor getImageDescriptor(String key) {
		// Keys that were never registered return null, here and in getImage(String).
		return getImageRegistry().getDescriptor(key);
	}
	
	/**
	 * Obtain an image keyed against the specified key
	 * @param key a connection descriptor id, resource descriptor id, or an image id
	 * @return the appropriate {@link Image}
	 */
	public static Image getImage(String key) {
		return getImageRegistry().get(key);
	}

	/**
	 * @return the registry of images for this bundle
	 */
	public static ImageRegistry getImageRegistry() {
		// The registry is built on first use, and every accessor in this class goes through here.
		if (imageRegistry == null) {
			initializeImageRegistry();
		}
		return imageRegistry;
	}
	
	/**
	 * Keyed by the base Image instance, so a new base image gets a new composite.
	 */
	public static Image getWithLinkedOverlay(Image image) {
		Image linkedOverlayImage = linkedOverlays.get(image);
		if (linkedOverlayImage == null) {
			ImageDescriptor imageDescriptor = new QueryCompositeImageDescriptor(image, getImage(LINKED_OVERLAY),
					IDecoration.TOP_LEFT);
			linkedOverlayImage = imageDescriptor.createImage();
			linkedOverlays.put(image, linkedOverlayImage);
		}
		return linkedOverlayImage;
	}

	public static Image getWithErrorOverlay(Image image) {
		Image errorOverlayImage = errorOverlays.get(image);
		if (errorOverlayImage == null) {
			ImageDescriptor imageDescriptor = new QueryCompositeImageDescriptor(image, getImage(ERROR_OVERLAY),
					IDecoration.TOP_LEFT);
			errorOverlayImage = imageDescriptor.createImage();
			errorOverlays.put(image, errorOverlayImage);
		}
		return errorOverlayImage;
	}
	
	public static Image getWithWarningOverlay(Image image) {
		Image warningOverlayImage = warningOverlays.get(image);
		if (warningOverlayImage == null) {
			ImageDescriptor imageDescriptor = new QueryCompositeImageDescriptor(image, getImage(WARNING_OVERLAY),
					IDecoration.TOP_LEFT);
			warningOverlayImage = imageDescriptor.createImage();
			warningOverlays.put(image, warningOverlayImage);
		}
		return warningOverlayImage;
	}
	
	/**
	 * Unlike the other overlay getters, this puts the overlay bottom left rather than top left.
	 */
	public static Image getWithUserOverlay(Image image) {
		Image userOverlayImage = userOverlays.get(image);
		if (userOverlayImage == null) {
			ImageDescriptor imageDescriptor = new QueryCompositeImageDescriptor(image, getImage(USER_OVERLAY),
					IDecoration.BOTTOM_LEFT);
			userOverlayImage = imageDescriptor.createImage();
			userOverlays.put(image, userOverlayImage);
		}
		return userOverlayImage;
	}
	/**
	 * @param connectionDescriptor
	 * @return the new connection {@link Image}; the descriptor is not consulted
	 */
	public static Image getImage(IConnectionDescriptor connectionDescriptor) {
		return getImageRegistry().get(NEW_CON);
	}
	
	public static Image getCreateConnectionImage(IConnectionCategory aConnectionCategory) {
		// Per-category key: category id "cat.a" gives "cat.a.create".
		// getCreateConnectionImageDescriptor shares this key, so whichever runs first registers
		// the composite and the other reuses it.
		String imageKey = aConnectionCategory.getId() + ".create";
		Image image = getImageRegistry().get(imageKey);
		if (image == null) {
			Image rawImage = getImage(aConnectionCategory);
			// Nothing is registered when there is no base image, so a later call tries again.
			if (rawImage == null) {
				return null;
			} else {
				// Only the descriptor is stored; getImage then has the registry create and own the
				// Image.
				getImageRegistry().put(imageKey, new QueryCompositeImageDescriptor(rawImage, getImage(CREATE_OVERLAY), IDecoration.BOTTOM_LEFT));
				return getImage(imageKey);
			}
		} else {
			return image;
		}
	}

	/**
	 * @param aConnectionCategory
	 * @return an image decorated with a creation overlay for connections of this category.
	 * Built from the category's icon path
	 */
	public static ImageDescriptor getCreateConnectionImageDescriptor (IConnectionCategory aConnectionCategory) {
		String imageKey = aConnectionCategory.getId() + ".create";
		ImageDescriptor imageDescriptor = getImageRegistry().getDescriptor(imageKey);
		if (imageDescriptor == null) {
			Image rawImage = getImage(aConnectionCategory);
			// As in getCreateConnectionImage, nothing is registered without a base image.
			if (rawImage == null) {
				return null;
			}
			getImageRegistry().put(imageKey, new QueryCompositeImageDescriptor(rawImage, getImage(CREATE_OVERLAY), IDecoration.BOTTOM_LEFT));
			return getImageDescriptor(imageKey);
		} else {
			return imageDescriptor;
		}		
	}

	
	
	/**
	 * @param aConnectionCategory
	 * @return an image associated with the connection category if available or the default connection image 
	 * otherwise. Built from the category's icon path
	 */
	public static Image getImage(IConnectionCategory aConnectionCategory) {
		// Category icons are cached under the URL's external form and loaded on first use through
		// register.
		URL iconPath = aConnectionCategory.getIconPath();
		if (iconPath != null) {
			String key = iconPath.toExternalForm();
			Image image = getImage(key);
			if (image == null) {
				// A failed load returns null here, not the default image. The default is used only
				// when the category has no icon path.
				image = register(iconPath);
			}
			return image;
		}

		return getImage(CONNECTION_DEFAULT);
		
	}

}
