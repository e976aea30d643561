package com.ca.usm.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Timing and level-based trace output.
 */
public class Trace {

	private static final Log log = LogFactory.getLog(Trace.class);

	/** Message that only sets the timer marker and writes nothing. */
	private static final String IGNORE = "IGNORE";

	/** Time of the previous timing call on each thread. */
	private static final ThreadLocal<Long> marker = new ThreadLocal<Long>();

	/**
	 * Writes the message with the milliseconds passed since the previous timing call on this
	 * thread, then sets the marker to now. The message "IGNORE" only sets the marker.
	 */
	public static void timingTrace(String code, String msg) {
		long now = System.currentTimeMillis();
		Long last = marker.get();
		marker.set(now);
		if (IGNORE.equals(msg) || !log.isDebugEnabled())
			return;
		long elapsed = (last == null) ? 0 : now - last.longValue();
		log.debug(code + ": " + msg + " (" + elapsed + " ms)");
	}

	/**
	 * Writes the message to the given log: level 1 fatal, 2 error, 3 warn, 4 info, 5 debug,
	 * anything else trace. A non-empty code is put in front of the message.
	 */
	public static void trace(Log target, int level, String code, String msg) {
		String text = (code == null || code.length() == 0) ? msg : code + ": " + msg;
		switch (level) {
		case 1:
			target.fatal(text);
			break;
		case 2:
			target.error(text);
			break;
		case 3:
			target.warn(text);
			break;
		case 4:
			target.info(text);
			break;
		case 5:
			target.debug(text);
			break;
		default:
			target.trace(text);
		}
	}
}
