/* Stand-in for com.ibm.cics.common.util (not the real product code): obscures trace messages about passphrase handling. */
package com.ibm.cics.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Turns a trace message into a Base64 form, so that messages about passphrase handling cannot be
 * read at a glance in a trace file.
 */
public class DebugEncrypter {

	public String encryptLogMessage(String message) {
		if (message == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8));
	}
}
