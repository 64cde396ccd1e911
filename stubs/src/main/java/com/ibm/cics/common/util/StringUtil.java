/* Stand-in for com.ibm.cics.common.util (not the real product code): null-safe string tests. */
package com.ibm.cics.common.util;

/**
 * Null-safe tests on strings and character arrays. {@code isEmpty} does not trim;
 * {@code hasContent} needs at least one character other than white space.
 */
public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isEmpty(char[] chars) {
		return chars == null || chars.length == 0;
	}

	public static boolean hasContent(String s) {
		return s != null && !s.trim().isEmpty();
	}

	public static boolean hasContent(char[] chars) {
		if (chars != null) {
			for (char c : chars) {
				// the same test as String.trim
				if (c > ' ') {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return the string, or "" for null
	 */
	public static String toDisplayString(String s) {
		return s == null ? "" : s; //$NON-NLS-1$
	}
}
