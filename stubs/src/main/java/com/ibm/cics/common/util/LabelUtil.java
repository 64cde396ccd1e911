/* Stand-in for com.ibm.cics.common.util (not the real product code): label text helpers. */
package com.ibm.cics.common.util;

/**
 * Helpers for label text.
 */
public final class LabelUtil {

	private LabelUtil() {
	}

	/**
	 * @return the label followed by a colon; an empty label stays empty and a label already ending
	 *         in a colon is returned as it is
	 */
	public static String appendColon(String label) {
		if (label == null || label.isEmpty() || label.endsWith(":")) { //$NON-NLS-1$
			return label;
		}
		return label + ":"; //$NON-NLS-1$
	}
}
