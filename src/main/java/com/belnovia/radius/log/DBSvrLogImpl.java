/*
 * Forwards each server log message to a log4j logger at info level. The constructor argument is
 * ignored, open and close do nothing, and logger exceptions are dropped.
 */
package com.belnovia.radius.log;

import com.theorem.radserver3.LogImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBSvrLogImpl extends LogImpl {

	public DBSvrLogImpl() {
	}

	public DBSvrLogImpl(String value) {
	}

	public void open() {
	}

	public void close() {
	}

	@Override
	public synchronized void write(String logMsg) {
		try {
		log.info(logMsg);
		}
		catch (Exception ioe) {
		}
	}

	/**
	 * Puts the id before the message, so ("nas1", "up") logs "nas1: up".
	 */
	public synchronized void write(String idString, String logMsg) {
		this.write(idString + ": " + logMsg);
	}

	static Logger log = LogManager.getLogger();

}
