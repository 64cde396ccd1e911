/* Stand-in for com.ibm.cics.common.util (not the real product code): method-level trace written to java.util.logging. */
package com.ibm.cics.common.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Trace for one class, written to the {@link Logger} named after that class. Entry and exit are
 * logged at FINER, events at FINE, warnings at WARNING and errors at SEVERE. The first Throwable
 * among the data is attached to the record; the other data are joined into the message. Nothing is
 * formatted unless the level is enabled, and no method ever throws, because callers trace inside
 * catch blocks.
 */
public class Debug {

	private final String className;
	private final Logger logger;

	public Debug(Class<?> c) {
		className = c.getName();
		logger = Logger.getLogger(className);
	}

	public void enter(String method, Object... args) {
		log(Level.FINER, method, "ENTRY", args); //$NON-NLS-1$
	}

	public void exit(String method) {
		log(Level.FINER, method, "RETURN", null); //$NON-NLS-1$
	}

	public void exit(String method, Object result) {
		log(Level.FINER, method, "RETURN", new Object[] { result }); //$NON-NLS-1$
	}

	public void event(String method, Object... data) {
		log(Level.FINE, method, null, data);
	}

	public void warning(String method, Object... data) {
		log(Level.WARNING, method, null, data);
	}

	public void error(String method, Object... data) {
		log(Level.SEVERE, method, null, data);
	}

	private void log(Level level, String method, String prefix, Object[] data) {
		try {
			if (!logger.isLoggable(level)) {
				return;
			}
			StringBuilder message = new StringBuilder();
			if (prefix != null) {
				message.append(prefix);
			}
			Throwable thrown = null;
			if (data != null) {
				for (Object item : data) {
					if (thrown == null && item instanceof Throwable) {
						thrown = (Throwable) item;
						continue;
					}
					if (message.length() > 0) {
						message.append(' ');
					}
					message.append(item instanceof Object[] ? Arrays.deepToString((Object[]) item) : String.valueOf(item));
				}
			}
			LogRecord record = new LogRecord(level, message.toString());
			record.setLoggerName(logger.getName());
			record.setSourceClassName(className);
			record.setSourceMethodName(method);
			record.setThrown(thrown);
			logger.log(record);
		} catch (RuntimeException e) {
			// Tracing must never disturb the caller, e.g. a toString that throws.
		}
	}
}
