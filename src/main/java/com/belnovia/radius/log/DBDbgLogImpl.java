/*
 * Sends server debug messages to a log4j logger at debug level unless the constructor got the
 * string "false". Open and close do nothing, and any exception the logger throws is dropped.
 */
package com.belnovia.radius.log;

import com.theorem.radserver3.LogImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBDbgLogImpl extends LogImpl {
	
	public DBDbgLogImpl() {
		// mustDebug is true
	}

	/**
	 * value must be non-null. Only the exact, case-sensitive text "false" turns logging off.
	 */
	public DBDbgLogImpl(String value) {
		
		if (value.equals("false")) {
			this.mustDebug = false;
		}
	}

	public void open() {
		if (mustDebug) {
		}
	}

	public void close() {
	}

	@Override
	public synchronized void write(String logMsg) {
		if (mustDebug) {
			try {
			log.debug(logMsg);
			} catch (Exception ioe) {
			}
		}
	}

	public synchronized void write(String idString, String logMsg) {
		this.write(idString + ": " + logMsg);
	}
	
	private static final Logger log = LogManager.getLogger();
	private boolean mustDebug = true;
}
