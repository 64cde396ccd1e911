/* Stand-in for com.ibm.cics.eclipse.common (not the real product code): shared images; not an OSGi activator. */
package com.ibm.cics.eclipse.common;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Shared images. The files are in the {@code icons} folder of this bundle and are found through
 * this class's loader, so they load with or without OSGi. The bundle's activator is another
 * class; this one only holds static members.
 */
public final class Activator {

	public static final ImageDescriptor IMGD_EXPAND_ALL = descriptor("expandall.png"); //$NON-NLS-1$
	public static final ImageDescriptor IMGD_COLLAPSE_ALL = descriptor("collapseall.png"); //$NON-NLS-1$
	public static final ImageDescriptor IMGD_REFRESH = descriptor("refresh.png"); //$NON-NLS-1$

	/** Keys of {@link #getImage(String)} and their files. */
	private static final String[][] IMAGES = {
			{ "IMG_WARNING", "warning.png" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "INFO_OVERLAY", "info_ovr.png" } }; //$NON-NLS-1$ //$NON-NLS-2$

	private static ImageRegistry imageRegistry;

	private Activator() {
	}

	private static ImageDescriptor descriptor(String file) {
		return ImageDescriptor.createFromFile(Activator.class, "/icons/" + file); //$NON-NLS-1$
	}

	/**
	 * Returns a shared image, which callers must not dispose. Call on the UI thread.
	 *
	 * @param key IMG_WARNING or INFO_OVERLAY
	 * @return the image, or null for an unknown key
	 */
	public static synchronized Image getImage(String key) {
		if (imageRegistry == null) {
			imageRegistry = new ImageRegistry();
			for (String[] image : IMAGES) {
				imageRegistry.put(image[0], descriptor(image[1]));
			}
		}
		return imageRegistry.get(key);
	}
}
