/*
 * Signals a licence that fails validation, carrying only a caller-supplied message.
 */
package com.belnovia.biz.licence.validation.exception;

public class LicenceNotValidException extends ValidationException {

	private static final long serialVersionUID = -3719813555019396880L;

	public LicenceNotValidException(String message) {
		super(message);
	}
}
