/*
 * Checked exception with a message-only form and a form that chains the causing failure, so its
 * stack trace survives.
 */
package com.belnovia.biz.licence.validation.exception;

/**
 * Parent of the licence validation failures; also wraps a failure to count the users.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = -5861340524957734172L;

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
