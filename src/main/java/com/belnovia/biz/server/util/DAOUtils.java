/*
 * Static helper for finally blocks: it closes any AutoCloseable without throwing, so a close
 * failure cannot hide an exception already in flight.
 */
package com.belnovia.biz.server.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DAOUtils {

	private static final Logger log = LogManager.getLogger();

	private DAOUtils() {}

	/**
	 * Closes a result set or statement; null is ignored and a failure to close is only logged.
	 */
	public static void closeSilently(AutoCloseable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			log.warn("closeSilently() failed: " + e.getMessage(), e);
		}
	}
}
