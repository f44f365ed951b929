/*
 * Checked exception, thrown with a message alone or with the underlying exception chained for its
 * stack trace.
 */
package com.belnovia.biz.server.exception;

/**
 * Database access failure; the two-argument form keeps the SQL error as the cause.
 */
public class DAOException extends Exception {

	private static final long serialVersionUID = 3094427755806813266L;

	public DAOException(String message) {
		super(message);
	}

	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}
